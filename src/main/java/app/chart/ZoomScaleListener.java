/*
 * Turns pinch gestures on a chart panel into zoom changes while mode is 0, marking the panel as
 * dragging. Category 0 modes zoom uniformly by the change in finger distance; category 1 modes
 * pass a horizontal factor to applyZoomStep and a vertical factor to adjustRange.
 */
package app.chart;

import android.view.ScaleGestureDetector;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final ChartView owner;

    public ZoomScaleListener(ChartView chartView) {
        super();
        this.owner = chartView;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        if (KeypadController.mode != 0) {
            // Returning true marks the step handled, so movement outside mode 0 is not carried
            // into a later scale.
            return true;
        }

        ChartView chartView = owner;
        chartView.dragging = true;

        float prevSpanX = scaleGestureDetector.getPreviousSpanX();
        float prevSpanY = scaleGestureDetector.getPreviousSpanY();
        float currentSpanX = scaleGestureDetector.getCurrentSpanX();
        float currentSpanY = scaleGestureDetector.getCurrentSpanY();
        int modeIndex = chartView.modeIndex;
        int category = ModeTables.modeCategories[modeIndex];

        if (category == 0) {
            // 缩放模式:根据双指张合距离计算缩放比例
            float currentSpanSquared = currentSpanX * currentSpanX + currentSpanY * currentSpanY;
            float prevSpanSquared = prevSpanX * prevSpanX + prevSpanY * prevSpanY;
            // Squared ratio, then square root, gives the distance ratio; e.g. spans (30, 40) then
            // (60, 80) give ratio 4 and scale 2.
            currentSpanSquared /= prevSpanSquared;
            float scale = (float) Math.sqrt(currentSpanSquared);
            chartView.zoomBy(scale);
        } else if (category == 1) {
            // 拖动模式:根据双指移动距离调整视口范围
            double layoutWidth = chartView.marginRight - chartView.marginLeft;
            // Margins act as percentages of view size; e.g. margins 10 and 90 on 1000 px give an
            // 800 px plot, so a 40 px spread gives factor 1.05.
            double plotWidth = layoutWidth * 0.01 * (double) chartView.viewWidth;
            float scaleXFactor = (currentSpanX - prevSpanX) / (float) plotWidth + 1.0f;

            double layoutHeight = chartView.baseline - chartView.topLine;
            double dy = layoutHeight * 0.01;
            double plotHeight = dy * (double) chartView.viewHeight;
            float scaleYFactor = (currentSpanY - prevSpanY) / (float) plotHeight + 1.0f;

            chartView.applyZoomStep(scaleXFactor);
            chartView.adjustRange(scaleYFactor);
        }

        return true;
    }
}
