/*
 * Handles two buttons by type: type 0 returns to the default state while mode is 3, and any other
 * type sets a chart panel to mode index 8 while mode is 0.
 */
package app.chart;

import android.view.View;

public final class ModeClickListener implements View.OnClickListener {
    public final int buttonType;

    public ModeClickListener(int type) {
        this.buttonType = type;
    }

    @Override
    public final void onClick(View view) {
        int type = buttonType;
        switch (type) {
            case 0: // 返回默认状态
                if (KeypadController.mode != 3) {
                    break;
                }
                KeypadController.showDefaultState();
                break;
            default:
                if (KeypadController.mode != 0) {
                    break;
                }
                Object chartPanel;
                // With two panes the second panel takes the mode, otherwise the first.
                if (KeypadController.dualPane) {
                    chartPanel = KeypadController.panels[1];
                } else {
                    chartPanel = KeypadController.panels[0];
                }
                ((ChartView) chartPanel).setMode(8);
                break;
        }
    }
}
