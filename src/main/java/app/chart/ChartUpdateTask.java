/*
 * Resets and rescales both chart panels in KeypadController.panels, then returns the UI to its
 * idle state. When Simulation.phase is 0, it rebuilds each panel's time window, tick layout and
 * slider mapping. When Simulation2.changeCount is 0, it recomputes per-kind range limits from
 * simulation maxima and clamps each range maximum to the content. Those ranges are then either
 * stored as a fresh snapshot (phase 0) or copied into the current history snapshot. Every run ends
 * by refreshing views, setting keypad mode 0, re-enabling the sliders and hiding the progress bar.
 */
package app.chart;

import android.view.View;

public final class ChartUpdateTask implements Runnable {

    @Override
    public final void run() {
        if (Simulation.phase == 0) {

            for (int level = 0; level < 12; ++level) {
                // Seeds the keypad weights from the twelve simulation rates.
                KeypadController.weights[level] = Simulation.rates[level];
            }

            for (int panelIndex = 0; panelIndex < 2; ++panelIndex) {
                ChartView panel = KeypadController.panels[panelIndex];
                panel.zoomIndex = 6;
                CurveCoefficients[] coefs = Simulation.curves;
                double windowStart = CalendarDate.toHours(ShipRegistry.currentYear, 6, 0x15, 0);
                panel.windowStart = windowStart;
                double timeSpan = TableConstants.hourCounts[panel.zoomIndex];
                panel.timeSpan = timeSpan;
                double minValue = TableConstants.hourCounts[4];
                panel.minSpan = minValue;
                double maxValue = TableConstants.hourCounts[22];
                panel.maxSpan = maxValue;
                double minCubed = minValue * minValue * minValue;
                // The slider mapping is linear in the cube of its input: value = sliderOffset +
                // sliderScale·s³. It is chosen so that s = minValue gives minValue and s =
                // maxValue gives maxValue, since offset + scale·max³ = min + scale·(max³ − min³) =
                // max.
                double valueScale = (maxValue - minValue) / (maxValue * maxValue * maxValue - minCubed);
                panel.sliderScale = valueScale;
                panel.sliderOffset = minValue - valueScale * minCubed;
                double timeOffset = windowStart + timeSpan;
                panel.windowEnd = timeOffset;
                panel.timeStep = Simulation.timeStep;
                // Counts both end ticks, so a span of 24 with a step of 1 gives 25.
                panel.tickCount = (int) Math.floor(timeSpan / panel.timeStep) + 1;
                // Rounds to the nearest sample index counted from Simulation.startHour; for
                // example, an offset of 47.6 steps gives floor(48.1) = 48.
                int firstTick = (int) Math.floor((panel.windowStart - Simulation.startHour) / panel.timeStep + 0.5);
                double majorStep = panel.timeStep;
                panel.binWidth = majorStep;
                panel.halfBinWidth = majorStep * 0.5;
                panel.firstBinStart = panel.windowStart;
                panel.lastBinEnd = timeOffset;
                panel.firstSampleIndex = firstTick;
                panel.sampleCount = panel.tickCount;
                panel.binCount = panel.tickCount;
            }
        }

        if (Simulation2.changeCount == 0) {
            for (int panelIndex = 0; panelIndex < 2; ++panelIndex) {
                ChartView panel = KeypadController.panels[panelIndex];
                int kind = 0;

                // The first pass sets each kind's limit from its mode kind. Once kind reaches the
                // count, a second pass resets the base minimum and clamps the range maximum, then
                // leaves the loop.
                while (true) {
                    int kindCount = ModeTables.modeKindCount;
                    if (kind >= kindCount) {
                        panel = KeypadController.panels[panelIndex];

                        for (kind = 0; kind < kindCount; ++kind) {
                            panel.baseMinValues[kind] = 0.0F;
                            float scale = panel.contentExtent(kind);
                            panel.rangeMax[kind] = scale;
                            // The range maximum follows the drawn content but never exceeds the
                            // limit just set above.
                            if (scale > panel.rangeLimit[kind]) {
                                panel.rangeMax[kind] = panel.rangeLimit[kind];
                            }
                        }
                        break;
                    }

                    // The mode kind picks which simulation maximum sets this kind's limit. Kinds
                    // other than 1, 2, 3, 4, 5 and 9 keep their previous limit. Most kinds add 25%
                    // headroom, kind 5 adds 75%, and kind 2 uses the raw total.
                    int modeKind = ModeTables.modeKinds[kind];
                    float[] limits;
                    if (modeKind != 1) {
                        if (modeKind != 2) {
                            if (modeKind != 3) {
                                if (modeKind != 4) {
                                    if (modeKind != 5) {
                                        if (modeKind == 9) {
                                            limits = panel.rangeLimit;
                                            limits[kind] = (float) (Simulation.maxSeries[9] * 1.25);
                                        }
                                    } else {
                                        limits = panel.rangeLimit;
                                        limits[kind] = (float) (Simulation.maxStock * 1.75);
                                    }
                                } else {
                                    limits = panel.rangeLimit;
                                    limits[kind] = (float) (Simulation.getCategoryTotal(15) * 1.25);
                                }
                            } else {
                                limits = panel.rangeLimit;
                                limits[kind] = (float) (Simulation.totalsByCategory[4] * 1.25);
                            }
                        } else {
                            limits = panel.rangeLimit;
                            limits[kind] = (float) Simulation.totalsByCategory[8];
                        }
                    } else {
                        limits = panel.rangeLimit;
                        limits[kind] = (float) (Simulation.maxSum * 1.25);
                    }

                    ++kind;
                }
            }

            // Phase 0 stores a new snapshot; later phases overwrite the ranges of the snapshot at
            // Simulation2.historyIndex.
            if (Simulation.phase == 0) {
                Simulation2.storeSnapshot(0, 0, 0);
                Simulation2.refreshViews(16, -1);
            } else {

                for (int panelIndex = 0; panelIndex < 2; ++panelIndex) {
                    for (int kind = 0; kind < ModeTables.modeKindCount; ++kind) {
                        ChartState snapshot = Simulation2.snapshots[Simulation2.historyIndex];
                        float[] minValues = snapshot.baseMinValues[panelIndex];
                        ChartView panel = KeypadController.panels[panelIndex];
                        minValues[kind] = panel.baseMinValues[kind];
                        snapshot = Simulation2.snapshots[Simulation2.historyIndex];
                        snapshot.rangeMax[panelIndex][kind] = panel.rangeMax[kind];
                        snapshot.rangeLimit[panelIndex][kind] = panel.rangeLimit[kind];
                    }
                }
            }
        }

        // Runs whichever of the branches above were taken.
        Simulation2.refreshViews(256, 0);
        KeypadController.mode = 0;

        for (int panelIndex = 0; panelIndex < 2; ++panelIndex) {
            KeypadController.panels[panelIndex].progressSlider.setEnabled(true);
        }

        View progressBar = KeypadController.progressBar;
        // Visibility 0 is View.VISIBLE, so the bar is hidden only when it exists and is showing.
        if (progressBar != null && progressBar.getVisibility() == 0) {
            KeypadController.progressBar.setVisibility(View.GONE);
        }
    }
}
