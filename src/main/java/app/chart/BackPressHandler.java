/*
 * Handles the back action: in mode 0 it steps the snapshot history back one entry and restores it,
 * in mode 3 it returns to the default state, and in other modes it does nothing.
 */
package app.chart;

import androidx.activity.OnBackPressedCallback;

public final class BackPressHandler extends OnBackPressedCallback {
    public BackPressHandler() {
        super(true);
    }

    @Override
    public final void handleOnBackPressed() {
        int currentMode = KeypadController.mode;
        if (currentMode == 0) {   // 主界面:撤销编辑(历史索引大于0时回退)
            int historyIndex = Simulation2.historyIndex;
            if (historyIndex > 0) {
                Simulation2.changeCount = -1;  // 标记为撤销操作
                // Flags and panel come from the snapshot being left, not the one restored; e.g.
                // index 3 restores entry 2 using entry 3's flags.
                ChartState prevState = Simulation2.snapshots[historyIndex];
                int changeFlags = prevState.changeFlags;
                int panelIndex = prevState.panelIndex;
                historyIndex = historyIndex - 1;
                Simulation2.historyIndex = historyIndex;
                Simulation2.restoreState(historyIndex, changeFlags, panelIndex);
            }
        } else if (currentMode == 3) {   // 返回主界面
            KeypadController.showDefaultState();
        }
    }
}
