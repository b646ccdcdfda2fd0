package app.chart;

/** A town label of the map page at (lonIndex, latIndex), in degrees east and south. */
public class RegionLabel {
    public String name;
    public double latIndex;
    public double lonIndex;
    public float projectedX;
    public float projectedY;
    public float offsetX;
    public float offsetY;
}
