package app.chart;

/** A town label of the map page at (lon, lat), in degrees east and south. */
public class RegionLabel {
    public String name;
    public double lat;
    public double lon;
    public float projectedX;
    public float projectedY;
    /**
     * Label offsets are in map units; GeoProjection sets offsetX to 0.3.
     */
    public float offsetX;
    public float offsetY;
}
