/*
 * Holds one double, fixed at construction.
 */
package app.chart;

// 包装一个 double 值
public final class ParamValue {
    public final double value;

    public ParamValue(double value) {
        this.value = value;
    }
}
