package ge.devtool.app.storage

object AppLogger {
    /** A warning line on stderr, with the throwable's own text. */
    fun w(tag: String, message: String, throwable: Throwable? = null) {
        // Ends with the throwable's toString, never its stack trace.
        System.err.println("W/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}
