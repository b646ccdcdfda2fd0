/*
 * Plain mutable holder with no logic of its own: one line's end coordinates, offsets, a fraction,
 * each end's type and index, and a parent link.
 */
package app.chart;

// Pooled map line (see Simulation2.setSegment)
public final class Segment {
    public double startX;
    public double startY;
    public double endX;
    public double endY;
    public double startOffset;
    public double endOffset;
    public double fraction;
    public int startType;
    public int startIndex;
    public int endType;
    public int endIndex;
    public int kindC;
    public int parentIndex;                    // parent segment
}
