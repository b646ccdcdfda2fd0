package app.text;

/**
 * Internal interface for {@link TextAppearanceHelper} so it can communicate with its host view.
 */
public interface TextStateListener {
	/**
	 * TextAppearanceHelper copies this onto the paint's drawableState.
	 */
	int[] getState();
	void invalidateText();
	boolean onStateChange(int[] state);
}
