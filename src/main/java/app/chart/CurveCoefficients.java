/*
 * Precomputes constants for a piecewise cubic curve: the knee is midway between cut-in and rated,
 * full power is rated plus 5, and the taper starts 3 below cut-out.
 */
package app.chart;

// 分段三次曲线的系数
public final class CurveCoefficients {
    public final double hubHeight;
    public final double cutInSpeed;
    public final double kneeSpeed;                            // 曲线中点数值
    public final double fullPowerSpeed;
    public final double upperSectionCoeff;                  // 高段系数
    public final double lowerSectionCoeff;                  // 低段系数
    public final double lowerSectionOffset;                         // 低段偏移量系数
    public final double taperStart;

    public CurveCoefficients(double cutIn, double rated, double cutOut, double height) {
        this.hubHeight = height;
        this.cutInSpeed = cutIn;
        this.kneeSpeed = 0.5 * rated + 0.5 * cutIn;                     // 中点
        this.fullPowerSpeed = rated + 5.0;

        double upperSpan = fullPowerSpeed - kneeSpeed;
        double upperSpanCubed = (upperSpan * upperSpan) * upperSpan;
        this.upperSectionCoeff = 0.6 / upperSpanCubed;                 // 高段系数

        double lowerSpan = kneeSpeed * kneeSpeed * kneeSpeed - cutInSpeed * cutInSpeed * cutInSpeed;
        // lowerSectionCoeff·v³ + lowerSectionOffset is 0 at cut-in and 0.4 at the knee; e.g.
        // cut-in 3, rated 11 gives knee 7, coefficient 0.4/316 and offset about -0.0342.
        this.lowerSectionCoeff = 0.4 / lowerSpan;

        this.lowerSectionOffset = -lowerSectionCoeff * (cutInSpeed * cutInSpeed * cutInSpeed);
        this.taperStart = cutOut - 3.0;

    }
}
