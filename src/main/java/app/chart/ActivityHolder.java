package app.chart;

import com.google.android.material.slider.Slider;

public final class ActivityHolder implements Slider.OnChangeListener {
    public final KeypadController activity;

    public ActivityHolder(KeypadController activity) {
        this.activity = activity;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        activity.onSliderChange(slider, value);
    }
}
