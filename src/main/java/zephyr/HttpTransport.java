/*
 * Declares a one-method contract that sends an HttpRequest and returns an HttpResponse.
 */
package zephyr;

public interface HttpTransport {
	public HttpResponse send(HttpRequest request);
}
