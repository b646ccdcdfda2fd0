/*
 * Renders one app panel on an Android Canvas in the mode picked by
 * ModeTables.modeKinds[modeIndex]: a pannable, zoomable map with spread-out site icons and a
 * legend, an editable 12-point daily profile, stacked share bars, or time-series charts handed to
 * ChartRenderer. onDraw stores the canvas and sets the scale and offset fields that the
 * model-space helpers use as pixel = value × scale + offset. Handlers such as drag, zoomBy,
 * applyZoomStep and adjustRange change those fields, the time window or per-mode value ranges,
 * then call invalidate. syncOtherPanel copies the time window to the second panel, and zoomBy
 * reruns buildPoints because marker sizes depend on zoom.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.Locale;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.zenvora.reperth.R;

/**
 * The time-chart kinds pass this view to ChartRenderer, so its drawing helpers and public fields
 * are the context those calls receive; TableConstants supplies hourCounts, the table of span
 * lengths used for the slider bounds and zoomIndex.
 */
public final class ChartView extends View implements TableConstants {
    /**
     * End of the visible time window in hours, paired with windowStart; drag and updateRange clamp
     * the pair to Simulation.startHour..Simulation.endHour.
     */
    public double windowEnd;
    /**
     * Window width in hours, set to windowEnd minus windowStart whenever updateRange runs with a
     * nonzero mode; the constructor seeds it from hourCounts[6] so the slider has a value before
     * that.
     */
    public double timeSpan;
    /**
     * Hours between simulation samples; updateRange divides by it to turn hours into sample
     * indexes and tick counts, and applyZoomStep refuses spans under five of it.
     */
    public double timeStep;
    /**
     * Shortest span the slider offers; valueToProgress clamps to it.
     */
    public double minSpan;
    /**
     * Pixel width of the view, refreshed from getWidth at the top of each onDraw; handlers running
     * between draws use the last drawn value.
     */
    public float viewWidth;
    /**
     * Longest span the slider offers; valueToProgress clamps to it.
     */
    public double maxSpan;
    public float viewHeight;
    /**
     * Constant term of span = sliderOffset + sliderScale·v³ for slider position v; with the
     * constructor's values v = minSpan yields minSpan and v = maxSpan yields maxSpan.
     */
    public double sliderOffset;
    /**
     * Pixel width of the last string passed to measureText.
     */
    public float textWidth;
    /**
     * Cubic coefficient of that mapping, so equal slider moves change the span less near minSpan
     * than near maxSpan.
     */
    public double sliderScale;
    /**
     * Pixel height of the last measured string minus the paint descent; the text helpers add
     * alignY times this to the anchor to get the baseline.
     */
    public float textHeight;
    public float yPerValue;
    /**
     * Sample index of firstBinStart counted from Simulation.startHour, set by updateRange.
     */
    public int firstSampleIndex;
    /**
     * Samples from firstBinStart to lastBinEnd inclusive, trimmed by updateRange so the last index
     * stays below Simulation.stepCount.
     */
    public int sampleCount;
    /**
     * Number of whole bins between firstBinStart and lastBinEnd.
     */
    public int binCount;
    /**
     * Bin size in hours: timeStep below zoom level 13, 24 hours for levels 13 to 16, 168 hours
     * from level 17.
     */
    public double binWidth;
    public double halfBinWidth;
    /**
     * Bin-aligned start of the sampled range, which can lie one bin before windowStart.
     */
    public double firstBinStart;
    /**
     * Bin-aligned end of the sampled range, which can lie one bin past windowEnd.
     */
    public double lastBinEnd;
    /**
     * 1 or 1000, set by the profile chart together with the unit label it picks at the 500
     * threshold.
     */
    public float unitScale;
    public float tempX;
    public float tempY;
    /**
     * Previous touch position in pixels; drag measures its deltas from here and then stores the
     * new point, and performClick starts its synthetic drag from it.
     */
    public float lastTouchX;
    public float lastTouchY;
    /**
     * Count of filled entries in the marker arrays, rebuilt from zero by buildPoints.
     */
    public int markerCount;
    public ConstraintLayout.LayoutParams layoutParams;
    public IdLayoutPanel progressSlider;
    public IdLayoutButton leftButton;
    public IdLayoutButton rightButton;
    public IdLayoutButton linkButton;
    public IdLayoutButton applyButton;
    public IdLayoutButton zoomOutButton;
    public IdLayoutButton zoomInButton;
    public IdLayoutButton resetViewButton;
    public double dataMin;
    /**
     * Value that contentExtent reads after running a renderer with flag 0 and scales into a range
     * top.
     */
    public double dataMax;
    /**
     * Index of the first hourCounts entry at least as long as timeSpan, or 24 if none is; it
     * selects the bin width.
     */
    public int zoomIndex;
    /**
     * Number of timeStep ticks in the window plus one, from updateRange.
     */
    public int tickCount;
    /**
     * Canvas handed to the latest onDraw; every drawing helper draws on it, so onDraw must have
     * stored it before they are called.
     */
    public Canvas canvas;
    /**
     * Start of the visible time window; with windowEnd it is what syncOtherPanel copies to the
     * linked panel.
     */
    public double windowStart;
    /**
     * Per-mode bottom of the visible value range, indexed by mode index and floored at 0 by drag,
     * adjustRange and resetScroll.
     */
    public final float[] baseMinValues;
    /**
     * Per-mode top of the visible value range, kept at or below rangeLimit by the same methods.
     */
    public final float[] rangeMax;
    /**
     * Per-mode cap for rangeMax; resetScroll also falls back to it when the content extent is not
     * positive.
     */
    public final float[] rangeLimit;
    public final int viewId;
    /**
     * Caption tables taken by reference from KeypadController; onDraw reads labels at fixed
     * positions.
     */
    public final String[] labels;
    public final String[] longLabels;
    public final String[] monthNames;
    public final String[] shortLabels;
    public final String[] spanCaptions;
    /**
     * Number of map regions and region labels drawn per shading level.
     */
    public final int regionCount;
    public final Simulation simulation;
    /**
     * Which of the two panels this is; saveState and the other-panel lookup use it.
     */
    public final int panelIndex;
    /**
     * Index of the other panel, 1 - panelIndex, which presumes panels numbered 0 and 1.
     */
    public final int otherPanelIndex;
    /**
     * Color table indices for the outer and inner map outline fills.
     */
    public final int outlineColor;
    public final int innerOutlineColor;
    /**
     * X position in percent of the view passed to ChartRenderer.drawAxis; onDraw moves it together
     * with marginLeft in wide single-pane layouts.
     */
    public float axisLabelX;
    public float labelTextSize;
    /**
     * Model-to-pixel transform of the helpers: pixel x = x·scaleX + offsetX and pixel y = y·scaleY
     * + offsetY, with y growing downward.
     */
    public float offsetX;
    public float offsetY;
    public float scaleX;
    public float scaleY;
    /**
     * Left and right plot edges in percent of view width; onDraw recomputes both in chart modes.
     */
    public float marginLeft;
    public float marginRight;
    /**
     * Bottom axis of the plot in percent of view height, larger than topLine because y grows
     * downward.
     */
    public final float baseline;
    /**
     * Top plot line in percent of view height, recomputed in chart modes from the reserved button
     * strip.
     */
    public float topLine;
    public boolean dragging;
    public long lastTouchTime;
    /**
     * Index into the ModeTables arrays for the mode shown; its kind selects the onDraw branch and
     * its category selects drag behavior and controls.
     */
    public int modeIndex;
    /**
     * Map zoom factor, held between 1 and 7 by zoomBy.
     */
    public float zoom;
    /**
     * Map point in model units that stays at the view center; onDraw derives the map offsets from
     * it and clampOffset rewrites it after panning.
     */
    public float centerX;
    public float centerY;
    /**
     * Parallel marker arrays of capacity 155: position, size in model units, icon type, and
     * registry index (-1 for a gas unit, -2 for the factory), filled by buildPoints.
     */
    public final float[] markerXs;
    public final float[] markerYs;
    public final float[] markerSizes;
    public final int[] markerTypes;
    public final int[] markerItems;
    public final float strokeWidth;
    /**
     * One Paint reused by all helpers; each sets its own color and style, while text size and
     * stroke width carry over between calls.
     */
    public final Paint paint;

    /**
     * Runs before layout, so viewWidth and viewHeight are still 0; it copies shared tables, sets
     * default chart margins and the map view, and prepares the slider mapping.
     */
    public ChartView(Context context, KeypadController settings, int panelIndex, int page) {
        super(context);
        // Per-mode value ranges are indexed by mode index, so they get one slot per mode.
        int pageCount = ModeTables.modeKindCount;
        baseMinValues = new float[pageCount];
        rangeMax = new float[pageCount];
        rangeLimit = new float[pageCount];
        viewId = View.generateViewId();
        setId(viewId);
        labels = KeypadController.hints;
        longLabels = KeypadController.longLabels;
        monthNames = KeypadController.monthNames;
        shortLabels = KeypadController.shortLabels;
        spanCaptions = KeypadController.axisCaptions;
        regionCount = KeypadController.markerCount;
        simulation = KeypadController.simulation;
        this.panelIndex = panelIndex;
        otherPanelIndex = 1 - panelIndex;
        outlineColor = 74;
        innerOutlineColor = 75;
        axisLabelX = 5.0F;
        labelTextSize = 4.0F;
        offsetX = 0.0F;
        offsetY = 0.0F;
        scaleX = 1.0F;
        scaleY = 1.0F;
        // Default plot area in percent: x from 12 to 88, y from 17 down to 85.
        marginLeft = 12.0F;
        marginRight = 88.0F;
        baseline = 85.0F;
        topLine = 17.0F;
        dragging = false;
        lastTouchTime = 0L;
        this.modeIndex = page;
        zoom = 1.0F;
        // Initial map center in the model units that onDraw scales by one percent of the view size
        // times zoom.
        centerX = 36.051F;
        centerY = 54.486F;
        // Slider range and span as ChartUpdateTask sets them, so the slider is valid before the first run.
        minSpan = TableConstants.hourCounts[4];
        maxSpan = TableConstants.hourCounts[22];
        // Worked example with minSpan 1 and maxSpan 2: sliderScale = 1/7 ≈ 0.143 and sliderOffset
        // ≈ 0.857, so slider 1.5 gives 0.857 + 0.143·3.375 ≈ 1.34, below the linear midpoint.
        sliderScale = (maxSpan - minSpan) / (maxSpan * maxSpan * maxSpan - minSpan * minSpan * minSpan);
        sliderOffset = minSpan - sliderScale * minSpan * minSpan * minSpan;
        timeSpan = TableConstants.hourCounts[6];
        // buildPoints fills these from index 0 and counts in markerCount.
        markerXs = new float[155];
        markerYs = new float[155];
        markerSizes = new float[155];
        markerTypes = new int[155];
        markerItems = new int[155];
        strokeWidth = 2.0F;
        paint = new Paint();
        paint.setAntiAlias(true);
        // onDraw reads markers only in map mode, so they are built here only when starting there;
        // zoomBy rebuilds them later.
        if (ModeTables.modeKinds[this.modeIndex] == 0) {
            buildPoints();
        }
    }

    /**
     * Returns the index of the largest of the 12 profile weights; ties keep the earlier slot and
     * if no weight exceeds 0 the result is 0. Example: weights 1, 3, 3, 2, … give 1.
     */
    public static int findMaxIndex() {
        double max = 0.0;
        int index = 0;
        for (int i = 0; i < 12; i++) {
            double share = KeypadController.weights[i];
            if (share > max) {
                index = i;
                max = share;
            }
        }
        return index;
    }

    /**
     * Fills the marker arrays group by group, giving each marker a projected position, a size, a
     * type, a registry index and a local priority, then nudges overlapping markers apart. Most
     * sizes are divided by zoom or its square root, so icons grow on screen more slowly than the
     * map. The priority array lives only for this call; in a collision the marker with the lower
     * value moves.
     */
    public final void buildPoints() {
        int[] priorities = new int[155];
        PortInfo[] sites = ShipRegistry.registry;
        int[] typeCounts = ShipRegistry.portCounts;
        int[][] typeIndices = ShipRegistry.portsByKind;
        int siteCount = typeCounts[4];
        // At zoom 4 the sizes divided by this are halved in model units, so on screen they grow by
        // 2 rather than 4.
        double zoomRoot = Math.sqrt(zoom);
        markerCount = 0;
        for (int n = 0; n < siteCount; n++) {
            int index = typeIndices[4][n];
            PortInfo site = sites[index];
            double amount = site.amount;
            // Only kind-4 sites with a positive amount get a marker; the loop appends, so the
            // marker index differs from n.
            if (!(amount <= 0.0)) {
                markerXs[markerCount] = GeoProjection.projectX(site.lon, site.lat);
                markerYs[markerCount] = GeoProjection.projectY(sites[index].lat);
                double size = Math.sqrt(Math.sqrt(amount)) * 1.8;
                double zoomCubed = zoom * zoom * zoom;
                // Example: amount 16 gives size 2·1.8 = 3.6; at zoom 1 the factor 1 - 0.75/2 =
                // 0.625 gives 2.25, at zoom 2 the factor 1 - 0.75/9 ≈ 0.917 gives 3.3/2 = 1.65.
                markerSizes[markerCount] = (float) ((1.0 - 0.75 / (zoomCubed + 1.0)) * size / zoom);
                markerTypes[markerCount] = 4;
                markerItems[markerCount] = index;
                priorities[markerCount] = 4;
                markerCount++;
            }
        }
        // Kind-2 and kind-3 sites get markers whatever their amount, sized
        // sqrt(amount)·0.25/sqrt(zoom): amount 100 at zoom 4 gives 1.25.
        for (int n = 0; n < typeCounts[2]; n++) {
            int index = typeIndices[2][n];
            PortInfo site = sites[index];
            markerXs[markerCount] = GeoProjection.projectX(site.lon, site.lat);
            markerYs[markerCount] = GeoProjection.projectY(sites[index].lat);
            markerSizes[markerCount] = (float) (Math.sqrt(sites[index].amount) * 0.25 / zoomRoot);
            markerTypes[markerCount] = 2;
            markerItems[markerCount] = index;
            priorities[markerCount] = 4;
            markerCount++;
        }
        for (int n = 0; n < typeCounts[3]; n++) {
            int index = typeIndices[3][n];
            PortInfo site = sites[index];
            markerXs[markerCount] = GeoProjection.projectX(site.lon, site.lat);
            markerYs[markerCount] = GeoProjection.projectY(sites[index].lat);
            markerSizes[markerCount] = (float) (Math.sqrt(sites[index].amount) * 0.25 / zoomRoot);
            markerTypes[markerCount] = 3;
            markerItems[markerCount] = index;
            priorities[markerCount] = 4;
            markerCount++;
        }
        // Gas units appear only with positive capacity; selectWithinBudget marks in selected the
        // units that fit it, and only marked units with a nonnegative longitude get a marker.
        if (Simulation.gasCapacity > 0.0) {
            double[][] turbineSites = Simulation.gasUnits;
            int[] selected = new int[turbineSites.length];
            Simulation.selectWithinBudget(turbineSites, selected, Simulation.gasCapacity);
            for (int n = 0; n < turbineSites.length; n++) {
                if (selected[n] != 0) {
                    double[] siteData = turbineSites[n];
                    double lon = siteData[0];
                    if (!(lon < 0.0)) {
                        double lat = siteData[1];
                        markerXs[markerCount] = GeoProjection.projectX(lon, lat);
                        markerYs[markerCount] = GeoProjection.projectY(lat);
                        // Size grows with the fourth root of capacity over 584: 584 gives 3.7 and
                        // 9344 gives 7.4, before dividing by the square root of zoom.
                        markerSizes[markerCount] = (float) (Math.sqrt(Math.sqrt(turbineSites[n][2] / 584.0)) * 3.7 / zoomRoot);
                        markerTypes[markerCount] = 13;
                        markerItems[markerCount] = -1;
                        priorities[markerCount] = 4;
                        markerCount++;
                    }
                }
            }
        }
        if (Simulation.factoryTotal > 0.0) {
            // One factory marker at a fixed coordinate with item -2, which no link target matches;
            // a total of 8 times the reference gives cbrt 2·5.75 = 11.5, divided by zoom.
            markerXs[markerCount] = GeoProjection.projectX(116.17, 33.3);
            markerYs[markerCount] = GeoProjection.projectY(33.3);
            double size = Math.cbrt(Simulation.factoryTotal / Simulation.factoryReference) * 5.75;
            markerSizes[markerCount] = (float) (size / zoom);
            markerTypes[markerCount] = 12;
            markerItems[markerCount] = -2;
            priorities[markerCount] = 4;
            markerCount++;
        }
        // Each row is longitude, latitude and a relative size for the larger cluster icons.
        double[][] mainSites = {{121.4, 30.7, 0.08}, {117.8814, 34.9, 0.08}, {114.7, 28.7667, 0.08}, {115.7, 33.4, 0.08},
                {115.75, 32.6, 0.08}, {115.4, 33.7, 0.08}, {115.65, 31.4, 0.08}, {115.85, 32.2, 0.12},
                {115.82, 31.63, 0.12}, {116.17, 33.3, 0.2}};
        // Smaller cluster icons; here the third column is the collision priority, not a size.
        double[][] minorSites = {{116.66, 31.6, 2.0}, {115.0736, 33.9537, 2.0}, {115.108, 33.6155, 1.0}, {117.18, 32.9, 2.0},
                {116.14, 34.2, 2.0}, {115.8711, 32.63, 2.0}, {117.56, 33.6, 2.0}, {114.9346, 29.2513, 2.0},
                {115.9, 33.0833, 2.0}, {118.28, 31.4, 2.0}, {117.3562, 34.9619, 2.0}, {116.76, 31.9, 2.0},
                {115.82, 33.5, 2.0}, {115.922, 32.845, 2.0}, {115.5661, 33.5569, 2.0}, {117.666, 34.6308, 2.0},
                {121.68, 31.186, 2.0}, {116.0037, 30.64, 2.0}, {115.103, 33.851, 2.0}, {116.13, 33.9, 2.0},
                {115.036, 30.308, 2.0}, {117.34, 33.3, 2.0}, {114.17, 27.7, 2.0}, {115.7, 33.15, 2.0},
                {117.15, 33.84, 2.0}, {116.4711, 32.802, 2.0}, {115.167, 34.3167, 2.0}};
        // The cluster group uses the first site listed for kind 8 and draws all ten main icons,
        // scaled by the cube root of its amount over the default.
        int clusterIndex = typeIndices[8][0];
        double clusterAmount = sites[clusterIndex].amount;
        if (clusterAmount > 0.0) {
            double fill = clusterAmount / ShipRegistry.portDefaults[8];
            // Example: fill 0.125 gives cbrt 0.5, so scale 10 at zoom 1 and 5 at zoom 4; main
            // icons are then 0.08 to 0.2 of that.
            double scale = Math.cbrt(fill) * 20.0 / zoomRoot;
            for (int n = 0; n < 10; n++) {
                markerXs[markerCount] = GeoProjection.projectX(mainSites[n][0], mainSites[n][1]);
                markerYs[markerCount] = GeoProjection.projectY(mainSites[n][1]);
                markerSizes[markerCount] = (float) (mainSites[n][2] * scale);
                markerTypes[markerCount] = 8;
                markerItems[markerCount] = clusterIndex;
                // Priority 2 lets the earlier priority-4 markers push these aside.
                priorities[markerCount] = 2;
                markerCount++;
            }
            // Minor icons are added only from zoom 3 and with fill above one half.
            if (zoom >= 3.0 && fill > 0.5) {
                for (int n = 0; n < 27; n++) {
                    markerXs[markerCount] = GeoProjection.projectX(minorSites[n][0], minorSites[n][1]);
                    markerYs[markerCount] = GeoProjection.projectY(minorSites[n][1]);
                    markerSizes[markerCount] = (float) (0.05 * scale);
                    markerTypes[markerCount] = 8;
                    markerItems[markerCount] = clusterIndex;
                    // A priority of 1 also fixes the push direction in the spreading pass below.
                    priorities[markerCount] = (int) minorSites[n][2];
                    markerCount++;
                }
            }
        }
        // The tower group reads its first kind-9 site only when that kind has at least one site.
        if (typeCounts[9] > 0) {
            int towerIndex = typeIndices[9][0];
            double towerAmount = sites[towerIndex].amount;
            if (towerAmount > 0.0) {
                markerXs[markerCount] = GeoProjection.projectX(116.17, 33.3);
                markerYs[markerCount] = GeoProjection.projectY(33.3);
                double size = towerAmount / ShipRegistry.portDefaults[9] + 5.0;
                // Example: amount equal to the default gives size 6; zoom 1 gives 1.05·6 = 6.3,
                // zoom 5 gives 1.25·6/5 = 1.5.
                markerSizes[markerCount] = (float) ((zoom * 0.05 + 1.0) * size / zoom);
                markerTypes[markerCount] = 9;
                markerItems[markerCount] = towerIndex;
                priorities[markerCount] = 2;
                markerCount++;
            }
        }
        int damIndex = typeIndices[10][0];
        double damAmount = sites[damIndex].amount;
        // Same size rule as the tower with priority 3, so it yields to priority-4 markers and
        // pushes priority-2 ones.
        if (damAmount > 0.0) {
            markerXs[markerCount] = GeoProjection.projectX(116.0, 31.9);
            markerYs[markerCount] = GeoProjection.projectY(31.9);
            double size = damAmount / ShipRegistry.portDefaults[10] + 5.0;
            markerSizes[markerCount] = (float) ((zoom * 0.05 + 1.0) * size / zoom);
            markerTypes[markerCount] = 10;
            markerItems[markerCount] = damIndex;
            priorities[markerCount] = 3;
            markerCount++;
        }
        // Rows are longitude, latitude, relative size and collision priority; the row with
        // priority -1 is pushed diagonally right and up.
        double[][] outlets = {{116.1, 32.1, 0.5, 0.0}, {115.9, 31.5, 0.5, 0.0}, {115.7, 33.4, 0.3, 0.0},
                {115.75, 32.6, 0.3, 0.0}, {117.62, 34.85, 0.3, -1.0}, {115.4, 33.7, 0.3, 0.0}, {115.65, 31.4, 0.3, 0.0},
                {114.7, 28.8, 0.3, 0.0}, {121.4, 30.7, 0.3, 0.0}};
        int outletIndex = typeIndices[11][0];
        double outletAmount = sites[outletIndex].amount;
        if (outletAmount > 0.0) {
            double fill = outletAmount / ShipRegistry.portDefaults[11];
            double scale = Math.cbrt(fill) / zoomRoot;
            // Outlets are added in row order in proportion to fill: fill 0.5 gives round(4.5) = 5
            // outlets, fill 1 gives all nine.
            int shown = (int) Math.round(9.0 * fill);
            for (int n = 0; n < shown; n++) {
                markerXs[markerCount] = GeoProjection.projectX(outlets[n][0], outlets[n][1]);
                markerYs[markerCount] = GeoProjection.projectY(outlets[n][1]);
                markerSizes[markerCount] = (float) (5.75 * scale * outlets[n][2]);
                markerTypes[markerCount] = 11;
                markerItems[markerCount] = outletIndex;
                priorities[markerCount] = (int) outlets[n][3];
                markerCount++;
            }
        }
        // Positions before spreading, used only to break ties between equal priorities, so tie
        // decisions do not change as markers drift.
        double[] originalXs = new double[155];
        double[] originalYs = new double[155];
        for (int n = 0; n < markerCount; n++) {
            originalXs[n] = markerXs[n];
            originalYs[n] = markerYs[n];
        }
        // Push overlapping markers apart; the one with the lower priority moves. At most 51 passes.
        int pass = 0;
        boolean moved;
        do {
            moved = false;
            int next;
            // Each marker is compared with every later one to find its closest overlapping
            // partner; only that pair is resolved for that marker in a pass.
            for (int first = 0; first < markerCount - 1; first = next) {
                double nearestDistance = 1E50;
                int other = first + 1;
                next = other;
                double nearestLimit = 0.0;
                double nearestDx = 0.0;
                double nearestDy = 0.0;
                int nearest = -1;
                for (; other < markerCount; other++) {
                    // Two markers collide when closer than 1.1 times the sum of their sizes; the
                    // box checks on |dx| then |dy| reject far pairs before any square root.
                    double limit = (markerSizes[other] + markerSizes[first]) * 1.1;
                    double limitSquared = limit * limit;
                    double dx = markerXs[other] - markerXs[first];
                    double distance;
                    if (dx >= 0.0) {
                        distance = dx;
                    } else {
                        distance = -dx;
                    }
                    double closeLimit = limit * 0.99;
                    if (!(distance > closeLimit)) {
                        double dy = markerYs[other] - markerYs[first];
                        double absDy;
                        if (dy >= 0.0) {
                            absDy = dy;
                        } else {
                            absDy = -dy;
                        }
                        if (!(absDy > closeLimit)) {
                            double distanceSquared = dy * dy + dx * dx;
                            int firstType = markerTypes[first];
                            measure: {
                                // Two round icons (types 4 and 13) use Euclidean distance against
                                // 65% of the limit; the squared test uses 0.65² = 0.4225.
                                if (firstType == 4 || firstType == 13) {
                                    int otherType = markerTypes[other];
                                    if (otherType == 4 || otherType == 13) {
                                        limit *= 0.65;
                                        if (distanceSquared >= limitSquared * 0.4225 * 0.99) {
                                            continue;
                                        }
                                        distance = Math.sqrt(distanceSquared);
                                        break measure;
                                    }
                                }
                                int otherType;
                                // Two non-round icons use the larger of |dx| and |dy|, a square
                                // collision zone at the full limit.
                                if (firstType != 4 && firstType != 13 && (otherType = markerTypes[other]) != 4 && otherType != 13) {
                                    if (!(distance >= absDy)) {
                                        distance = absDy;
                                    }
                                } else {
                                    // A round icon meeting a non-round one uses Euclidean distance
                                    // against 80% of the limit, 0.8² = 0.64.
                                    limit *= 0.8;
                                    if (distanceSquared >= limitSquared * 0.64 * 0.99) {
                                        continue;
                                    }
                                    distance = Math.sqrt(distanceSquared);
                                }
                            }
                            // The closest colliding partner wins; its adjusted limit is kept so
                            // the overlap matches the rule that detected it.
                            if (!(distance > 0.99 * limit) && distance < nearestDistance) {
                                nearestDistance = distance;
                                nearest = other;
                                nearestLimit = limit;
                                nearestDy = dy;
                                nearestDx = dx;
                            }
                        }
                    }
                }
                if (nearest >= 0) {
                    // Overlap is how far the pair must separate to just touch under that rule.
                    double overlap = nearestLimit - nearestDistance;
                    // The lower-priority marker moves; on equal priority the first moves only if
                    // its original x minus y exceeds the partner's. Example: priorities 4 and 2
                    // move the priority-2 marker in either order.
                    int firstPriority = priorities[first];
                    int nearestPriority = priorities[nearest];
                    if (firstPriority <= nearestPriority && (nearestPriority > firstPriority
                            || !(originalXs[nearest] - originalYs[nearest] >= originalXs[first] - originalYs[first]))) {
                        nearest = first;
                    }
                    // Rotates the offset 45 degrees into (alongX, alongY), negated when the first
                    // marker moves, so it points from the fixed marker toward the moving one.
                    double alongX = (nearestDx + nearestDy) * 0.7071;
                    double alongY = (nearestDx - nearestDy) * 0.7071;
                    if (nearest == first) {
                        alongX = -alongX;
                        alongY = -alongY;
                    }
                    double absAlongX;
                    if (alongX >= 0.0) {
                        absAlongX = alongX;
                    } else {
                        absAlongX = -alongX;
                    }
                    // With alongY at least |alongX|, the vector rotated back has x ≥ 0 and y ≤ 0,
                    // so the default push is to the right and up on screen.
                    if (alongY < absAlongX) {
                        alongY = absAlongX;
                    }
                    // Low priorities use set directions instead: 1 pushes diagonally right and
                    // down, 0 right and down at a shallower angle, -1 diagonally right and up.
                    int priority = priorities[nearest];
                    if (priority == 1) {
                        if (alongX < 0.0) {
                            alongX = -alongX;
                        }
                        alongY = 0.0;
                    } else if (priority == 0) {
                        if (alongX < 0.0) {
                            alongX = -alongX;
                        }
                        alongY = alongX * 0.25;
                    } else if (priority == -1) {
                        if (alongX < 0.0) {
                            alongX = -alongX;
                        }
                        alongY = alongX;
                        alongX = 0.0;
                    }
                    double lengthSquared = alongY * alongY + alongX * alongX;
                    // A near-zero direction, as for markers at one spot, moves by the overlap
                    // diagonally right and up: overlap 2 adds 1.414 to x and subtracts 1.414 from
                    // y.
                    if (lengthSquared < 0.01) {
                        double step = overlap * 0.7071;
                        markerXs[nearest] = (float) (markerXs[nearest] + step);
                        markerYs[nearest] = (float) (markerYs[nearest] - step);
                    } else {
                        // Scales the direction to length overlap and rotates back, so the marker
                        // moves by exactly the overlap.
                        double step = Math.sqrt(overlap * overlap / lengthSquared) * 0.7071;
                        markerXs[nearest] = (float) ((alongX + alongY) * step + markerXs[nearest]);
                        markerYs[nearest] = (float) ((alongX - alongY) * step + markerYs[nearest]);
                    }
                    // Any move requests another pass.
                    moved = true;
                }
            }
            pass++;
        } while (pass <= 50 && moved);
    }

    /**
     * Fills the whole view in pixels with a palette color, ignoring the model transform.
     */
    public final void drawBackground(int color) {
        paint.setColor(KeypadController.colors[color]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0.0F, 0.0F, viewWidth, viewHeight, paint);
    }

    /**
     * Keeps circles round on screen when the scales differ, with the radius in units of the
     * smaller scale. Example: scaleX 10, scaleY 20 give model radii r and r/2, both 10·r pixels.
     */
    public final void fillCircle(float x, float y, float radius, int color) {
        float xFactor = 1.0F;
        float yFactor;
        if (scaleX <= scaleY) {
            yFactor = scaleX / scaleY;
        } else {
            xFactor = scaleY / scaleX;
            yFactor = 1.0F;
        }
        fillEllipse(x, y, xFactor * radius, yFactor * radius, color);
    }

    public final void fillEllipse(float x, float y, float radiusX, float radiusY, int color) {
        // Each pixel bound is tested as soon as it is known, so an oval wholly outside the view
        // returns without drawing.
        float top = (y - radiusY) * scaleY + offsetY;
        if (top >= viewHeight) {
            return;
        }
        float bottom = (y + radiusY) * scaleY + offsetY;
        if (bottom < 0.0F) {
            return;
        }
        float left = (x - radiusX) * scaleX + offsetX;
        if (left >= viewWidth) {
            return;
        }
        float right = (x + radiusX) * scaleX + offsetX;
        if (right < 0.0F) {
            return;
        }
        RectF bounds = new RectF(left, top, right, bottom);
        paint.setColor(KeypadController.colors[color]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(bounds, 0.0F, 360.0F, true, paint);
    }

    // Clips the polygon against the four view edges in turn, then fills it.
    public final void fillPolygon(float[] xs, float[] ys, int count, int color) {
        // Fewer than three vertices enclose no area; the same check follows every clipping stage.
        if (count < 3) {
            return;
        }
        // Two buffers of twice the vertex count alternate between stages: row 0 feeds the left
        // clip into row 1, which feeds the right clip back into row 0, and so on.
        int capacity = count * 2;
        float[][] px = new float[2][capacity];
        float[][] py = new float[2][capacity];
        for (int n = 0; n < count; n++) {
            px[0][n] = scaleX * xs[n] + offsetX;
            py[0][n] = scaleY * ys[n] + offsetY;
        }
        // Starting with the last vertex as previous clips the closing edge too.
        int last = count - 1;
        float prevX = px[0][last];
        float prevY = py[0][last];
        boolean outside = prevX < 0.0F;
        int leftCount = 0;
        for (int n = 0; n < count; n++) {
            float curX = px[0][n];
            float curY = py[0][n];
            if (curX < 0.0F) {
                if (!outside) {
                    // Leaving across x = 0: t is the fraction from prev toward cur where x reaches
                    // 0; prev 10 and cur -30 give t 0.25, so y is taken a quarter of the way
                    // along.
                    float t = prevX / (prevX - curX);
                    px[1][leftCount] = 0.0F;
                    py[1][leftCount] = t * curY + (1.0F - t) * prevY;
                    leftCount++;
                    outside = true;
                }
            } else {
                if (outside) {
                    // Re-entering, the crossing point goes before the inside vertex; prev -20 and
                    // cur 20 give t 0.5.
                    float t = -prevX / (curX - prevX);
                    px[1][leftCount] = 0.0F;
                    py[1][leftCount] = t * curY + (1.0F - t) * prevY;
                    leftCount++;
                    outside = false;
                }
                px[1][leftCount] = curX;
                py[1][leftCount] = curY;
                leftCount++;
            }
            prevX = curX;
            prevY = curY;
        }
        if (leftCount < 3) {
            return;
        }
        // The right, top and bottom stages repeat the rule against x = viewWidth, y = 0 and y =
        // viewHeight.
        float right = viewWidth;
        prevX = px[1][leftCount - 1];
        prevY = py[1][leftCount - 1];
        outside = prevX > right;
        int rightCount = 0;
        for (int n = 0; n < leftCount; n++) {
            float curX = px[1][n];
            float curY = py[1][n];
            if (curX > right) {
                if (!outside) {
                    float t = (right - prevX) / (curX - prevX);
                    px[0][rightCount] = right;
                    py[0][rightCount] = t * curY + (1.0F - t) * prevY;
                    rightCount++;
                    outside = true;
                }
            } else {
                if (outside) {
                    float t = (prevX - right) / (prevX - curX);
                    px[0][rightCount] = right;
                    py[0][rightCount] = t * curY + (1.0F - t) * prevY;
                    rightCount++;
                    outside = false;
                }
                px[0][rightCount] = curX;
                py[0][rightCount] = curY;
                rightCount++;
            }
            prevX = curX;
            prevY = curY;
        }
        if (rightCount < 3) {
            return;
        }
        prevX = px[0][rightCount - 1];
        prevY = py[0][rightCount - 1];
        outside = prevY < 0.0F;
        int topCount = 0;
        for (int n = 0; n < rightCount; n++) {
            float curX = px[0][n];
            float curY = py[0][n];
            if (curY < 0.0F) {
                if (!outside) {
                    float t = prevY / (prevY - curY);
                    px[1][topCount] = t * curX + (1.0F - t) * prevX;
                    py[1][topCount] = 0.0F;
                    topCount++;
                    outside = true;
                }
            } else {
                if (outside) {
                    float t = -prevY / (curY - prevY);
                    px[1][topCount] = t * curX + (1.0F - t) * prevX;
                    py[1][topCount] = 0.0F;
                    topCount++;
                    outside = false;
                }
                px[1][topCount] = curX;
                py[1][topCount] = curY;
                topCount++;
            }
            prevX = curX;
            prevY = curY;
        }
        if (topCount < 3) {
            return;
        }
        float bottom = viewHeight;
        prevX = px[1][topCount - 1];
        prevY = py[1][topCount - 1];
        outside = prevY > bottom;
        int bottomCount = 0;
        for (int n = 0; n < topCount; n++) {
            float curX = px[1][n];
            float curY = py[1][n];
            if (curY > bottom) {
                if (!outside) {
                    float t = (bottom - prevY) / (curY - prevY);
                    px[0][bottomCount] = t * curX + (1.0F - t) * prevX;
                    py[0][bottomCount] = bottom;
                    bottomCount++;
                    outside = true;
                }
            } else {
                if (outside) {
                    float t = (prevY - bottom) / (prevY - curY);
                    px[0][bottomCount] = t * curX + (1.0F - t) * prevX;
                    py[0][bottomCount] = bottom;
                    bottomCount++;
                    outside = false;
                }
                px[0][bottomCount] = curX;
                py[0][bottomCount] = curY;
                bottomCount++;
            }
            prevX = curX;
            prevY = curY;
        }
        if (bottomCount < 3) {
            return;
        }
        paint.setColor(KeypadController.colors[color]);
        paint.setStyle(Paint.Style.FILL);
        // The clipped outline is already in pixels, so it is drawn without the transform.
        Path path = new Path();
        path.moveTo(px[0][0], py[0][0]);
        for (int n = 1; n < bottomCount; n++) {
            path.lineTo(px[0][n], py[0][n]);
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Rectangle from model point (x, y) spanning width and height in model units, with no
     * off-screen check.
     */
    public final void fillRect(float x, float y, float width, float height, int color) {
        float left = x * scaleX + offsetX;
        float top = y * scaleY + offsetY;
        paint.setColor(KeypadController.colors[color]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, scaleX * width + left, scaleY * height + top, paint);
    }

    /**
     * Builds a 28-point rounded rectangle spanning x..x+width and y-height..y, seven points per
     * corner, and fills it through fillPolygon.
     */
    public final void drawRoundedFrame(float x, float y, float width, float height, float radius, int color) {
        float[] xs = new float[28];
        float[] ys = new float[28];
        // Quarter-circle samples at 15-degree steps: curve[k] = 1 - cos(15k degrees), and
        // curveInverse is the list reversed.
        float[] curve = {0.0F, 0.0341F, 0.134F, 0.2929F, 0.5F, 0.7411F, 1.0F};
        float[] curveInverse = {1.0F, 0.7412F, 0.5F, 0.2929F, 0.134F, 0.0341F, 0.0F};
        int n = 0;
        for (int k = 0; k < 7; k++) {
            xs[n] = curve[k] * radius + x;
            ys[n] = y - curveInverse[k] * radius;
            n++;
        }
        float right = x + width;
        for (int k = 0; k < 7; k++) {
            xs[n] = right - curveInverse[k] * radius;
            ys[n] = y - curve[k] * radius;
            n++;
        }
        float lower = y - height;
        for (int k = 0; k < 7; k++) {
            xs[n] = right - curve[k] * radius;
            ys[n] = curveInverse[k] * radius + lower;
            n++;
        }
        float left = right - width;
        for (int k = 0; k < 7; k++) {
            xs[n] = curveInverse[k] * radius + left;
            ys[n] = curve[k] * radius + lower;
            n++;
        }
        fillPolygon(xs, ys, 28, color);
    }

    /**
     * Same culling as fillEllipse but outlines the oval, with whatever stroke width the paint last
     * had.
     */
    public final void strokeEllipse(float x, float y, float radiusX, float radiusY, int color) {
        float top = (y - radiusY) * scaleY + offsetY;
        if (top >= viewHeight) {
            return;
        }
        float bottom = (y + radiusY) * scaleY + offsetY;
        if (bottom < 0.0F) {
            return;
        }
        float left = (x - radiusX) * scaleX + offsetX;
        if (left >= viewWidth) {
            return;
        }
        float right = (x + radiusX) * scaleX + offsetX;
        if (right < 0.0F) {
            return;
        }
        RectF bounds = new RectF(left, top, right, bottom);
        paint.setColor(KeypadController.colors[color]);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(bounds, 0.0F, 360.0F, false, paint);
    }

    public final void drawLine(float x1, float y1, float x2, float y2, int color) {
        paint.setColor(KeypadController.colors[color]);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in pixels, so lines stay 2 px thick at any zoom.
        paint.setStrokeWidth(strokeWidth);
        canvas.drawLine(x1 * scaleX + offsetX, y1 * scaleY + offsetY, scaleX * x2 + offsetX, scaleY * y2 + offsetY, paint);
    }

    /**
     * Stores the pixel size of text in textWidth and textHeight; applySize 1 sets the text size
     * first, 0 measures with the current size, as the legend does after one setTextSize.
     */
    public final void measureText(String text, float size, int applySize) {
        Rect bounds = new Rect();
        if (applySize == 1) {
            paint.setTextSize(size);
        }
        paint.getTextBounds(text, 0, text.length(), bounds);
        textWidth = bounds.width();
        // Paint.descent is positive, so this removes the part below the baseline from the bounds
        // height.
        textHeight = bounds.height() - paint.descent();
    }

    /**
     * Draws text at a model point with a model-unit size, converted by the smaller scale and
     * rounded to whole pixels. alignX 0, 0.5 or 1 puts the point at the left, middle or right of
     * the text; alignY adds that fraction of textHeight to place the baseline.
     */
    public final void drawScaledText(String text, float x, float y, float size, float alignX, float alignY, int color) {
        float screenX = x * scaleX + offsetX;
        float screenY = y * scaleY + offsetY;
        measureText(text, Math.round((scaleY <= scaleX ? scaleY : scaleX) * size), 1);
        float left = screenX - alignX * textWidth;
        // Only text starting past the right edge is skipped; the canvas handles the other edges.
        if (left > viewWidth) {
            return;
        }
        float baseline = alignY * textHeight + screenY;
        paint.setColor(KeypadController.colors[color]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, left, baseline, paint);
    }

    /**
     * Like drawScaledText but position and size are already pixels, as the map legend needs.
     */
    public final void drawScreenText(String text, float x, float y, float size, float alignX, float alignY, int color) {
        measureText(text, size, 1);
        float left = x - alignX * textWidth;
        if (left > viewWidth) {
            return;
        }
        float baseline = alignY * textHeight + y;
        paint.setColor(KeypadController.colors[color]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, left, baseline, paint);
    }

    /**
     * Steps to the previous or next mode, wrapping at both ends, then saves panel state; other
     * direction values only save. Example with 10 modes: 0 back gives 9, 9 forward gives 0.
     */
    public final void shiftMode(int direction) {
        if (direction == -1) {
            int current = modeIndex;
            modeIndex = (current <= 0 ? ModeTables.modeKindCount : current) - 1;
        } else if (direction == 1 && ++modeIndex >= ModeTables.modeKindCount) {
            modeIndex = 0;
        }
        Simulation2.saveState(4, panelIndex);
    }

    /**
     * Limits panning so neither map edge passes the view center. At zoom z the map spans z·width
     * pixels, so offsetX stays in [(1 - z)·width - width/2, width/2]; width 1000 at zoom 2 allows
     * -1500..500.
     */
    public final void clampOffset() {
        float width = viewWidth;
        float halfWidth = width * 0.5F;
        float x = offsetX;
        if (x > halfWidth) {
            offsetX = halfWidth;
        } else {
            float minX = (1.0F - zoom) * width - halfWidth;
            if (x < minX) {
                offsetX = minX;
            }
        }
        float height = viewHeight;
        float halfHeight = height * 0.5F;
        float y = offsetY;
        if (y > halfHeight) {
            offsetY = halfHeight;
        } else {
            float minY = (1.0F - zoom) * height - halfHeight;
            if (y < minY) {
                offsetY = minY;
            }
        }
        // onDraw rebuilds the map offsets from centerX and centerY, so without this update the
        // next draw would undo the pan.
        centerX = (width * 0.5F - offsetX) / scaleX;
        centerY = (height * 0.5F - offsetY) / scaleY;
    }

    /**
     * Handles a move to pixel point (x, y) using the delta from the previous touch, with behavior
     * chosen by the current mode, then stores the point and redraws.
     */
    public final void drag(float x, float y) {
        double dx = x - lastTouchX;
        double dy = y - lastTouchY;
        int current = modeIndex;
        int kind = ModeTables.modeKinds[current];
        if (kind == 0) {
            // Map mode pans by the pixel delta, the horizontal part scaled by scaleX/scaleY, then
            // clamps.
            offsetX = (float) (dx * scaleX / scaleY + offsetX);
            offsetY = (float) (offsetY + dy);
            clampOffset();
        } else {
            float bottom = baseline;
            if (kind == 6) {
                // Picks the profile slot under the finger from its x in percent across the plot.
                // Example: margins 12 and 88 with a touch at 50% give (50 - 12)·12/76 = 6; slots
                // outside 0..11 become 0.
                int slot = (int) Math.round((x * 100.0 / viewWidth - marginLeft) * 12.0 / (marginRight - marginLeft));
                if (slot < 0 || slot >= 12) {
                    slot = 0;
                }
                double[] profile = KeypadController.weights;
                double peak = profile[findMaxIndex()];
                // span is the plot height in pixels times 100, which cancels the 100 below, so
                // dragging the full plot height moves a weight by the peak weight; upward drags
                // raise it and it stops at 0.
                double span = (bottom - topLine) * viewHeight;
                if ((profile[slot] -= dy * 100.0 * peak / span) < 0.0) {
                    profile[slot] = 0.0;
                }
                // Rescales the weights to sum to 12, a mean of 1, or resets them all to 1 when
                // they sum to 0. Example: eleven 1s and one 1.5 sum to 12.5, scaled by 0.96 to
                // 0.96 and 1.44.
                double total = 0.0;
                for (int n = 0; n < 12; n++) {
                    total += KeypadController.weights[n];
                }
                if (total > 0.0) {
                    double factor = 12.0 / total;
                    for (int n = 0; n < 12; n++) {
                        KeypadController.weights[n] *= factor;
                    }
                } else {
                    for (int n = 0; n < 12; n++) {
                        KeypadController.weights[n] = 1.0;
                    }
                }
                // The slider follows the hour of the new peak slot, clamped to 0..24.
                float hour = (float) Simulation.profileHours[findMaxIndex()];
                float value;
                if (hour < 0.0F) {
                    value = 0.0F;
                } else {
                    value = 24.0F;
                    if (!(hour > 24.0F)) {
                        value = hour;
                    }
                }
                progressSlider.setValue(value);
                // Switches the apply button image and the profile chart caption.
                KeypadController.profileEdited = true;
            } else if (ModeTables.modeCategories[current] == 1) {
                if (dx != 0.0) {
                    double span = timeSpan;
                    // Converts the pixel delta into hours by the share of plot width moved: span
                    // 168 over an 800 px plot with dx 100 moves 21 hours, and dragging right moves
                    // the window earlier.
                    double shift = dx * span / ((marginRight - marginLeft) * scaleX);
                    double start = windowStart -= shift;
                    windowEnd -= shift;
                    double minHour = Simulation.startHour;
                    // Clamping at either end keeps the span, sliding the window instead of
                    // shrinking it.
                    if (start < minHour) {
                        windowStart = minHour;
                        windowEnd = minHour + span;
                    }
                    double maxHour = Simulation.endHour;
                    if (windowEnd > maxHour) {
                        windowEnd = maxHour;
                        windowStart = maxHour - span;
                    }
                    // Mode 0 recomputes only the bins unless updateRange has to clamp.
                    updateRange(0);
                    if (KeypadController.axesLinked) {
                        syncOtherPanel();
                    }
                }
                if (dy != 0.0) {
                    // Converts pixels to values by the visible range over the plot's pixel height:
                    // 0..100 over 500 px with dy 50 shifts by 10 to 10..110 if the cap allows;
                    // dragging down shows higher values.
                    double top = topLine * scaleY + offsetY;
                    double axisBottom = scaleY * bottom + offsetY;
                    int index = modeIndex;
                    float visibleMax = rangeMax[index];
                    float visibleMin = baseMinValues[index];
                    float visible = visibleMax - visibleMin;
                    double shift = visible / (axisBottom - top) * dy;
                    // A downward shift past 0 pins the range to 0..width.
                    if (shift < 0.0) {
                        double newMin = visibleMin + shift;
                        if (newMin < 0.0) {
                            rangeMax[index] = visible;
                            baseMinValues[index] = 0.0F;
                        } else {
                            baseMinValues[index] = (float) newMin;
                            rangeMax[index] = (float) (rangeMax[index] + shift);
                        }
                    } else {
                        // An upward shift past rangeLimit pins the top to the limit and keeps the
                        // width, unless the bottom would drop below 0.
                        float limit = rangeLimit[index];
                        if (visibleMax + shift > limit) {
                            if ((baseMinValues[index] = limit - visibleMax + visibleMin) < 0.0F) {
                                baseMinValues[index] = 0.0F;
                            }
                            rangeMax[index] = rangeLimit[index];
                        } else {
                            baseMinValues[index] = (float) (visibleMin + shift);
                            rangeMax[index] = (float) (rangeMax[index] + shift);
                        }
                    }
                }
            }
        }
        lastTouchX = x;
        lastTouchY = y;
        // The new offsets, weights or ranges take effect in the next onDraw.
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Stored first because every drawing helper draws on this field.
        this.canvas = canvas;
        super.onDraw(canvas);
        viewWidth = getWidth();
        float height = getHeight();
        viewHeight = height;
        int kind = ModeTables.modeKinds[modeIndex];
        // Map mode scales 0–100 model units to the view times zoom and places centerX, centerY at
        // the view center.
        if (kind == 0) {
            float width = viewWidth;
            float zoomLevel = zoom;
            float sx = scaleX = width * 0.01F * zoomLevel;
            float sy = scaleY = zoomLevel * (0.01F * height);
            offsetX = width * 0.5F - centerX * sx;
            offsetY = height * 0.5F - centerY * sy;
        } else {
            // Chart modes reserve a strip of margin·3 + buttonSize pixels at the right and top:
            // width 1000 with 150 reserved puts marginRight at 85, and height 600 puts topLine at
            // 25.
            float reserved = KeypadController.margin * 3 + KeypadController.buttonSize;
            float width = viewWidth;
            marginRight = (width - reserved) * 100.0F / width;
            topLine = reserved * 100.0F / height;
            scaleX = width * 0.01F;
            scaleY = height * 0.01F;
            offsetX = 0.0F;
            offsetY = 0.0F;
            // Landscape single-pane layouts get a narrower left margin and axis label position.
            if (!KeypadController.portrait && !KeypadController.dualPane) {
                marginLeft = 7.0F;
                axisLabelX = 3.5F;
            } else {
                marginLeft = 12.0F;
                axisLabelX = 5.0F;
            }
            labelTextSize = 4.0F;
        }
        Locale locale = ModeTables.defaultLocale;
        String[] texts = labels;
        switch (kind) {
            case 0:
                {
                    drawBackground(73);
                    // Everything in this branch draws with the uniform map transform; the saved
                    // values are restored before leaving.
                    float savedScaleX = scaleX;
                    float savedScaleY = scaleY;
                    float savedOffsetX = offsetX;
                    float savedOffsetY = offsetY;
                    ViewTransform mapView = mapTransform();
                    scaleX = mapView.scaleX;
                    scaleY = mapView.scaleY;
                    offsetX = mapView.offsetX;
                    offsetY = mapView.offsetY;
                    fillPolygon(GeoProjection.outlineXs, GeoProjection.outlineYs, 500, outlineColor);
                    fillPolygon(GeoProjection.innerXs, GeoProjection.innerYs, 98, innerOutlineColor);
                    // Fewer shading levels are drawn as the kind-0 total falls: a total of half
                    // the default gives round(5) = 5, first level 2 and shades (level - 2)·9/7
                    // from 0 to 9; a full total draws levels 0 to 9 with shade = level.
                    int firstLevel = (10 - (int) Math.round(Simulation.totalsByCategory[0] * 10.0 / ShipRegistry.portDefaults[0])) / 2;
                    int levelSpan = 9 - firstLevel;
                    for (int level = firstLevel; level < 10; level++) {
                        int shade = (level - firstLevel) * 9 / levelSpan;
                        for (int region = 0; region < regionCount; region++) {
                            float[] xs = GeoProjection.regionXs[level][region];
                            fillPolygon(xs, GeoProjection.regionYs[level][region], xs.length, StageTables.shadeColors[shade]);
                        }
                    }
                    // Region names appear only above zoom 3, at model size 0.5.
                    if (zoom > 3.0) {
                        for (int region = 0; region < regionCount; region++) {
                            RegionLabel label = GeoProjection.markers[region];
                            drawScaledText(label.name, label.projectedX + label.offsetX, label.projectedY + label.offsetY, 0.5F, 0.0F, 0.5F, 76);
                        }
                    }
                    for (int n = 0; n < Simulation2.segmentTotal; n++) {
                        Segment link = Simulation2.segments[n];
                        float startX = (float) link.startX;
                        float startY = (float) link.startY;
                        drawLink: {
                            float endX;
                            float endY;
                            found: {
                                // A type-0 link ends at its target's marker after spreading, and
                                // is drawn only if that site has kind 4, offshore flag 1, amount
                                // above 1 and a marker; otherwise it is skipped.
                                if (link.endType == 0) {
                                    int target = link.endIndex;
                                    if (target >= 0) {
                                        PortInfo site = ShipRegistry.registry[target];
                                        if (!(site.amount <= 1.0) && site.kind == 4 && site.offshore == 1) {
                                            for (int m = 0; m < markerCount; m++) {
                                                if (markerItems[m] == target) {
                                                    endX = markerXs[m];
                                                    endY = markerYs[m];
                                                    break found;
                                                }
                                            }
                                        }
                                    }
                                    break drawLink;
                                }
                                // Other link types end at their stored end point.
                                endX = (float) link.endX;
                                endY = (float) link.endY;
                            }
                            drawLine(startX, startY, endX, endY, 78);
                        }
                    }
                    // Petal outline for the type-13 icon, drawn six times with these 60-degree
                    // rotation matrices.
                    float[][] petal = {{0.0F, 0.0F}, {0.2F, 0.0F}, {0.4F, 0.3464F}, {0.5F, 0.6928F}, {0.4F, 0.6928F},
                            {0.3F, 0.5196F}, {0.2F, 0.3464F}};
                    float[][][] rotations = {{{1.0F, 0.0F}, {0.0F, 1.0F}}, {{0.5F, -0.86603F}, {0.86603F, 0.5F}},
                            {{-0.5F, -0.86603F}, {0.86603F, -0.5F}}, {{-1.0F, 0.0F}, {0.0F, -1.0F}},
                            {{-0.5F, 0.86603F}, {-0.86603F, -0.5F}}, {{0.5F, 0.86603F}, {-0.86603F, 0.5F}}};
                    float[] petalXs = new float[7];
                    float[] petalYs = new float[7];
                    // Factory outline in unit coordinates; y is negated when placed, so positive
                    // shape y points up on screen.
                    float[][] factoryShape = {{-1.0F, -1.0F}, {-1.0F, -0.2F}, {-0.6F, -0.2F}, {-0.6F, 0.4F}, {-0.4F, 0.4F},
                            {-0.4F, -0.2F}, {0.2F, -0.2F}, {0.2F, 0.4F}, {0.4F, 0.4F}, {0.4F, -0.2F}, {0.8F, -0.2F},
                            {0.8F, -1.0F}};
                    float[] factoryXs = new float[12];
                    float[] factoryYs = new float[12];
                    // Draws each marker by its type; types without a case draw nothing.
                    for (int n = 0; n < markerCount; n++) {
                        float mx = markerXs[n];
                        float my = markerYs[n];
                        float size = markerSizes[n];
                        int type = markerTypes[n];
                        if (type != 2) {
                            if (type != 3) {
                                if (type != 4) {
                                    int[] iconColors = StageTables.iconColors;
                                    switch (type) {
                                        case 8:
                                            ChartRenderer.drawBatteryIcon(this, mx, my, size, iconColors[8], 26);
                                            break;
                                        case 9:
                                            ChartRenderer.drawHydrogenIcon(this, mx, my, size, iconColors[9], 113);
                                            break;
                                        case 10:
                                            ChartRenderer.drawDemandReductionIcon(this, mx, my, size, 0, 28);
                                            break;
                                        case 11:
                                            ChartRenderer.drawElectricCarIcon(this, mx, my, size, 1, iconColors[11]);
                                            break;
                                        case 12:
                                            {
                                                for (int k = 0; k < 12; k++) {
                                                    float[] point = factoryShape[k];
                                                    factoryXs[k] = point[0] * size + mx;
                                                    factoryYs[k] = my - point[1] * size;
                                                }
                                                fillPolygon(factoryXs, factoryYs, 12, iconColors[12]);
                                                // Five smoke puffs from left to right at 0.65·size
                                                // above the marker, each wider and taller than the
                                                // one before.
                                                float smokeY = markerYs[n] - 0.65F * size;
                                                float smokeStep = size * 0.2F;
                                                fillEllipse(mx - size * 0.5F, smokeY, smokeStep, 0.12F * size, iconColors[12]);
                                                fillEllipse(mx - smokeStep, smokeY, size * 0.24F, size * 0.14F, iconColors[12]);
                                                fillEllipse(mx + smokeStep, smokeY, size * 0.28F, size * 0.16F, iconColors[12]);
                                                fillEllipse(0.6F * size + mx, smokeY, size * 0.32F, size * 0.18F, iconColors[12]);
                                                fillEllipse(size * 1.0F + mx, smokeY, size * 0.36F, smokeStep, iconColors[12]);
                                                break;
                                            }
                                        case 13:
                                            for (int r = 0; r < 6; r++) {
                                                for (int k = 0; k < 7; k++) {
                                                    float[][] rotation = rotations[r];
                                                    float[] row0 = rotation[0];
                                                    float[] point = petal[k];
                                                    // Rotated petal point: matrix row times point,
                                                    // scaled by size and moved to the marker.
                                                    petalXs[k] = (row0[1] * point[1] + row0[0] * point[0]) * size + mx;
                                                    float[] row1 = rotation[1];
                                                    petalYs[k] = (row1[1] * point[1] + row1[0] * point[0]) * size + my;
                                                }
                                                fillPolygon(petalXs, petalYs, 7, iconColors[13]);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // Wind turbine icons also receive the marker index n.
                                    ChartRenderer.drawWindTurbineIcon(this, mx, my, size, n, 0);
                                }
                            } else {
                                ChartRenderer.drawSolarPanelIcon(this, mx, my, size, StageTables.kindColors[3], 72);
                            }
                        } else {
                            ChartRenderer.drawSolarPanelIcon(this, mx, my, size, StageTables.kindColors[2], 72);
                        }
                    }
                    // Title right-aligned at a fixed coordinate shifted 0.5/zoom, sized 5/zoom so
                    // its screen size stays the same at any zoom.
                    float titleX = GeoProjection.projectX(115.75 - 0.5 / zoom, 31.9);
                    float titleY = GeoProjection.projectY(31.9);
                    drawScaledText(texts[2], titleX, titleY, 5.0F / zoom, 1.0F, 0.5F, 77);
                    // Legend geometry is in pixels: left at 2% of width, bottom at 97% of height,
                    // text 4% of height and rows 1.1 times that.
                    float left = viewWidth * 0.02F;
                    float legendBottom = 0.97F * viewHeight;
                    float textSize = viewHeight * 0.04F;
                    float rowHeight = Math.round(1.1F * textSize);
                    // At most eight rows are used: optional factory and gas rows, two fixed rows,
                    // optional cluster, tower and dam rows, and the fill row, each as label,
                    // value, unit.
                    String[][] rows = new String[14][3];
                    int[][] widths = new int[14][3];
                    double factoryTotal = Simulation.factoryTotal;
                    int row;
                    if (factoryTotal >= 1.0) {
                        rows[0][0] = texts[18];
                        rows[0][1] = String.format(locale, "%.0f", factoryTotal);
                        rows[0][2] = texts[5];
                        row = 1;
                    } else {
                        row = 0;
                    }
                    double turbineTotal = Simulation.gasCapacity;
                    if (turbineTotal >= 1.0) {
                        rows[row][0] = texts[19];
                        rows[row][1] = String.format(locale, "%.0f", turbineTotal);
                        rows[row][2] = texts[5];
                        row++;
                    }
                    double[] totals = Simulation.totalsByCategory;
                    rows[row][0] = texts[25];
                    rows[row][1] = String.format(locale, "%.0f", totals[0] + totals[2] + totals[3]);
                    rows[row][2] = texts[5];
                    rows[row + 1][0] = texts[26];
                    rows[row + 1][1] = String.format(locale, "%.0f", totals[4]);
                    rows[row + 1][2] = texts[5];
                    // last indexes the next free row; the cluster branch sets it to row + 3, the
                    // same as adding one.
                    int last = row + 2;
                    double clusterTotal = totals[8];
                    if (clusterTotal >= 1.0) {
                        rows[last][0] = texts[27];
                        rows[last][1] = String.format(locale, "%.0f", clusterTotal);
                        rows[last][2] = texts[24];
                        last = row + 3;
                    }
                    double towerTotal = totals[9];
                    if (towerTotal >= 1.0) {
                        rows[last][0] = texts[52];
                        rows[last][1] = String.format(locale, "%.0f", towerTotal);
                        rows[last][2] = texts[5];
                        last++;
                    }
                    double damTotal = totals[10];
                    if (damTotal > 0.0) {
                        rows[last][0] = texts[28];
                        rows[last][1] = String.format(locale, "%.0f", damTotal);
                        rows[last][2] = texts[29];
                        last++;
                    }
                    rows[last][0] = texts[8];
                    // Kind-11 total as a percent of its default amount.
                    double fillPercent = totals[11] * 100.0 / ShipRegistry.portDefaults[11];
                    rows[last][1] = ChartRenderer.formatValue(fillPercent, 0);
                    rows[last][2] = texts[29];
                    int rowCount = last + 1;
                    // Sets the size once so the measurements below can pass applySize 0.
                    setTextSize(textSize);
                    int[] columnWidths = {0, 0, 0};
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < 3; c++) {
                            measureText(rows[r][c], textSize, 0);
                            widths[r][c] = Math.round(textWidth);
                        }
                    }
                    for (int r = 0; r < rowCount; r++) {
                        int[] rowWidths = widths[r];
                        // Column 1 holds the widest label-plus-value width plus 5 px and column 2
                        // the widest unit; column 0 stays unused.
                        int labelWidth = rowWidths[0] + rowWidths[1] + 5;
                        if (labelWidth > columnWidths[1]) {
                            columnWidths[1] = labelWidth;
                        }
                        int unitWidth = rowWidths[2];
                        if (unitWidth > columnWidths[2]) {
                            columnWidths[2] = unitWidth;
                        }
                    }
                    // Labels start 5 px inside the box, values are right-aligned at valueRight,
                    // units start 1.5% of view width after that.
                    float textLeft = left + 5.0F;
                    float valueRight = columnWidths[1] + textLeft + 10.0F;
                    float unitLeft = viewWidth * 0.015F + valueRight;
                    float boxWidth = unitLeft + columnWidths[2] + 10.0F - left + 1.0F;
                    // Room for a header plus rowCount rows: with headerTop = legendBottom - (last
                    // + 2)·rowHeight - 5, the body ends 5 px below legendBottom.
                    float headerTop = legendBottom - (last + 2) * rowHeight - 5.0F;
                    float headerBottom = headerTop + rowHeight + 5.0F;
                    paint.setColor(KeypadController.colors[91]);
                    Paint.Style style = Paint.Style.FILL;
                    paint.setStyle(style);
                    float boxRight = left + boxWidth;
                    canvas.drawRect(left, headerTop, boxRight, headerBottom - headerTop + headerTop, paint);
                    drawScreenText(texts[30] + " " + ShipRegistry.currentYear, unitLeft, (headerBottom + headerTop) * 0.5F, textSize, 1.0F, 0.5F, 0);
                    paint.setColor(KeypadController.colors[90]);
                    paint.setStyle(style);
                    canvas.drawRect(left, headerBottom, boxRight, headerBottom + (rowCount * rowHeight + 5.0F), paint);
                    // alignY 0 makes each y a baseline, the first one row below the header.
                    float rowY = headerBottom + rowHeight;
                    for (int r = 0; r < rowCount; r++) {
                        drawScreenText(rows[r][0], textLeft, rowY, textSize, 0.0F, 0.0F, 0);
                        drawScreenText(rows[r][1], valueRight, rowY, textSize, 1.0F, 0.0F, 0);
                        drawScreenText(rows[r][2], unitLeft, rowY, textSize, 0.0F, 0.0F, 0);
                        rowY += rowHeight;
                    }
                    // Two captions at a fixed model point, sized 4/zoom so they keep their screen
                    // size.
                    drawScaledText(texts[0], 60.0F, 20.0F, 4.0F / zoom, 0.5F, 0.5F, 46);
                    drawScaledText(texts[1], 60.0F, 25.0F, 4.0F / zoom, 0.5F, 0.5F, 46);
                    offsetX = savedOffsetX;
                    offsetY = savedOffsetY;
                    scaleX = savedScaleX;
                    scaleY = savedScaleY;
                    break;
                }
            case 1:
                ChartRenderer.drawBalanceChart(this, 1);
                break;
            case 2:
                ChartRenderer.drawStorageChart(this, 1);
                break;
            case 3:
                ChartRenderer.drawWindChart(this, 1);
                break;
            case 4:
                ChartRenderer.drawSolarChart(this, 1);
                break;
            case 5:
                ChartRenderer.drawDemandChart(this, 1);
                break;
            case 6:
                {
                    // Profile scale from the kind-11 total and two values of parameter set 24; it
                    // also picks the unit label, with unitScale 1000 from 500 upward.
                    double total = Simulation.totalsByCategory[11];
                    ParamValue[] parameters = Simulation2.parameterSets[24].values;
                    double scale = total * parameters[6].value / (parameters[1].value * 240.0);
                    String unit;
                    if (scale < 500.0) {
                        unit = texts[5];
                        unitScale = 1.0F;
                    } else {
                        unit = texts[6];
                        unitScale = 1000.0F;
                    }
                    // Fifteen vertices: 12 profile points at their hours, the first value repeated
                    // at hour 24 to wrap the day, then down to the baseline at 24 and back to hour
                    // 0.
                    float[] xs = new float[15];
                    float[] ys = new float[15];
                    float maxValue = 0.0F;
                    float minValue = 1.0F;
                    for (int n = 0; n < 12; n++) {
                        xs[n] = (float) Simulation.profileHours[n];
                        float value = (float) (KeypadController.weights[n] * scale);
                        ys[n] = value;
                        if (value > maxValue) {
                            maxValue = value;
                        }
                        if (value < minValue) {
                            minValue = value;
                        }
                    }
                    xs[12] = 24.0F;
                    ys[12] = ys[0];
                    xs[13] = 24.0F;
                    ys[13] = 0.0F;
                    xs[14] = 0.0F;
                    ys[14] = 0.0F;
                    float top = topLine;
                    float bottom = baseline;
                    // Negative because y grows downward: the peak lands on topLine and 0 on
                    // baseline; an all-zero profile collapses onto the baseline.
                    float valueScale = maxValue > 0.0F ? (top - bottom) / maxValue : 0.0F;
                    float hourScale = (marginRight - marginLeft) / 24.0F;
                    for (int n = 0; n < 15; n++) {
                        xs[n] = xs[n] * hourScale + marginLeft;
                        ys[n] = ys[n] * valueScale + bottom;
                    }
                    drawBackground(5);
                    fillPolygon(xs, ys, 15, 89);
                    // Dots mark the 12 points and the wrapped point at hour 24.
                    for (int n = 0; n <= 12; n++) {
                        fillCircle(xs[n], ys[n], 1.0F, 79);
                    }
                    // Find the free spot below the curve that lies farthest from the curve and the chart edges.
                    int best = -1;
                    float bestX = 0.0F;
                    float bestY = 0.0F;
                    float bestDistance = 0.0F;
                    // Candidates lie 25%, 50% and 75% of the way up from the baseline under points
                    // 1 to 11; each scores its smallest squared distance to the right margin, the
                    // first point's x, the baseline and the profile segments.
                    for (int n = 1; n < 12; n++) {
                        float px = xs[n];
                        for (float fraction = 0.25F; fraction < 0.8F; fraction += 0.25F) {
                            float py = (ys[n] - bottom) * fraction + bottom;
                            float toRight = marginRight - px;
                            float distance = toRight * toRight;
                            float toLeft = px - xs[0];
                            float leftSquared = toLeft * toLeft;
                            if (leftSquared < distance) {
                                distance = leftSquared;
                            }
                            float toBase = ys[14] - py;
                            float baseSquared = toBase * toBase;
                            if (baseSquared < distance) {
                                distance = baseSquared;
                            }
                            for (int k = 1; k < 12; k++) {
                                int prev = k - 1;
                                float ax = xs[k];
                                float dxA = ax - px;
                                float ay = ys[k];
                                float dyA = ay - py;
                                float distA = dyA * dyA + dxA * dxA;
                                float bx = xs[prev];
                                float dxB = bx - px;
                                float by = ys[prev];
                                float dyB = by - py;
                                float distB = dyB * dyB + dxB * dxB;
                                float segX = bx - ax;
                                float segY = by - ay;
                                float segLength = segY * segY + segX * segX;
                                // Projection onto the segment from point k to k-1: t = (distA -
                                // distB + len²)/(2·len²). Inside the segment the squared
                                // perpendicular distance is distA - t²·len²; past an end, the
                                // distance to that end is used.
                                float t = (distA - distB + segLength) * 0.5F / segLength;
                                if (!(t <= 0.0F)) {
                                    if (t >= 1.0F) {
                                        distA = distB;
                                    } else {
                                        distA -= t * t * segLength;
                                    }
                                }
                                if (distA < distance) {
                                    distance = distA;
                                }
                            }
                            if (distance > bestDistance) {
                                bestDistance = distance;
                                bestX = px;
                                best = n;
                                bestY = py;
                            }
                        }
                    }
                    if (best >= 0) {
                        // Icon radius is 90% of the clearance (0.9² = 0.81), capped at 11.5 (11.5²
                        // = 132.25). Example: clearance² 100 gives 81 and radius 9.
                        float squared = bestDistance * 0.81F;
                        float radius = 132.25F > squared ? (float) Math.sqrt(squared) : 11.5F;
                        ChartRenderer.drawElectricCarIcon(this, bestX, bestY, radius, 2, 71);
                    }
                    String axisTitle = texts[9];
                    float axisLeft = marginLeft;
                    // Hour axis with labelled majors every 6 hours from 0 to 24 (end is 27 so 24
                    // is included) and one minor halfway between majors, none after 24.
                    float hourWidth = (marginRight - axisLeft) / 24.0F;
                    float majorStep = 24.0F / 4;
                    // Builds the format "%.0f", so hour labels have no decimals.
                    String numberFormat = String.format(locale, "%%.%df", 0);
                    float end = majorStep * 0.5F + 24.0F;
                    float lastMajor = end - majorStep;
                    float minorStep = majorStep / 2;
                    float minorEnd = majorStep - 0.5F * minorStep;
                    float minorTickY = bottom + 2.0F;
                    float majorTickY = bottom + 3.0F;
                    float labelY = bottom + 4.0F;
                    float titleY = bottom + 6.0F;
                    for (float hour = 0.0F; hour < end; hour += majorStep) {
                        float tickX = hour * hourWidth + axisLeft;
                        // Ticks run down from the baseline, 3 units for majors and 2 for minors.
                        drawLine(tickX, baseline, tickX, majorTickY, 1);
                        drawScaledText(String.format(locale, numberFormat, hour), tickX, labelY, 2.5F, 0.5F, 1.0F, 1);
                        if (hour < lastMajor) {
                            for (float minor = minorStep; minor < minorEnd; minor += minorStep) {
                                float minorX = minor * hourWidth + tickX;
                                drawLine(minorX, baseline, minorX, minorTickY, 1);
                            }
                        }
                    }
                    drawLine(marginLeft, baseline, marginRight, baseline, 1);
                    drawLine(marginLeft, topLine, marginRight, topLine, 1);
                    drawScaledText(axisTitle, 12.0F * hourWidth + axisLeft, titleY, 2.5F, 0.5F, 1.0F, 1);
                    ChartRenderer.drawAxis(this, 0.0F, maxValue, unit, axisLabelX);
                    // The centered caption changes once the profile is edited.
                    ChartRenderer.drawCenteredText(this, KeypadController.profileEdited ? texts[106] : texts[10], 4.0F, 5.0F);
                    break;
                }
            case 8:
                {
                    drawBackground(5);
                    // First bar splits renewable, coal and gas shares out of 100; the renewable
                    // share is also printed at the right.
                    double[] shares = {Simulation.renewableShare, Simulation.coalShare, Simulation.gasShare};
                    int[] pieColors = StageTables.seriesColors;
                    String[] shareLabels = {texts[33], texts[18], texts[19]};
                    String[] shareShortLabels = {texts[33], texts[103], texts[104]};
                    int[] shareColors = {42, pieColors[0], pieColors[1]};
                    String shareTitle = texts[35];
                    drawScaledText(shareTitle, 45.0F, 20.0F, ChartRenderer.fitTextSize(this, shareTitle, 5.0F), 0.5F, 0.5F, 1);
                    ChartRenderer.drawStackedBar(this, 25.0F, shares, 3, 100.0, shareLabels, shareShortLabels, shareColors);
                    drawScaledText(texts[33], 90.0F, 28.0F, 3.75F, 0.5F, 0.5F, 1);
                    drawScaledText(ChartRenderer.formatPercent(Simulation.renewableShare), 90.0F, 32.0F, 3.75F, 0.5F, 0.5F, 1);
                    double totalUsage = Simulation.totalUsage;
                    // The sixth usage segment is the total minus base, factory, turbine and
                    // exported usage.
                    double rest = totalUsage - Simulation.baseUsage - Simulation.factoryUsage - Simulation.turbineUsage - Simulation.exportedUsage;
                    double[] usage = {Simulation.baseUsage, Simulation.factoryUsage, Simulation.turbineUsage,
                            Simulation.storedUsage, Simulation.importedUsage, rest};
                    int[] usageColors = {42, pieColors[0], pieColors[1], 71, 70, 45};
                    String[] usageLabels = {texts[33], texts[18], texts[19], texts[31], texts[32], ""};
                    String[] usageShortLabels = {texts[33], texts[103], texts[104], texts[31], texts[32], ""};
                    String usageTitle = texts[36];
                    drawScaledText(usageTitle, 45.0F, 45.0F, ChartRenderer.fitTextSize(this, usageTitle, 5.0F), 0.5F, 0.5F, 1);
                    ChartRenderer.drawStackedBar(this, 50.0F, usage, 6, totalUsage, usageLabels, usageShortLabels, usageColors);
                    // Coverage is 0 when total usage is 0, avoiding a division by zero; 30 covered
                    // out of 120 shows 25%.
                    double coverage = Simulation.totalUsage > 0.0 ? Simulation.coveredUsage * 100.0 / Simulation.totalUsage : 0.0;
                    drawScaledText(texts[34], 90.0F, 53.0F, 3.75F, 0.5F, 0.5F, 1);
                    drawScaledText(String.format(locale, "%.0f%%", coverage), 90.0F, 57.0F, 3.75F, 0.5F, 0.5F, 1);
                    // Third bar splits the kind-11 fill percent from the rest of 100.
                    double fillPercent = Simulation.totalsByCategory[11] * 100.0 / ShipRegistry.portDefaults[11];
                    double[] fill = {fillPercent, 100.0 - fillPercent};
                    int[] fillColors = {71, 70};
                    String[] fillLabels = {texts[31], texts[32]};
                    String fillTitle = texts[37];
                    drawScaledText(fillTitle, 45.0F, 70.0F, ChartRenderer.fitTextSize(this, fillTitle, 5.0F), 0.5F, 0.5F, 1);
                    ChartRenderer.drawStackedBar(this, 75.0F, fill, 2, 100.0, fillLabels, fillLabels, fillColors);
                    drawScaledText(texts[8], 90.0F, 78.0F, 3.75F, 0.5F, 0.5F, 1);
                    drawScaledText(ChartRenderer.formatValue(fillPercent, 1), 90.0F, 82.0F, 3.75F, 0.5F, 0.5F, 1);
                    break;
                }
            case 9:
                ChartRenderer.drawHydrogenChart(this, 1);
                break;
            default:
                break;
        }
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        float x = lastTouchX;
        // Replays a 10 px horizontal drag from the last touch point, rightward in the right half
        // and leftward otherwise, with no vertical motion, so a click nudges the map or time
        // window.
        drag(x * 2.0 - viewWidth >= 0.0 ? x + 10.0F : x - 10.0F, lastTouchY);
        return true;
    }

    public final void zoomBy(float factor) {
        float current = zoom;
        // Clamps the product to 1..7: zoom 6 with factor 1.5 becomes factor 7/6 and zoom 7.
        if (current * factor < 1.0F) {
            factor = 1.0F / current;
        }
        if (current * factor > 7.0F) {
            factor = 7.0F / current;
        }
        zoom = current * factor;
        scaleX *= factor;
        scaleY *= factor;
        // Keeps the model point at the view center fixed: (w/2 - o)/s maps to (w/2 - o·f - w(1 -
        // f)/2)/(s·f), the same value.
        float shift = (1.0F - factor) * 0.5F;
        offsetX = offsetX * factor + viewWidth * shift;
        offsetY = factor * offsetY + shift * viewHeight;
        clampOffset();
        // Marker sizes depend on zoom, so map markers are rebuilt and respread.
        if (ModeTables.modeKinds[modeIndex] == 0) {
            buildPoints();
        }
        invalidate();
    }

    public final void resetScroll(int index) {
        // Sets one mode's value range to 0..content extent, capped at rangeLimit; a non-positive
        // extent falls back to the limit.
        float extent = contentExtent(index);
        if (extent <= 0.0) {
            extent = rangeLimit[index];
        }
        baseMinValues[index] = 0.0F;
        rangeMax[index] = extent;
        float limit = rangeLimit[index];
        if (extent > limit) {
            rangeMax[index] = limit;
        }
    }

    public final void updateButtons() {
        // Arrow images switch to end-stop versions at the first mode and at
        // ModeTables.lastModeIndex.
        leftButton.setBackgroundResource(modeIndex == 0 ? R.drawable.ic_left_first : R.drawable.ic_left);
        rightButton.setBackgroundResource(modeIndex >= ModeTables.lastModeIndex ? R.drawable.ic_right_last : R.drawable.ic_right);
        int group = ModeTables.modeCategories[modeIndex];
        // Category 0 shows map zoom and reset controls; 2 shows the 0–24 hour slider and apply
        // button; 3 hides slider and view controls; any other shows the span slider and view
        // controls.
        if (group == 0) {
            progressSlider.setVisibility(View.INVISIBLE);
            applyButton.setVisibility(View.INVISIBLE);
            resetViewButton.setVisibility(View.VISIBLE);
            zoomInButton.setVisibility(View.VISIBLE);
            zoomOutButton.setVisibility(View.VISIBLE);
        } else {
            String[] texts = labels;
            if (group == 2) {
                progressSlider.setVisibility(View.VISIBLE);
                applyButton.setVisibility(View.VISIBLE);
                applyButton.setBackgroundResource(KeypadController.profileEdited ? R.drawable.ggdr_btm_d2 : R.drawable.ggdr_btm_d1);
                resetViewButton.setVisibility(View.INVISIBLE);
                zoomInButton.setVisibility(View.INVISIBLE);
                zoomOutButton.setVisibility(View.INVISIBLE);
                progressSlider.setValueFrom(0.0F);
                progressSlider.setValueTo(24.0F);
                float hour = (float) Simulation.profileHours[findMaxIndex()];
                // Peak hour clamped to 0..24.
                progressSlider.setValue(!(hour < 0.0F) ? hour > 24.0F ? 24.0F : hour : 0.0F);
                progressSlider.setContentDescription(texts[105]);
            } else {
                View hidden;
                if (group == 3) {
                    progressSlider.setVisibility(View.INVISIBLE);
                    applyButton.setVisibility(View.INVISIBLE);
                    resetViewButton.setVisibility(View.INVISIBLE);
                    zoomInButton.setVisibility(View.INVISIBLE);
                    hidden = zoomOutButton;
                } else {
                    progressSlider.setVisibility(View.VISIBLE);
                    progressSlider.setValueFrom((float) minSpan);
                    progressSlider.setValueTo((float) maxSpan);
                    progressSlider.setValue(valueToProgress(timeSpan));
                    progressSlider.setContentDescription(texts[69]);
                    resetViewButton.setVisibility(View.VISIBLE);
                    zoomInButton.setVisibility(View.VISIBLE);
                    zoomOutButton.setVisibility(View.VISIBLE);
                    hidden = applyButton;
                }
                hidden.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setMode(int kind) {
        // Picks the first mode whose kind equals kind; with no match modeIndex stays unchanged.
        for (int n = 0; n < ModeTables.modeKindCount; n++) {
            if (kind == ModeTables.modeKinds[n]) {
                modeIndex = n;
                break;
            }
        }
        int current = modeIndex;
        if (current < ModeTables.modeKindCount) {
            // Resets that mode's value range, copies the time window to a linked time-chart panel,
            // and saves panel state.
            resetScroll(current);
            if (ModeTables.modeCategories[modeIndex] == 1 && KeypadController.axesLinked) {
                syncOtherPanel();
            }
            Simulation2.saveState(4, panelIndex);
        }
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
    }

    // Maps a time span to the slider position (cube-root scale), clamped to the slider range.
    public final float valueToProgress(double span) {
        // Worked example with minSpan 1 and maxSpan 2: span 1.34 gives (1.34 - 0.857)/0.143 ≈
        // 3.375 and a cube root of 1.5.
        double min = minSpan;
        if (span < min) {
            span = min;
        }
        double max = maxSpan;
        float value = (float) Math.cbrt(((span > max ? max : span) - sliderOffset) / sliderScale);
        double bound = minSpan;
        // Clamped again because float rounding can put the cube root just outside the slider
        // range.
        if (!(value < (float) bound)) {
            bound = maxSpan;
            if (!(value > (float) bound)) {
                return value;
            }
        }
        return (float) bound;
    }

    /**
     * Uniform map transform: the smaller scale on both axes, centered on centerX, centerY, so
     * shapes keep their proportions in any aspect ratio.
     */
    public final ViewTransform mapTransform() {
        ViewTransform mapView = new ViewTransform();
        float scale = scaleX;
        if (!(scale < scaleY)) {
            scale = scaleY;
        }
        mapView.scaleX = scale;
        mapView.scaleY = scale;
        mapView.offsetX = viewWidth * 0.5F - centerX * scale;
        mapView.offsetY = viewHeight * 0.5F - centerY * scale;
        return mapView;
    }

    /**
     * Copies the time window only while this panel shows a time chart; the other panel recomputes
     * span, bins and slider through updateRange(1) and redraws only if it shows a time chart too.
     */
    public final void syncOtherPanel() {
        int[] groups = ModeTables.modeCategories;
        if (groups[modeIndex] == 1) {
            ChartView other = KeypadController.panels[otherPanelIndex];
            other.windowStart = windowStart;
            other.windowEnd = windowEnd;
            other.updateRange(1);
            if (groups[other.modeIndex] == 1) {
                other.invalidate();
            }
        }
    }

    /**
     * Zooms the time window about the hour under the view center; factors above 1 zoom in, clamped
     * to 0.1..5. Runs only in time-chart modes.
     */
    public final void applyZoomStep(float factor) {
        if (ModeTables.modeCategories[modeIndex] != 1) {
            return;
        }
        double clamped = factor;
        if (clamped < 0.1) {
            clamped = 0.1;
        } else if (clamped > 5.0) {
            clamped = 5.0;
        }
        float width = viewWidth;
        double halfWidth = width * 0.5;
        double start = windowStart;
        double span = timeSpan;
        // Hour under the horizontal center: pixels from plot left to center, over plot width,
        // times span, plus start.
        double center = (halfWidth - marginLeft * 0.01 * width) * span / ((marginRight - marginLeft) * 0.01 * width) + start;
        // Zooming in is refused when the new span would be under five timeSteps; updateRange runs
        // either way.
        if (span / clamped >= timeStep * 5.0) {
            // Distances from the center hour shrink by the factor: window 0..100 with factor 2
            // gives 25..75, factor 0.5 gives -50..150 before updateRange clamps.
            windowStart = center - (center - start) / clamped;
            windowEnd = (windowEnd - center) / clamped + center;
        }
        updateRange(1);
        if (KeypadController.axesLinked) {
            syncOtherPanel();
        }
        invalidate();
    }

    /**
     * Clamps the window to the simulation hours and lays out bins for sample selection. mode 0
     * keeps timeSpan and zoomIndex, 1 recomputes them and updates the slider, 2 recomputes them
     * without the slider; any clamping upgrades the call to mode 1.
     */
    public final void updateRange(int mode) {
        double maxHour = Simulation.endHour;
        if (windowEnd > maxHour) {
            windowEnd = maxHour;
            mode = 1;
        }
        double minHour = Simulation.startHour;
        if (windowStart < minHour) {
            windowStart = minHour;
            mode = 1;
        }
        if (mode != 0) {
            tickCount = (int) Math.floor((timeSpan = windowEnd - windowStart) / timeStep) + 1;
            int level;
            // First hourCounts level at least as long as the span, or 24 if none.
            for (level = 0; level < 24 && !(timeSpan <= TableConstants.hourCounts[level]); level++) {}
            zoomIndex = level;
            if (mode != 2) {
                // The slider value is clamped to the slider's own range; from is reused to hold
                // the result.
                float from = progressSlider.getValueFrom();
                float to = progressSlider.getValueTo();
                float value = valueToProgress(timeSpan);
                if (!(value < from)) {
                    if (value > to) {
                        from = to;
                    } else {
                        from = value;
                    }
                }
                progressSlider.setValue(from);
            }
        }
        int currentLevel = zoomIndex;
        double interval;
        if (currentLevel < 13) {
            interval = timeStep;
        } else if (currentLevel < 17) {
            interval = 24.0;
        } else {
            interval = 168.0;
        }
        binWidth = interval;
        halfBinWidth = 0.5 * interval;
        // The range widens to whole bins, one extra where an end lies within half a bin of the
        // window edge. Example: interval 24, window 30..100: tick 24 is 6 h away, under 12, so
        // firstBinStart is 0; tick 120 is 20 h away, so lastBinEnd stays 120, giving 5 bins.
        double startTick = Math.floor(windowStart / interval) * interval;
        firstBinStart = startTick;
        if (windowStart - startTick < halfBinWidth) {
            firstBinStart = startTick - binWidth;
        }
        // A start before Simulation.startHour is rounded up to the next multiple of the bin width.
        if (firstBinStart < Simulation.startHour) {
            firstBinStart = Math.ceil(Simulation.startHour / binWidth) * binWidth;
        }
        double endTick = Math.ceil(windowEnd / binWidth) * binWidth;
        lastBinEnd = endTick;
        if (endTick - windowEnd < halfBinWidth) {
            lastBinEnd = endTick + binWidth;
        }
        // An end past Simulation.endHour is rounded down to a multiple of the bin width.
        if (lastBinEnd > Simulation.endHour) {
            lastBinEnd = Math.floor(Simulation.endHour / binWidth) * binWidth;
        }
        binCount = (int) Math.round((lastBinEnd - firstBinStart) / binWidth);
        // Indexes count timeSteps from startHour; with timeStep 1 and startHour 0 the example
        // above gives 0..120 and sampleCount 121, trimmed so the last index stays below
        // Simulation.stepCount.
        firstSampleIndex = (int) Math.round((firstBinStart - Simulation.startHour) / timeStep);
        int lastIndex = (int) Math.round((lastBinEnd - Simulation.startHour) / timeStep);
        int startIndex = firstSampleIndex;
        int endIndex = (sampleCount = lastIndex - startIndex + 1) + startIndex;
        int steps = Simulation.stepCount;
        if (endIndex > steps) {
            sampleCount = steps - startIndex;
        }
    }

    /**
     * Computes a top for a mode's value range: its renderer runs with flag 0, then dataMax as left
     * after that call is scaled by 1.5 for the demand chart and 1.15 for the others; kinds without
     * a renderer give 1.
     */
    public final float contentExtent(int index) {
        switch (ModeTables.modeKinds[index]) {
            case 1:
                ChartRenderer.drawBalanceChart(this, 0);
                break;
            case 2:
                ChartRenderer.drawStorageChart(this, 0);
                break;
            case 3:
                ChartRenderer.drawWindChart(this, 0);
                break;
            case 4:
                ChartRenderer.drawSolarChart(this, 0);
                break;
            case 5:
                ChartRenderer.drawDemandChart(this, 0);
                return (float) dataMax * 1.5F;
            case 9:
                ChartRenderer.drawHydrogenChart(this, 0);
                break;
            default:
                return 1.0F;
        }
        return (float) dataMax * 1.15F;
    }

    /**
     * Zooms the current mode's value range by factor, narrowing it above 1. A range starting at 0
     * keeps 0 and divides only the top; otherwise both ends move toward the center. Example:
     * 0..100 by 2 gives 0..50; 40..80 by 2 gives 50..70.
     */
    public final void adjustRange(float factor) {
        int index = modeIndex;
        float min = baseMinValues[index];
        float center;
        if (min == 0.0) {
            float newMax = rangeMax[index] /= factor;
            center = (baseMinValues[index] + newMax) * 0.5F;
        } else {
            center = (rangeMax[index] + min) * 0.5F;
            baseMinValues[index] = center - (center - min) / factor;
            rangeMax[index] = (rangeMax[index] - center) / factor + center;
        }
        // Ranges narrower than 20 widen to 20 about the center: 40..80 by 4 gives 55..65, reset to
        // 50..70; 0..30 by 2 has center 7.5, giving -2.5..17.5 and then 0..17.5 after the floor.
        if (rangeMax[index] - baseMinValues[index] < 20.0F) {
            baseMinValues[index] = center - 10.0F;
            rangeMax[index] = center + 10.0F;
        }
        if (baseMinValues[index] < 0.0F) {
            baseMinValues[index] = 0.0F;
        }
        float max = rangeMax[index];
        float limit = rangeLimit[index];
        if (max > limit) {
            rangeMax[index] = limit;
        }
    }
}
