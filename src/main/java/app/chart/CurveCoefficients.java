package app.chart;

// 分段三次曲线的系数
public final class CurveCoefficients {
    public final double startValue;
    public final double endValue;
    public final double midValue;                            // 曲线中点数值
    public final double upperBound;
    public final double lowerCoeff;                         // 低段系数
    public final double upperCoeff;                         // 高段系数
    public final double offsetCoeff;                         // 高段偏移量系数
    public final double shiftedValue;

    public CurveCoefficients(double start, double range, double offset, double end) {
        this.startValue = end;
        this.endValue = start;
        this.midValue = 0.5 * range + 0.5 * start;                     // 中点
        this.upperBound = range + 5.0;

        double lowerSpan = upperBound - midValue;
        double lowerRangeCubed = (lowerSpan * lowerSpan) * lowerSpan;
        this.lowerCoeff = 0.6 / lowerRangeCubed;                 // 低段系数

        double upperSpan = midValue * midValue * midValue - endValue * endValue * endValue;
        this.upperCoeff = 0.4 / upperSpan;

        this.offsetCoeff = -upperCoeff * (endValue * endValue * endValue);
        this.shiftedValue = offset - 3.0;

    }
}
