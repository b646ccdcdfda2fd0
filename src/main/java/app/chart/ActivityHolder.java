/*
 * Forwards each slider value change to the stored keypad controller, passing the slider and its
 * value but not the fromUser flag.
 */
package app.chart;

import com.google.android.material.slider.Slider;

public final class ActivityHolder implements Slider.OnChangeListener {
    public final KeypadController controller;

    public ActivityHolder(KeypadController controller) {
        this.controller = controller;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        controller.onSliderChange(slider, value);
    }
}
