package params;

import app.chart.ParamValue;

// One preset table of simulation parameters
public final class ParamSet {
    public final ParamValue[] values;

    public ParamSet(int n) {
        // Every slot starts null; callers must fill each of the n values.
        values = new ParamValue[n];
    }
}
