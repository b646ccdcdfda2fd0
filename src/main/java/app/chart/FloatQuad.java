package app.chart;

public final class FloatQuad {
    public float first;
    public float fourth;
    public float second;
    public float third;
}
