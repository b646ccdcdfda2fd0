/*
 * Drives the chart panels of the real activity with buttons, menu items and synthetic
 * multi-pointer touches, and reads the results from the panels' public fields. The tests cover
 * paging with wrap-around, zoom buttons, pinch and drag on the map page, and zoom and pan clamping
 * on a time page. They also cover the time-span slider, which keeps the window's centre, and
 * dual-pane mode, where the link button ties the two panels' windows together. The touch helper
 * builds events with any number of finger pointers.
 */
package org.zenvora.reperth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chart.ChartView;
import app.chart.KeypadController;
import app.chart.ModeTables;
import app.chart.ShipRegistry;
import app.chart.Simulation;

/** The chart panels driven through the real views: paging, zoom and pan, the time-span slider, dual pane with linked windows, and the span-to-slider rule. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartPanelTest {

	@Test
	public void leftAndRightStepThroughTheNinePagesAndWrap() throws Exception {
		final ReperthActivity activity = AppRun.start();
		final ChartView panel = KeypadController.panels[0];
		// Nine steps right pass through every page and land on page 0 again (step 9 % 9 = 0).
		for (int step = 1; step <= 9; step++) {
			panel.rightButton.performClick();
			final int page = step % 9;
			assertEquals(page, panel.modeIndex);
			assertEquals((KeypadController.compactHeight ? KeypadController.modeNames : KeypadController.titles)[page],
					KeypadController.titleView.getText().toString());
			// The first and last pages use their own edge icons; every other page uses the plain
			// arrows.
			assertIcon(activity, page == 0 ? R.drawable.ic_left_first : R.drawable.ic_left, panel.leftButton);
			assertIcon(activity, page == 8 ? R.drawable.ic_right_last : R.drawable.ic_right, panel.rightButton);
			// More than one colour shows the page actually drew something.
			assertTrue("page " + page + " draws", ReperthStartTest.colours(panel) > 1);
		}
		// Left from page 0 wraps to page 8.
		panel.leftButton.performClick();
		assertEquals(8, panel.modeIndex);
		assertIcon(activity, R.drawable.ic_right_last, panel.rightButton);
	}

	@Test
	public void windPageDrawsWithoutWindFarms() throws Exception {
		AppRun.start();
		// Sets every wind row in the registry to zero before the wind page, kind 3, is drawn.
		for (int i = 0; i < ShipRegistry.portCounts[4]; i++) {
			ShipRegistry.registry[ShipRegistry.portsByKind[4][i]].amount = 0.0;
		}
		final ChartView panel = KeypadController.panels[0];
		while (ModeTables.modeKinds[panel.modeIndex] != 3) {
			panel.rightButton.performClick();
		}
		assertTrue(ReperthStartTest.colours(panel) > 1);
	}

	@Test
	public void zoomButtonsDragAndPinchChangeTheView() throws Exception {
		AppRun.start();
		final ChartView panel = KeypadController.panels[0];
		final float[] markers = Arrays.copyOf(panel.markerSizes, panel.markerCount);
		// Each zoom-in multiplies by 1.25: two give 1.5625, a zoom-out returns to 1.25, and reset
		// returns to 1 with the original marker sizes.
		panel.zoomInButton.performClick();
		panel.zoomInButton.performClick();
		assertEquals(1.5625f, panel.zoom, 1e-4f);
		assertFalse(Arrays.equals(markers, Arrays.copyOf(panel.markerSizes, panel.markerCount)));
		panel.zoomOutButton.performClick();
		assertEquals(1.25f, panel.zoom, 1e-4f);
		panel.resetViewButton.performClick();
		assertEquals(1f, panel.zoom, 0f);
		assertTrue(Arrays.equals(markers, Arrays.copyOf(panel.markerSizes, panel.markerCount)));
		touch(panel, MotionEvent.ACTION_DOWN, 50, 50);
		// The action carries pointer index 1, so the second finger lands at (250, 250).
		touch(panel, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 50, 250, 250);
		// The fingers spread from 200 px apart to 380 px apart on each axis, so the pinch zooms in
		// past 1.2.
		touch(panel, MotionEvent.ACTION_MOVE, 40, 40, 260, 260);
		touch(panel, MotionEvent.ACTION_MOVE, 0, 0, 300, 300);
		touch(panel, MotionEvent.ACTION_MOVE, -40, -40, 340, 340);
		assertTrue("a pinch zooms the map", panel.zoom > 1.2f);

		// Moves to a time page and draws it, so its size is known.
		panel.rightButton.performClick();
		ReperthStartTest.colours(panel);
		final double span = panel.timeSpan;
		final float range = panel.rangeMax[1];
		// On a time page a zoom-in divides the span and the upper range by 1.25, and a zoom-out
		// restores both.
		panel.zoomInButton.performClick();
		assertEquals(span / 1.25, panel.timeSpan, 1e-6);
		assertEquals(range / 1.25f, panel.rangeMax[1], range * 1e-5f);
		panel.zoomOutButton.performClick();
		assertEquals(span, panel.timeSpan, 1e-6);
		assertEquals(range, panel.rangeMax[1], range * 1e-5f);
		final double start = panel.windowStart;
		// A 50 px drag to the right moves the start back by 50 px converted to hours: span divided
		// by the plot's pixel width.
		drag(panel, 50);
		assertEquals(start - 50 * span / ((panel.marginRight - panel.marginLeft) * panel.scaleX), panel.windowStart, 1e-6);
		assertEquals(span, panel.windowEnd - panel.windowStart, 1e-6);
		// Very large drags clamp the window to the data's start or end while keeping the span.
		drag(panel, 1e6f);
		assertEquals(Simulation.startHour, panel.windowStart, 0);
		drag(panel, -1e6f);
		assertEquals(Simulation.endHour, panel.windowEnd, 0);
		assertEquals(span, panel.windowEnd - panel.windowStart, 1e-6);
	}

	@Test
	public void releasingTheSliderSetsTheSpanAroundTheSameCentre() throws Exception {
		AppRun.start();
		final ChartView panel = KeypadController.panels[0];
		panel.rightButton.performClick();
		final double centre = (panel.windowStart + panel.windowEnd) / 2;
		// Releases at half the slider width; the value must fall strictly between the span limits.
		final float value = release(panel, 0.5f);
		assertTrue(value > panel.minSpan && value < panel.maxSpan);
		// The slider maps to span with a cubic curve: sliderScale × v³ + sliderOffset.
		final double span = panel.sliderScale * value * value * value + panel.sliderOffset;
		assertEquals(span, panel.timeSpan, span * 1e-5);
		assertEquals(span, panel.windowEnd - panel.windowStart, span * 1e-5);
		// The new span is laid around the old centre.
		assertEquals(centre, (panel.windowStart + panel.windowEnd) / 2, 1e-6);
	}

	@Test
	@Config(qualifiers = "w600dp-h1000dp")
	public void dualPaneShowsTwoPanelsWithTheRingsAndTheLinkTiesTheirWindows() throws Exception {
		final ReperthActivity activity = AppRun.start();
		final ChartView first = KeypadController.panels[0];
		final ChartView second = KeypadController.panels[1];
		// In single-pane mode the second panel has no parent.
		assertNull(second.getParent());
		shadowOf(activity).clickMenuItem(R.id.action_dualpane);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(KeypadController.dualPane);
		// Each panel and ring view must be attached and have a nonzero size.
		for (View view : new View[] {first, second, KeypadController.sideViews[0], KeypadController.sideViews[1], KeypadController.sideViews[2]}) {
			assertTrue(view.isAttachedToWindow() && view.getWidth() > 0 && view.getHeight() > 0);
		}
		first.rightButton.performClick();
		// The link button shows on a time page; without a link, a drag moves only the first panel.
		assertEquals(View.VISIBLE, first.linkButton.getVisibility());
		assertIcon(activity, R.drawable.ic_link, first.linkButton);
		drag(first, 50);
		assertNotEquals(first.windowStart, second.windowStart, 1e-6);
		// Linking sets axesLinked and swaps the icon to unlink; later drags carry both windows.
		first.linkButton.performClick();
		assertTrue(KeypadController.axesLinked);
		assertIcon(activity, R.drawable.ic_unlink, first.linkButton);
		final double start = first.windowStart;
		drag(first, 50);
		assertNotEquals(start, first.windowStart, 1e-6);
		assertEquals(first.windowStart, second.windowStart, 0);
		assertEquals(first.windowEnd, second.windowEnd, 0);

		// Toggling the menu item again detaches the second panel and keeps the first laid out.
		shadowOf(activity).clickMenuItem(R.id.action_dualpane);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(KeypadController.dualPane);
		assertNull(second.getParent());
		assertTrue(first.isAttachedToWindow() && first.getWidth() > 0);
	}

	/** Rule: the span-to-slider mapping clamps at the shortest and longest spans, both ways. */
	@Test
	public void spanAndSliderMeetAtTheirClamps() throws Exception {
		AppRun.start();
		final ChartView panel = KeypadController.panels[0];
		panel.rightButton.performClick();
		final float min = (float) panel.minSpan;
		final float max = (float) panel.maxSpan;
		// Spans below the minimum or above the maximum clamp to the slider ends, and the limits
		// map to themselves within rounding.
		assertEquals(min, panel.valueToProgress(1), 0);
		assertEquals(max, panel.valueToProgress(1e9), 0);
		assertEquals(min, panel.valueToProgress(panel.minSpan), 1e-3f);
		assertEquals(max, panel.valueToProgress(panel.maxSpan), 1e-2f);
		// A release at the left end gives the minimum span.
		assertEquals(min, release(panel, 0f), 0);
		assertEquals(panel.minSpan, panel.timeSpan, 1e-6);
		final double centre = (panel.windowStart + panel.windowEnd) / 2;
		// At the longest span, the start clamps at the data's first hour while the end stays at
		// centre + maxSpan / 2.
		release(panel, 1f);
		assertEquals(Simulation.startHour, panel.windowStart, 0);
		assertEquals(centre + panel.maxSpan / 2, panel.windowEnd, 1e-6);
		// The slider shows the value that the window's span maps to.
		assertEquals(panel.valueToProgress(panel.timeSpan), panel.progressSlider.getValue(), 0);
	}

	private static void assertIcon(ReperthActivity activity, int drawable, View button) {
		// Drawables from the same resource share a constant state, so this compares icons by
		// resource.
		assertSame(activity.getDrawable(drawable).getConstantState(), button.getBackground().getConstantState());
	}

	/** Touches the panel's slider at a fraction of its width and lets go; returns the slider's value. */
	private static float release(ChartView panel, float fraction) {
		final View slider = panel.progressSlider;
		// The slider is touched at mid-height.
		final float x = fraction * slider.getWidth(), y = slider.getHeight() / 2f;
		touch(slider, MotionEvent.ACTION_DOWN, x, y);
		touch(slider, MotionEvent.ACTION_UP, x, y);
		return panel.progressSlider.getValue();
	}

	private static void drag(View view, float dx) {
		// A drag is a horizontal move from (100, 100) by dx, followed by a release.
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100);
		touch(view, MotionEvent.ACTION_UP, 100 + dx, 100);
	}

	/** Sends one touch event with a pointer at each (x, y) pair. */
	private static void touch(View view, int action, float... xy) {
		// The coordinates come as x, y pairs, so there is one pointer per pair, with pointer ids
		// 0, 1 and so on.
		final int count = xy.length / 2;
		final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		final long time = SystemClock.uptimeMillis();
		// Pressure 1 and a touchscreen source make the event a real finger touch for the view.
		final MotionEvent event = MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
