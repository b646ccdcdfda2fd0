/*
 * On release of a category slider, passes its value and its key's category to
 * Simulation.distributeAllocation, hides the slider, done button and secondary label, shows the
 * primary label and every category key, then records a snapshot with flag 16 and the key index.
 */
package app.chart;

import android.view.View;

import com.google.android.material.slider.Slider;

public final class SliderCommitListener implements Slider.OnSliderTouchListener {
    @Override
    public final void onStartTrackingTouch(Slider source) {
        Slider touched = source;
    }

    @Override
    public final void onStopTrackingTouch(Slider source) {
        View sliderView = source;
        // The released slider must be an IdLayoutPanel, because its keyIndex picks the category.
        IdLayoutPanel panel = (IdLayoutPanel) sliderView;
        float value = panel.getValue();
        Simulation.distributeAllocation(KeypadController.simulation, ResourceTables.keyCategories[panel.keyIndex], value);
        sliderView.setVisibility(View.INVISIBLE);
        KeypadController.doneButton.setVisibility(View.INVISIBLE);
        KeypadController.secondaryLabel.setVisibility(View.INVISIBLE);
        KeypadController.primaryLabel.setVisibility(View.VISIBLE);
        for (int i = 0; i < ResourceTables.keyCount; i++) {
            KeypadController.categoryKeys[i].setVisibility(View.VISIBLE);
        }
        Simulation2.saveState(16, panel.keyIndex);
    }
}
