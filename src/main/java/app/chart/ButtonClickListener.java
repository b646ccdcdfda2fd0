/*
 * Dispatches clicks from a chart panel's buttons by the type fixed at construction: zoom out, zoom
 * in, reset view, previous or next mode, toggle axis linking between two panels, and commit edited
 * weights. Each action runs only while the controller mode is 0. All but the mode shifts then
 * record a snapshot through Simulation2.saveState with a change flag (1 view, 8 linking, 64
 * weights) and a panel index.
 */
package app.chart;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    /**
     * Values 0 to 5 have their own cases; any other value commits the weights.
     */
    public final int buttonType;
    public final ChartView owner;

    public ButtonClickListener(ChartView view, int type) {
        this.buttonType = type;
        this.owner = view;
    }

    @Override
    public final void onClick(View view) {
        ChartView chartView = owner;
        int type = buttonType;
        // Stays -1 unless linking is switched on, so switching it off records a snapshot with
        // panel -1.
        int stateId = -1;
        switch (type) {
            case 0: // 图表缩小按钮
                if (KeypadController.mode != 0) {
                    break;
                }
                int i = chartView.modeIndex;
                // Category 0 zooms the whole view by the factor, and category 1 rescales both
                // range and zoom step; other categories change nothing but still save a snapshot.
                int category = ModeTables.modeCategories[i];
                if (category == 0) {
                    chartView.zoomBy(0.8f);
                } else if (category == 1) {
                    chartView.adjustRange(0.8f);
                    chartView.applyZoomStep(0.8f);
                }
                Simulation2.saveState(1, chartView.panelIndex);
                break;
            case 1: // 图表放大按钮
                if (KeypadController.mode != 0) {
                    break;
                }
                i = chartView.modeIndex;
                category = ModeTables.modeCategories[i];
                if (category == 0) {
                    chartView.zoomBy(1.25f);
                } else if (category == 1) {
                    chartView.adjustRange(1.25f);
                    chartView.applyZoomStep(1.25f);
                }
                Simulation2.saveState(1, chartView.panelIndex);
                break;
            case 2: // 图表还原按钮
                if (KeypadController.mode != 0) {
                    break;
                }
                // Unlike the zoom cases this reads the kind table, not the category table; kind 0
                // occurs only at mode index 0.
                i = ModeTables.modeKinds[chartView.modeIndex];
                int j;
                if (i == 0) {  // 还原到默认视图
                    chartView.zoom = 1.0f;
                    // Scales are one hundredth of the view size, and the offsets put the fixed
                    // point (36.051, 54.486) at the view's middle; e.g. width 800 gives scaleX 8
                    // and offsetX 400 - 288.408 = 111.592.
                    chartView.scaleX = chartView.viewWidth * 0.01f;
                    chartView.scaleY = chartView.viewHeight * 0.01f;
                    chartView.centerX = 36.051f;
                    chartView.centerY = 54.486f;
                    chartView.offsetX = chartView.viewWidth * 0.5f - 36.051f * chartView.scaleX;
                    chartView.offsetY = chartView.viewHeight * 0.5f - 54.486f * chartView.scaleY;
                    chartView.buildPoints();
                    chartView.invalidate();
                } else {  // 还原到默认时间范围
                    j = chartView.modeIndex;
                    chartView.resetScroll(j);
                }
                Simulation2.saveState(1, chartView.panelIndex);
                break;
            case 3: // 图表左移切换按钮
                if (KeypadController.mode != 0) {
                    break;
                }
                chartView.shiftMode(-1);
                break;
            case 4: // 图表右移切换按钮
                if (KeypadController.mode != 0) {
                    break;
                }
                chartView.shiftMode(1);
                break;
            case 5: // 两图时间轴联动/取消联动按钮
                if (KeypadController.mode != 0) {
                    break;
                }
                if (KeypadController.axesLinked) {   // 取消当前联动
                    KeypadController.axesLinked = false;
                    Simulation2.saveState(8, stateId);
                    break;
                }
                KeypadController.axesLinked = true;
                ChartView partner = chartView;
                j = chartView.modeIndex;
                // Only a category 1 panel syncs windows: if the other panel is also category 1
                // this one copies its window, otherwise this window is copied to the other panel.
                if (ModeTables.modeCategories[j] == 1) {
                    partner = KeypadController.panels[chartView.otherPanelIndex];
                    j = ModeTables.modeCategories[partner.modeIndex];
                    if (j == 1) {
                        chartView.windowStart = partner.windowStart;
                        chartView.windowEnd = partner.windowEnd;
                    } else {
                        partner.windowStart = chartView.windowStart;
                        partner.windowEnd = chartView.windowEnd;
                    }
                }
                stateId = chartView.panelIndex;
                Simulation2.saveState(8, stateId);
                break;
            default: // 提交修改后的权重
                // The flag is cleared before copying, so a second click without a new edit does
                // nothing.
                if (KeypadController.mode != 0 || !KeypadController.profileEdited) {
                    break;
                }
                KeypadController.profileEdited = false;
                for (int k = 0; k < 12; k++) {
                    Simulation.rates[k] = KeypadController.weights[k];
                }
                Simulation2.saveState(64, chartView.panelIndex);
                break;
        }
    }
}
