package app.chart;

import android.view.View;

import app.slider.TouchListener;
import app.slider.ValueSlider;

public final class SliderCommitListener implements TouchListener {
    @Override
    public final void onTouchStart(Object source) {
        ValueSlider touched = (ValueSlider) source;
    }

    @Override
    public final void onTouchEnd(Object source) {
        View sliderView = (ValueSlider) source;
        IdLayoutPanel panel = (IdLayoutPanel) sliderView;
        float value = panel.getValue();
        Simulation.distributeAllocation(KeypadController.state, ResourceTables.panelIndices[panel.rowCount], value);
        sliderView.setVisibility(4);
        KeypadController.clearButton.setVisibility(4);
        KeypadController.secondaryLabel.setVisibility(4);
        KeypadController.primaryLabel.setVisibility(0);
        for (int i = 0; i < ResourceTables.panelCount; i++) {
            KeypadController.digitButtons[i].setVisibility(0);
        }
        int buttonSize = KeypadController.buttonSize;
        Simulation2.saveState(16, panel.rowCount);
    }
}
