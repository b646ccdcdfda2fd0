/*
 * Four public mutable floats: a scale and an offset for each axis.
 */
package app.chart;

public final class ViewTransform {
    public float scaleX;
    public float offsetY;
    public float scaleY;
    public float offsetX;
}
