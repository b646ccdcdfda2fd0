/*
 * Handles touches on a chart panel by sending every event to the scale detector and then acting on
 * the masked action. A first finger down clears the panel's dragging flag and records where and
 * when it landed. A second finger sets the flag, which blocks both drag and tap for the rest of
 * that gesture. In mode 0, moves drag the chart. On release, a short move counts as a click, and
 * on a kind-6 page it also saves a history step.
 */
package touch;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.chart.ChartView;
import app.chart.KeypadController;
import app.chart.ModeTables;
import app.chart.Simulation2;

// Touch on a chart panel: pinch zoom (ZoomScaleListener), one-finger drag, tap
public final class ScaleTouchListener implements View.OnTouchListener {
    public final ScaleGestureDetector detector;
    public final ChartView owner;
    public float downX;
    public float downY;

    public ScaleTouchListener(ScaleGestureDetector detector, ChartView chartView) {
        this.detector = detector;
        this.owner = chartView;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The detector sees every event before the switch, so a pinch is tracked even for actions
        // the switch ignores.
        detector.onTouchEvent(event);
        ChartView chartView = owner;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a new first-finger down clears the flag, so after a pinch the whole gesture
                // stays excluded from drag and tap.
                chartView.dragging = false;
                chartView.lastTouchX = x;
                chartView.lastTouchY = y;
                chartView.lastTouchTime = event.getEventTime();
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                chartView.dragging = true;  // a second finger: pinch, not drag or tap
                break;
            case MotionEvent.ACTION_MOVE:
                if (KeypadController.mode == 0 && !chartView.dragging) {
                    chartView.drag(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                float dx = x - downX;
                float dy = y - downY;
                if (KeypadController.mode == 0 && !chartView.dragging
                        && dx * dx + dy * dy <= KeypadController.touchSlopSquared) {
                    view.performClick();
                }
                if (KeypadController.mode == 0 && !chartView.dragging && ModeTables.modeKinds[chartView.modeIndex] == 6) {
                    Simulation2.saveState(32, chartView.panelIndex);  // the edited profile: an undo step, the submit button shows it
                }
                break;
            default:
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this listener.
        return true;
    }
}
