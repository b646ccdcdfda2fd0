package app.chart;

import com.google.android.material.slider.Slider;

// Value change of a category slider of the keypad
public interface SliderCallbacks {
    /**
     * Receives the slider itself, so one implementation can tell the sliders apart.
     */
    void onSliderChange(Slider slider, float value);
}
