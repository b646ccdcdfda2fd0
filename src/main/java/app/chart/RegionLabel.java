package app.chart;

/** A town label of the map page; latIndex holds the longitude, lonIndex the latitude. */
public class RegionLabel {
    public String name;
    public double latIndex;
    public double lonIndex;
    public float projectedX;
    public float projectedY;
    public float offsetX;
    public float offsetY;
}
