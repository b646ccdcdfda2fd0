package app.chart;

import android.view.View;

// Click on a category key of the keypad
public interface ChartCallbacks {
    /**
     * Called with the view of the keypad key that was pressed.
     */
    void onKeyClick(View key);
}
