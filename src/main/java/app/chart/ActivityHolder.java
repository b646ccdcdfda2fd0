package app.chart;

public final class ActivityHolder {
    public final KeypadController activity;

    public ActivityHolder(KeypadController activity) {
        this.activity = activity;
    }
}
