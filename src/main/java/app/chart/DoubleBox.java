package app.chart;

// 包装一个 double 值
public final class DoubleBox {
    public final double value;

    public DoubleBox(double value) {
        this.value = value;
    }
}
