/*
 * Drives ReperthActivity through its lifecycle under Robolectric with native graphics, waits for
 * the first run, and saves the whole window as a PNG under target/. It then checks shared static
 * state: the progress bar is gone, Simulation.renewableShare lies strictly between 0 and 100, and
 * four KeypadController views are laid out and draw varied colours.
 */
package org.zenvora.reperth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.chart.KeypadController;
import app.chart.Simulation;

/** The app's start: launches the real activity, waits for the first run and saves a screenshot to target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReperthStartTest {

	@Test
	public void startShowsChartsAndRingsFromTheFirstRun() throws Exception {
		final ActivityController<ReperthActivity> controller = Robolectric.buildActivity(ReperthActivity.class).create();
		// After create() alone, the progress bar already shows, before any run has finished.
		assertEquals(View.VISIBLE, ReperthActivity.progressBar.getVisibility());
		controller.start().postCreate(null).resume().visible();
		// Blocks until the first run ends, so the checks below see its results.
		AppRun.awaitRun();

		final View root = controller.get().getWindow().getDecorView();
		final Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		final File png = new File("target", "reperth-start.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		assertEquals(View.GONE, ReperthActivity.progressBar.getVisibility());
		assertTrue(Simulation.renewableShare > 0 && Simulation.renewableShare < 100);
		for (View view : new View[] {KeypadController.panels[0], KeypadController.sideViews[0], KeypadController.sideViews[1], KeypadController.sideViews[2]}) {
			assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
			// More than three distinct colours means the view drew content beyond a flat
			// background.
			assertTrue(colours(view) > 3);
		}
	}

	/** How many colours a view draws: a blank or unlaid view draws one. */
	static int colours(View view) {
		// createBitmap rejects a zero width or height, which is why the test checks size first.
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		final Set<Integer> seen = new HashSet<>();
		// Samples every fourth pixel each way: a 100 by 100 view reads 25 by 25, 625 pixels.
		for (int y = 0; y < bitmap.getHeight(); y += 4) {
			for (int x = 0; x < bitmap.getWidth(); x += 4) {
				seen.add(bitmap.getPixel(x, y));
			}
		}
		return seen.size();
	}
}
