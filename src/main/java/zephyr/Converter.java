package zephyr;

/**
 * Maps one HttpRequest to the HttpResponse sent back for it.
 */
public interface Converter {
	public HttpResponse convert(HttpRequest request);
}
