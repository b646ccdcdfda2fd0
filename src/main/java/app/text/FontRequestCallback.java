package app.text;

import android.graphics.Typeface;

import com.google.android.material.resources.TextAppearanceFontCallback;

/**
 * Font callback of a {@link TextAppearanceHelper}: a font that arrives later, or fails to,
 * marks the helper's width for measuring again and tells its listener.
 */
public final class FontRequestCallback extends TextAppearanceFontCallback {
	private final TextAppearanceHelper helper;
	public FontRequestCallback(TextAppearanceHelper helper) {
		this.helper = helper;
	}

	@Override public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
		// A font resolved synchronously is already in place; only a late arrival needs the width
		// measured again.
		if (fontResolvedSynchronously) return;
		textChanged();
	}

	/**
	 * A failed request is handled the same way as a late arrival.
	 */
	@Override public void onFontRetrievalFailed(int reason) {
		textChanged();
	}

	private void textChanged() {
		helper.dirty = true;
		// The listener reference may already be cleared; then only the dirty flag is set.
		final TextStateListener listener = (TextStateListener) helper.stateListenerRef.get();
		if (listener != null) listener.invalidateText();
	}
}
