package app.text;

/**
 * Thrown by {@link TextLayoutBuilder#build()} when the hidden StaticLayout constructor cannot be used.
 */
public final class LayoutException extends Exception {
	/**
	 * The cause's message is added to the text, and the cause is kept for its stack trace.
	 */
	public LayoutException(Throwable cause) {
		super("Error thrown initializing StaticLayout " + cause.getMessage(), cause);
	}
}
