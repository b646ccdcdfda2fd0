package org.zenvora.reperth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

import app.chart.KeypadController;

/** Test helper: waits for the model's runs, which SimThread ends by posting ChartUpdateTask to the main looper. */
final class AppRun {
	private AppRun() {
	}

	/** Starts the real activity and waits for its first run. */
	static ReperthActivity start() throws InterruptedException {
		final ReperthActivity activity = Robolectric.buildActivity(ReperthActivity.class).setup().get();
		awaitRun();
		return activity;
	}

	/**
	 * Polls every 20 ms for up to 120 s. The main looper must be idled, because the run's end is
	 * posted there; the loop returns once mode is 0.
	 */
	static void awaitRun() throws InterruptedException {
		final long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (KeypadController.mode == 0) {
				return;
			}
			Thread.sleep(20);
		}
		fail("the model's run did not finish");
	}
}
