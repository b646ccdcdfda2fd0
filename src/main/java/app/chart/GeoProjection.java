package app.chart;

/**
 * Map of south-west Western Australia for the map page. The data is real geography at a coarse
 * resolution (coastline, grid area, towns); the shaded rooftop-PV regions are derived from the
 * towns: for each level 0..9 a ring around each town, shrinking with the level, kept on land.
 * Map units: x = (lon - 117.8) * 10.5 * cos(lat) + 36, y = (lat - 31.3) * 10.5 + 54.5
 * (latitude in degrees south, so y grows southward; 1 unit is about 10.6 km).
 */
public class GeoProjection {
    // Coastline (lon, lat) from North West Cape south past Shark Bay, Geraldton, Perth and
    // Cape Leeuwin, east past Albany and Esperance to Eucla, closed through the interior.
    static final double[] COAST = {114.15, 21.8, 113.75, 22.6, 113.75, 23.3, 113.4, 24.2, 113.65, 24.9,
            113.95, 25.7, 114.25, 26.35, 113.9, 26.55, 113.3, 26.0, 113.15, 26.15, 113.45, 26.75, 113.85, 27.2,
            114.1, 27.6, 114.14, 27.71, 114.2, 28.0, 114.35, 28.3, 114.52, 28.55, 114.59, 28.78, 114.75, 29.0,
            114.9, 29.25, 114.97, 29.6, 115.0, 30.0, 115.02, 30.31, 115.1, 30.6, 115.2, 30.8, 115.3, 31.02,
            115.45, 31.3, 115.6, 31.55, 115.72, 31.8, 115.74, 32.0, 115.73, 32.05, 115.72, 32.2, 115.69, 32.3,
            115.69, 32.53, 115.65, 32.8, 115.67, 33.1, 115.62, 33.32, 115.5, 33.5, 115.35, 33.63, 115.12, 33.6,
            115.0, 33.53, 114.99, 33.7, 115.0, 34.0, 115.0, 34.2, 115.14, 34.37, 115.2, 34.32, 115.6, 34.42,
            116.0, 34.8, 116.5, 35.0, 117.0, 35.05, 117.35, 35.03, 117.88, 35.1, 118.0, 35.0, 118.2, 34.9,
            118.6, 34.6, 119.0, 34.45, 119.38, 34.45, 119.6, 34.15, 120.0, 33.95, 120.5, 33.95, 121.0, 33.85,
            121.5, 33.83, 121.9, 33.9, 122.3, 33.95, 123.0, 33.9, 123.6, 33.95, 124.0, 33.55, 125.0, 32.9,
            126.5, 32.3, 129.0, 31.7, 129.0, 21.8};
    // Inner outline: the area of the south-west grid, the coast from Kalbarri (pair 13) to
    // Bremer Bay (pair 56), then this inland edge back north.
    static final double[] GRID = {119.7, 33.8, 120.4, 32.6, 121.9, 31.5, 121.9, 30.4, 121.2, 30.2,
            119.3, 30.6, 117.5, 29.4, 116.0, 28.3, 114.7, 27.5};
    // Towns: lon, lat and radius of the shaded region in map units.
    static final String[] NAMES = {"Perth", "Joondalup", "Midland", "Armadale", "Fremantle", "Rockingham",
            "Mandurah", "Yanchep", "Pinjarra", "Waroona", "Harvey", "Bunbury", "Collie", "Donnybrook",
            "Busselton", "Dunsborough", "Margaret River", "Augusta", "Bridgetown", "Manjimup", "Pemberton",
            "Denmark", "Albany", "Mount Barker", "Katanning", "Narrogin", "Northam", "York", "Merredin",
            "Kalgoorlie", "Esperance", "Moora", "Jurien Bay", "Lancelin", "Dongara", "Geraldton", "Kalbarri"};
    static final double[] TOWNS = {115.86, 31.95, 2.2, 115.77, 31.74, 1.4, 116.01, 31.89, 1.0,
            116.01, 32.15, 1.1, 115.75, 32.05, 1.0, 115.73, 32.28, 1.1, 115.72, 32.53, 1.1, 115.63, 31.55, 0.6,
            115.87, 32.63, 0.4, 115.92, 32.85, 0.3, 115.9, 33.08, 0.3, 115.64, 33.33, 0.9, 116.15, 33.36, 0.4,
            115.82, 33.57, 0.3, 115.35, 33.65, 0.6, 115.1, 33.62, 0.4, 115.07, 33.95, 0.4, 115.16, 34.31, 0.3,
            116.13, 33.96, 0.3, 116.15, 34.24, 0.35, 116.03, 34.44, 0.25, 117.35, 34.96, 0.3, 117.88, 35.02, 0.8,
            117.67, 34.63, 0.3, 117.56, 33.69, 0.35, 117.18, 32.93, 0.35, 116.67, 31.65, 0.45, 116.77, 31.89, 0.3,
            118.28, 31.48, 0.35, 121.47, 30.75, 0.8, 121.89, 33.86, 0.5, 116.0, 30.64, 0.3, 115.04, 30.31, 0.3,
            115.33, 31.02, 0.25, 114.93, 29.25, 0.3, 114.61, 28.78, 0.8, 114.17, 27.71, 0.3};

    /**
     * Outline rings hold 500 points; unused tail slots repeat the last point, so the ring still
     * closes back to the first point.
     */
    public static final float[] outlineXs = new float[500];
    public static final float[] outlineYs = new float[500];
    /**
     * Holds COAST pairs 13..56 (44 points) plus the 9 GRID pairs, padded up to 98.
     */
    public static final float[] innerXs = new float[98];
    public static final float[] innerYs = new float[98];
    /**
     * One entry per town; the NAMES, TOWNS and region arrays must keep the same order and count.
     */
    public static final RegionLabel[] markers = new RegionLabel[37];
    /**
     * Indexed [level][town][vertex]; each region is a 16-gon.
     */
    public static final float[][][] regionXs = new float[10][37][16];
    public static final float[][][] regionYs = new float[10][37][16];

    /**
     * Scaling by cos(lat) keeps east-west distances true. Perth (115.86, 31.95) gives x = -1.94 *
     * 10.5 * 0.848 + 36, about 18.7.
     */
    public static float projectX(double lon, double lat) {
        return (float) ((lon - 117.8) * 10.5 * Math.cos(Math.toRadians(lat)) + 36.0);
    }

    /**
     * Perth: (31.95 - 31.3) * 10.5 + 54.5, about 61.3.
     */
    public static float projectY(double lat) {
        return (float) ((lat - 31.3) * 10.5 + 54.5);
    }

    // Project the (lon, lat) pairs from..to-1 into xs/ys from index n; returns the next index.
    static int put(double[] pairs, int from, int to, float[] xs, float[] ys, int n) {
        for (int i = 2 * from; i < 2 * to; i += 2) {
            xs[n] = projectX(pairs[i], pairs[i + 1]);
            ys[n++] = projectY(pairs[i + 1]);
        }
        return n;
    }

    // Fill the rest of the ring with its last point.
    static void pad(float[] xs, float[] ys, int n) {
        for (; n < xs.length; n++) {
            xs[n] = xs[n - 1];
            ys[n] = ys[n - 1];
        }
    }

    /**
     * Even-odd ray test against the whole 500-point outline. Before the outline is filled, every
     * point is at the origin and nothing counts as land.
     */
    static boolean onLand(float x, float y) {
        boolean inside = false;
        for (int i = 0, j = 499; i < 500; j = i++) {
            // Padded duplicate points have equal y values, so they never pass this test, and the
            // division never sees a zero denominator.
            if ((outlineYs[i] > y) != (outlineYs[j] > y) && x < outlineXs[j]
                    + (outlineXs[i] - outlineXs[j]) * (y - outlineYs[j]) / (outlineYs[i] - outlineYs[j])) {
                inside = !inside;
            }
        }
        return inside;
    }

    static {
        // This runs first because onLand, used below, reads the finished outline.
        pad(outlineXs, outlineYs, put(COAST, 0, COAST.length / 2, outlineXs, outlineYs, 0));
        // The upper bound is exclusive, so pairs 13 to 56 are copied.
        int n = put(COAST, 13, 57, innerXs, innerYs, 0);
        pad(innerXs, innerYs, put(GRID, 0, GRID.length / 2, innerXs, innerYs, n));
        for (int r = 0; r < 37; r++) {
            RegionLabel label = markers[r] = new RegionLabel();
            label.name = NAMES[r];
            label.lon = TOWNS[3 * r];
            label.lat = TOWNS[3 * r + 1];
            // Every label starts 0.3 map units off its marker in x.
            label.offsetX = 0.3F;
            float cx = projectX(label.lon, label.lat);
            float cy = projectY(label.lat);
            for (int level = 0; level < 10; level++) {
                // Level 0 uses the full radius and level 9 a tenth of it; Perth at level 5 gets
                // 1.1.
                double radius = TOWNS[3 * r + 2] * (10 - level) / 10;
                for (int k = 0; k < 16; k++) {
                    // k * PI / 8 places the 16 vertices 22.5 degrees apart.
                    float x = (float) (cx + radius * Math.cos(k * Math.PI / 8));
                    float y = (float) (cy + radius * Math.sin(k * Math.PI / 8));
                    // pull points that fall in the sea back toward the town
                    while (!onLand(x, y)) {
                        x = cx + (x - cx) * 0.8F;
                        y = cy + (y - cy) * 0.8F;
                    }
                    regionXs[level][r][k] = x;
                    regionYs[level][r][k] = y;
                }
            }
        }
        markers[15].offsetY = -0.6F; // Dunsborough: above Busselton's label
    }
}
