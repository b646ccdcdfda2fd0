package app.text;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;

import java.lang.ref.WeakReference;

/**
 * Measures text with a shared {@link TextPaint} and applies a {@link TextAppearance} to it.
 * <p>A reference to a {@link TextStateListener} must be provided, so this helper can retrieve
 * the state and notify the listener when to redraw text.</p>
 */
public final class TextAppearanceHelper {
	public TextAppearance font;
	public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	public final FontRequestCallback fontCallback;
	public float textWidth;
	public boolean dirty;
	public WeakReference stateListenerRef;
	/**
	 * Constructor.
	 * @param stateListener Listener that supplies the state and is told about changes; held weakly.
	 */
	public TextAppearanceHelper(TextStateListener stateListener) {
		fontCallback = new FontRequestCallback(this);
		// Starts dirty so the first measureTextWidth call measures instead of returning the
		// initial 0.
		dirty = true;
		stateListenerRef = new WeakReference(stateListener);
	}

	/**
	 * Uses an internal cached width value, measuring again only after a new font was applied.
	 * @param text - The string to measure.
	 * @return The current width.
	 */
	public final float measureTextWidth(String text) {
		// The cached width is returned for any text, even a different string, until applyFont
		// marks it dirty again.
		if (!dirty) return textWidth;
		// Null text measures as 0 and still clears dirty.
		textWidth = text == null? 0 : paint.measureText((CharSequence) text, 0, text.length());
		dirty = false;
		return textWidth;
	}
	public final void applyFont(TextAppearance resFont, Context context) {
		// Reapplying the same instance returns early, so the listener is not notified again.
		if (font == resFont) return;
		font = resFont;
		if (resFont != null) {
			final TextPaint paint = this.paint;
			final FontRequestCallback fontCallback = this.fontCallback;
			resFont.updateMeasureState(context, paint, fontCallback);
			// Apply state from host to ensure the text style is correct.
			final TextStateListener stateListener = (TextStateListener)stateListenerRef.get();
			// The host state goes onto the paint between the measure and draw updates, so the draw
			// state matches it.
			if (stateListener != null) paint.drawableState = stateListener.getState();
			resFont.updateDrawState(context, paint, fontCallback);
			dirty = true;
		}
		// The listener is also notified when the font is cleared to null, but the cached width is
		// kept then.
		final TextStateListener stateListener = (TextStateListener)stateListenerRef.get();
		if (stateListener != null) {
			stateListener.invalidateText();
			stateListener.onStateChange(stateListener.getState());
		}
	}
}
