/*
 * Acts when a chart panel's slider is released: in mode 0 it applies the value, otherwise it moves
 * the slider back to the current state. For mode kind 6 the value is an hour that rotates the 12
 * weights so their peak lands there; for other kinds it sets the panel's time span around the
 * current centre. Each applied change records a snapshot with flag 32 or 2.
 */
package app.chart;

import com.google.android.material.slider.Slider;

public final class SliderChangeListener implements Slider.OnSliderTouchListener {
    public final ChartView owner;
    /**
     * The slider reset when a release happens outside mode 0.
     */
    public final IdLayoutPanel slider;

    public SliderChangeListener(ChartView chartView, IdLayoutPanel slider) {
        this.owner = chartView;
        this.slider = slider;
    }

    @Override
    public final void onStartTrackingTouch(Slider source) {
        Slider touched = source;
    }

    @Override
    public final void onStopTrackingTouch(Slider source) {
        Slider touched = source;
        int mode = KeypadController.mode;
        ChartView chartView = owner;
        if (mode == 0) {
            // 触摸结束后按滑块值更新权重分布或时间跨度
            float value = touched.getValue();
            int kind = ModeTables.modeKinds[chartView.modeIndex];
            int stateId = chartView.panelIndex;
            if (kind == 6) {
                // 以权重峰值为基准，将 12 个权重循环平移到滑块所指位置
                double[] tmp = new double[13];
                double peak = 0.0;
                int peakIndex = 0;
                for (int i = 0; i < 12; i++) {
                    double weight = KeypadController.weights[i];
                    tmp[i] = weight;
                    // Strict greater-than keeps the first of tied maxima; if no weight is above 0,
                    // the peak index stays 0.
                    if (weight > peak) {
                        peakIndex = i;
                        peak = weight;
                    }
                }

                tmp[12] = tmp[0];
                double hour = value;
                // Maps 0 to 24 hours onto 12 two-hour positions; e.g. value 7 gives round(3.5) =
                // 4.
                int position = (int) Math.round(hour * 12.0 / 24.0);

                if (position < 0) {
                    position = 0;
                } else if (position > 12) {
                    position = 12;
                }

                // 更新 weights 峰值位置
                if (position < peakIndex) {
                    int shift = peakIndex - position;

                    for (int i = 0; i < 12; i++) {
                        KeypadController.weights[i] = tmp[(i + shift) % 12];
                    }
                } else {
                    int shift = peakIndex + 12 - position;

                    for (int i = 0; i < 12; i++) {
                        KeypadController.weights[i] = tmp[(i + shift) % 12];
                    }
                }
                KeypadController.profileEdited = true;
                Simulation2.saveState(32, stateId);
            } else {
                // 常规滑块：根据滑块位置计算时间区间跨度 (基础 + 三次方缩放)
                double position = value;
                // Span is sliderScale·value³ + sliderOffset, then clamped to [minSpan, maxSpan];
                // e.g. scale 2, value 3, offset 10 gives 64.
                chartView.timeSpan = chartView.sliderScale * position * position * position + chartView.sliderOffset;
                if (chartView.timeSpan < chartView.minSpan) {
                    chartView.timeSpan = chartView.minSpan;
                }

                if (chartView.timeSpan > chartView.maxSpan) {
                    chartView.timeSpan = chartView.maxSpan;
                }

                // 保持视图中心不变，重新设置起止区间
                double center = (chartView.windowStart + chartView.windowEnd) * 0.5;
                double halfSpan = chartView.timeSpan * 0.5;
                chartView.windowStart = center - halfSpan;
                chartView.windowEnd = halfSpan + center;
                if (chartView.windowStart < Simulation.startHour) {
                    chartView.windowStart = Simulation.startHour;
                }
                if (chartView.windowEnd > Simulation.endHour) {
                    chartView.windowEnd = Simulation.endHour;
                }

                if (KeypadController.axesLinked) {
                    chartView.syncOtherPanel();
                }

                Simulation2.saveState(2, stateId);
            }
        } else {
            // 非编辑状态下，将滑块恢复为当前数值
            int kind = ModeTables.modeKinds[chartView.modeIndex];

            float progress;
            if (kind == 6) {
                // Resets to the profile hour at the index from findMaxIndex, limited to 0 to 24.
                progress = (float) Simulation.profileHours[ChartView.findMaxIndex()];
                if (progress < 0.0F) {
                    progress = 0.0F;
                } else if (progress > 24.0F) {
                    progress = 24.0F;
                }
            } else {
                progress = chartView.valueToProgress(chartView.timeSpan);
            }

            slider.setValue(progress);
        }
    }
}
