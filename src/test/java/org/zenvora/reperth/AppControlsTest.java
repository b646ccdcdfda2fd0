/*
 * Drives the real activity under Robolectric through its views and menu, and reads the results
 * from the static state of KeypadController, Simulation and ModeTables. Each test starts with
 * AppRun.start and calls AppRun.awaitRun after any action that starts a model run, which holds
 * mode 2 until the run returns to mode 0. The helpers send synthetic touches, fire menu items
 * through onMenuItemSelected, and read the resource ids of icons. Other helpers copy the hourly
 * flows, and collect the strings a view draws on a bitmap canvas.
 */
package org.zenvora.reperth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chart.ChartView;
import app.chart.KeypadController;
import app.chart.ModeTables;
import app.chart.ShipRegistry;
import app.chart.Simulation;
import app.chart.Simulation2;

/** The charging profile, the capacity keypad, undo and redo, the rings and the About list, driven through the real activity's views. */
@RunWith(RobolectricTestRunner.class)
public class AppControlsTest {

	@Test
	public void chargingProfileSliderAndDragEnableSubmitWhichReRuns() throws Exception {
		// Starts the activity and waits for its first run.
		AppRun.start();
		final ChartView panel = KeypadController.panels[0];
		panel.leftButton.performClick();
		panel.leftButton.performClick(); // wraps to the summary, then the profile page
		// Modes of kind 6 are the charging profile page.
		assertEquals(6, ModeTables.modeKinds[panel.modeIndex]);
		final View submit = panel.applyButton;
		assertEquals(View.VISIBLE, submit.getVisibility());
		// Background d1 marks the submit button with no pending edit; d2 marks it after an edit.
		assertEquals(R.drawable.ggdr_btm_d1, resId(submit.getBackground()));
		assertEquals(20f, panel.progressSlider.getValue(), 0f); // the default peak, 20 h
		final double[] before = KeypadController.weights.clone();
		tapMiddle(panel.progressSlider); // 12 h: the peak moves to bin 6, the bins turn round
		// The profile has 12 two-hour bins, so moving the peak from 20 h to 12 h moves it from bin
		// 10 to bin 6: the old bin 10 weight now sits in bin 6.
		assertEquals(6, ChartView.findMaxIndex());
		assertEquals(before[10], KeypadController.weights[6], 0);
		// The sorted copies match, so the slider rotated the bins without changing any weight.
		assertArrayEquals(sorted(before), sorted(KeypadController.weights), 0);
		assertTrue(KeypadController.profileEdited);
		assertEquals(R.drawable.ggdr_btm_d2, resId(submit.getBackground()));

		// Snapshots the hourly flows so the re-run can be shown to change them.
		final double[][] figures = figures();
		submit.performClick();
		AppRun.awaitRun();
		// After the run the model's rates equal the edited weights, and the edited flag and the d1
		// background are reset.
		assertArrayEquals(KeypadController.weights, Simulation.rates, 0);
		assertFalse(KeypadController.profileEdited);
		assertEquals(R.drawable.ggdr_btm_d1, resId(submit.getBackground()));
		assertFalse(Arrays.deepEquals(figures, figures()));

		draw(panel); // the drag reads the drawn size
		// Puts the plot at 12% of the width and spreads 76% over 12 bins, so x = 12 + 2 × 6.33 =
		// 24.67% of the width, the start of bin 2.
		final float x = panel.viewWidth * (12 + 2 * 76 / 12f) / 100, y = panel.viewHeight * 0.6f; // bin 2
		final double bin = KeypadController.weights[2];
		touch(panel, MotionEvent.ACTION_DOWN, x, y);
		// With the plot taken as 0.68 of the view height, this move is a quarter of the plot.
		touch(panel, MotionEvent.ACTION_MOVE, x, y - 0.68f * panel.viewHeight * 0.25f); // up a quarter of the chart
		touch(panel, MotionEvent.ACTION_UP, x, y - 0.68f * panel.viewHeight * 0.25f);
		assertTrue(KeypadController.weights[2] > bin);
		// The drag renormalises the weights to a sum of 12, which keeps the mean at 1 while bin 2
		// grows.
		assertEquals(12, Arrays.stream(KeypadController.weights).sum(), 1e-9); // a mean of 1
		assertTrue(KeypadController.profileEdited);
		assertEquals(R.drawable.ggdr_btm_d2, resId(submit.getBackground()));
	}

	@Test
	public void capacityKeypadOpensShowsAppliesAndClears() throws Exception {
		AppRun.start();
		// Key and slider 0 belong to wind, which the model reports as category 4.
		final View key = KeypadController.categoryKeys[0], slider = KeypadController.sliders[0]; // wind
		final double wind = Simulation.getCategoryTotal(4), share = Simulation.renewableShare;
		// Captures the left ring's drawn texts before any change.
		final List<String> ring = texts(KeypadController.sideViews[0]);
		key.performClick();
		// Mode 3 is the open keypad: the slider takes the key's place and starts at the current
		// total.
		assertEquals(3, KeypadController.mode);
		assertEquals(View.VISIBLE, slider.getVisibility());
		assertEquals(View.INVISIBLE, key.getVisibility());
		assertEquals((float) wind, KeypadController.sliders[0].getValue(), 0.01f);
		// Setting the value in code only updates the label; closing with done must leave the total
		// unchanged.
		KeypadController.sliders[0].setValue(5000f);
		assertTrue(KeypadController.secondaryLabel.getText().toString().contains("5000"));
		KeypadController.doneButton.performClick(); // closes with nothing changed
		assertEquals(0, KeypadController.mode);
		assertEquals(View.INVISIBLE, slider.getVisibility());
		assertEquals(View.VISIBLE, key.getVisibility());
		assertEquals(wind, Simulation.getCategoryTotal(4), 0);

		key.performClick();
		assertEquals((float) wind, KeypadController.sliders[0].getValue(), 0.01f);
		final double[][] figures = figures();
		// A touch on the slider commits the value, hides the slider and starts a run, in mode 2.
		tapMiddle(slider);
		final float value = KeypadController.sliders[0].getValue();
		// The committed value is checked against the mean of the old total and 7000, within 1.
		assertEquals((wind + 7000) / 2, value, 1);
		assertEquals(View.INVISIBLE, slider.getVisibility());
		assertEquals(2, KeypadController.mode);
		AppRun.awaitRun();
		// After the run the category total equals the slider value, the renewable share has grown,
		// and the ring texts and the flows differ.
		assertEquals(value, Simulation.getCategoryTotal(4), 0.01);
		assertTrue(Simulation.renewableShare > share);
		assertFalse(ring.equals(texts(KeypadController.sideViews[0])));
		assertFalse(Arrays.deepEquals(figures, figures()));
	}

	@Test
	public void undoAndRedoRestoreStatesAndIcons() throws Exception {
		new Simulation2(0); // a fresh history, as at the app's first start
		final ReperthActivity activity = AppRun.start();
		final ChartView panel = KeypadController.panels[0];
		// With an empty history, undo shows x_21 and redo shows x_ort.
		assertEquals(R.drawable.ggdr_x_21, icon(R.id.action_undo));
		assertEquals(R.drawable.ggdr_x_ort, icon(R.id.action_redo));
		final double wind = Simulation.getCategoryTotal(4), share = Simulation.renewableShare;
		KeypadController.categoryKeys[0].performClick();
		tapMiddle(KeypadController.sliders[0]); // change 1: a capacity
		AppRun.awaitRun();
		final double wind2 = Simulation.getCategoryTotal(4), share2 = Simulation.renewableShare;
		panel.rightButton.performClick(); // change 2: the page
		// Two changes made: the undo icon switches to x_18.
		assertEquals(R.drawable.ggdr_x_18, icon(R.id.action_undo));

		menu(activity, R.id.action_undo); // the page returns, no re-run
		assertEquals(0, KeypadController.mode);
		assertEquals(0, panel.modeIndex);
		assertEquals(title(0), KeypadController.titleView.getText().toString());
		// An undo makes redo available, shown by the x_ort_re icon.
		assertEquals(R.drawable.ggdr_x_ort_re, icon(R.id.action_redo));
		// Back performs the next undo; since it restores a capacity, the model runs again.
		activity.getOnBackPressedDispatcher().onBackPressed(); // the capacity returns and the model re-runs
		assertEquals(2, KeypadController.mode);
		AppRun.awaitRun();
		assertEquals(wind, Simulation.getCategoryTotal(4), 1e-9);
		assertEquals(share, Simulation.renewableShare, 1e-9);
		// Both changes undone: the undo icon is back to its empty-history form.
		assertEquals(R.drawable.ggdr_x_21, icon(R.id.action_undo));

		// The first redo restores the capacity and re-runs; the second restores the page and
		// empties the redo side.
		menu(activity, R.id.action_redo);
		assertEquals(2, KeypadController.mode);
		AppRun.awaitRun();
		assertEquals(wind2, Simulation.getCategoryTotal(4), 1e-9);
		assertEquals(share2, Simulation.renewableShare, 1e-9);
		menu(activity, R.id.action_redo);
		assertEquals(1, panel.modeIndex);
		assertEquals(R.drawable.ggdr_x_ort, icon(R.id.action_redo));
		assertEquals(R.drawable.ggdr_x_18, icon(R.id.action_undo));
	}

	@Test
	public void ringsShowTheLastRunsSharesAndATapOpensTheSummary() throws Exception {
		AppRun.start();
		// The three shares sum to 100.
		assertEquals(100, Simulation.renewableShare + Simulation.coalShare + Simulation.gasShare, 1e-9);
		// The middle ring shows covered usage as a percentage of total usage; the right ring shows
		// category 11's total against its registry default.
		final double flow = Simulation.coveredUsage * 100 / Simulation.totalUsage;
		final double ev = Simulation.totalsByCategory[11] * 100 / ShipRegistry.portDefaults[11];
		// Formats with Locale.UK so the decimal separator is a point, as it must be to match the
		// drawn text.
		assertTrue(texts(KeypadController.sideViews[0]).contains(String.format(Locale.UK, "%.1f%%", Simulation.renewableShare)));
		assertTrue(texts(KeypadController.sideViews[1]).contains(String.format(Locale.UK, "%.0f%%", flow)));
		assertTrue(texts(KeypadController.sideViews[2]).contains(String.format(Locale.UK, "%.2f%%", ev)));
		// Tapping the middle ring switches panel 0 to the summary page, kind 8, and sets its
		// title.
		KeypadController.sideViews[1].performClick();
		assertEquals(8, ModeTables.modeKinds[KeypadController.panels[0].modeIndex]);
		assertEquals(title(8), KeypadController.titleView.getText().toString());
	}

	@Test
	public void aboutOpensExpandsAndClosesToThePreviousMode() throws Exception {
		final ReperthActivity activity = AppRun.start();
		KeypadController.categoryKeys[1].performClick(); // the keypad is open: mode 3
		menu(activity, R.id.action_info);
		// Mode 1 is the About list, opened over the keypad's mode 3.
		assertEquals(1, KeypadController.mode);
		final ExpandableListView list = activity.findViewById(R.id.section_list);
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		final int groups = adapter.getGroupCount();
		// All groups start collapsed, so the list shows one row per group.
		assertEquals(groups, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0); // the first section expands to its lines
		// Lets the expansion lay out before its rows are read.
		idle();
		assertTrue(list.isGroupExpanded(0));
		// Expanding group 0 adds its children as rows; the first child row follows the group row
		// and shows child 0.
		assertEquals(groups + adapter.getChildrenCount(0), list.getCount());
		assertEquals(R.drawable.ic_collapse, resId(((ImageView) list.getChildAt(0).findViewById(R.id.section_indicator)).getDrawable()));
		assertEquals(adapter.getChild(0, 0), ((TextView) list.getChildAt(1).findViewById(R.id.items_text)).getText().toString());
		// Third from last is the version header; second from last shows the credits text.
		final View header = adapter.getGroupView(groups - 3, false, null, list);
		assertEquals("Reperth version 1.0", ((TextView) header.findViewById(R.id.action_version)).getText().toString());
		assertEquals(View.VISIBLE, adapter.getGroupView(groups - 2, false, null, list).findViewById(R.id.fragment_credits_text).getVisibility());
		list.setSelection(list.getCount() - 1); // the OK button ends the list
		idle();
		final View ok = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.action_confirmdialog);
		assertEquals(View.VISIBLE, ok.getVisibility());

		// OK closes the list and returns to the mode in force before it opened, here 3.
		ok.performClick();
		idle();
		assertNull(activity.findViewById(R.id.section_list));
		assertEquals(3, KeypadController.mode);
		menu(activity, R.id.action_info);
		assertNotNull(activity.findViewById(R.id.section_list));
		menu(activity, R.id.action_info); // the info item again closes it
		assertNull(activity.findViewById(R.id.section_list));
		assertEquals(3, KeypadController.mode);
	}

	private static void idle() {
		// Runs the main-looper tasks due within 100 ms, so posted UI work completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void menu(ReperthActivity activity, int id) {
		// Selects the item through the options-panel path, using the menu KeypadController holds,
		// then idles.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, KeypadController.menu.findItem(id));
		idle();
	}

	/** A page's title: its short name where the screen is low. */
	private static String title(int page) {
		// compactHeight picks the short names over the full titles.
		return (KeypadController.compactHeight ? KeypadController.modeNames : KeypadController.titles)[page];
	}

	private static int icon(int id) {
		return resId(KeypadController.menu.findItem(id).getIcon());
	}

	private static int resId(Drawable drawable) {
		// Compares drawables by the resource id they were created from, which the Robolectric
		// shadow records.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static void touch(View view, int action, float x, float y) {
		// A single-pointer event with time 0 and no meta state.
		final MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// Returns the event to the system pool once it has been dispatched.
		event.recycle();
	}

	/** A tap at the middle of a slider: its value goes to mid-range, then its touch listeners stop tracking. */
	private static void tapMiddle(View slider) {
		// A down and then an up at the centre, with no move between them.
		touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, slider.getHeight() / 2f);
		touch(slider, MotionEvent.ACTION_UP, slider.getWidth() / 2f, slider.getHeight() / 2f);
	}

	private static double[] sorted(double[] values) {
		// Sorts a copy so the caller's array keeps its order.
		final double[] copy = values.clone();
		Arrays.sort(copy);
		return copy;
	}

	/** The hourly flows the time charts draw. */
	private static double[][] figures() {
		// Clones each row so later runs cannot alter the snapshot.
		return Arrays.stream(Simulation.flows).map(double[]::clone).toArray(double[][]::new);
	}

	private static Bitmap bitmap(View view) {
		// Sized to the view, which must therefore be laid out with a nonzero width and height.
		return Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
	}

	private static void draw(View view) {
		view.draw(new Canvas(bitmap(view)));
	}

	/** The texts a view draws. */
	private static List<String> texts(View view) {
		final List<String> texts = new ArrayList<>();
		// The Canvas subclass overrides only the String overload of drawText, so texts drawn
		// through it are collected and not painted.
		view.draw(new Canvas(bitmap(view)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}
}
