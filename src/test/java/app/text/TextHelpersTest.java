/*
 * Tests the text helpers under Robolectric with native graphics, so that layouts and text widths
 * are measured for real. The text runs through TextLayoutBuilder with a 20 px paint at an 80 px
 * width, both wrapped and ellipsised. TextAppearanceHelper keeps a cached width until applyFont or
 * a late font marks it dirty, and each such event calls the weakly held listener. The last two
 * tests check that the attach listener fires only once, and that a subclass of the text watcher
 * receives afterTextChanged.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.material.resources.TextAppearance;

import java.lang.ref.Reference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextHelpersTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * At 20 px text size the seven-word sentence cannot fit in the 80 px width used below.
	 */
	private static TextPaint paint() {
		final TextPaint paint = new TextPaint();
		paint.setTextSize(20);
		return paint;
	}

	@Test public void buildsMultiLineLayout() throws LayoutException {
		final StaticLayout layout = new TextLayoutBuilder("one two three four five six seven", paint(), 80).build();
		assertTrue(layout.getLineCount() > 1);
	}

	@Test public void buildsEllipsizedSingleLine() throws LayoutException {
		final TextLayoutBuilder builder = new TextLayoutBuilder("one two three four five six seven", paint(), 80);
		// One line with an END ellipsis must give a single line ending in the ellipsis character
		// U+2026.
		builder.maxLines = 1;
		builder.ellipsize = TextUtils.TruncateAt.END;
		final StaticLayout layout = builder.build();
		assertEquals(1, layout.getLineCount());
		assertTrue(layout.getText().toString().endsWith("\u2026"));
	}

	/**
	 * The width measured at size 10 is cached, so changing the paint alone leaves measureTextWidth
	 * unchanged.
	 */
	@Test public void cachesWidthUntilNewAppearance() {
		final int[] invalidated = {0};
		// The helper holds its listener weakly, so the test keeps it reachable to the end.
		final TextStateListener listener = new TextStateListener() {
			@Override public int[] getState() { return new int[0]; }
			@Override public void invalidateText() { invalidated[0]++; }
			@Override public boolean onStateChange(int[] state) { return false; }
		};
		final TextAppearanceHelper helper = new TextAppearanceHelper(listener);
		helper.paint.setTextSize(10);
		final float width = helper.measureTextWidth("width");
		helper.paint.setTextSize(40);
		assertEquals(width, helper.measureTextWidth("width"), 0f);
		// applyFont is what refreshes the width: it calls invalidateText exactly once, and the
		// next measurement differs from the cached one.
		helper.applyFont(new TextAppearance(context, android.R.style.TextAppearance_Large), context);
		assertEquals(1, invalidated[0]);
		assertNotEquals(width, helper.measureTextWidth("width"), 0f);
		// A font that arrives later marks the width dirty and tells the listener again.
		helper.fontCallback.onFontRetrieved(null, false);
		assertTrue(helper.dirty);
		assertEquals(2, invalidated[0]);
		Reference.reachabilityFence(listener);
	}

	/**
	 * The listener requests a system-window fit on its first attach and then removes itself, so a
	 * second attach adds no request.
	 */
	@Test public void attachListenerFiresOnceAndRemovesItself() {
		final int[] requests = {0};
		final FrameLayout parent = new FrameLayout(context) {
			@Override public void requestFitSystemWindows() { requests[0]++; }
		};
		final View child = new View(context);
		child.addOnAttachStateChangeListener(new ViewAttachListener());
		parent.addView(child);
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(parent);
		assertEquals(1, requests[0]);
		((ViewGroup) parent.getParent()).removeView(parent);
		activity.setContentView(parent);
		assertEquals(1, requests[0]);
	}

	/**
	 * The subclass overrides only afterTextChanged and still receives the new text from setText.
	 */
	@Test public void watcherSubclassGetsItsEvent() {
		final StringBuilder after = new StringBuilder();
		final EditText edit = new EditText(context);
		edit.addTextChangedListener(new SimpleTextWatcher() {
			@Override public void afterTextChanged(Editable s) { after.append(s); }
		});
		edit.setText("abc");
		assertEquals("abc", after.toString());
	}
}
