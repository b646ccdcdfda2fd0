/*
 * Draws stacked-area time-series charts, their axes and small pictograms onto a ChartView, reading
 * sample arrays and port tables from static fields of Simulation, Simulation2 and ShipRegistry.
 * Each chart method first sums the samples in its window into fixed-width bins and averages each
 * bin. It then blends the first and last bin toward the window edges, stacks most rows
 * cumulatively and records dataMin and dataMax from one chosen row; only pass 1 goes on to draw.
 * Drawing sets v.yPerValue first, because drawSeriesArea reads it, then fills the bands through
 * drawSeriesArea, adds an icon and caption, and ends with drawAxis, drawTimeAxis and
 * drawCenteredText. The static layout table is shared by every view and rewritten by each drawAxis
 * call.
 */
package app.chart;

import android.graphics.Paint;
import android.graphics.Path;

// Chart and icon drawing routines.
public abstract class ChartRenderer implements TableConstants, StageTables, ModeTables {
    /**
     * Tick table used by drawAxis, which reads tickSteps and divisions from it and writes
     * tickCount, tickStep, rangeStart, rangeEnd, decimals and labelValue into it. Because the
     * field is static, it holds whatever the most recent drawAxis call wrote, whichever view that
     * call drew.
     */
    public static final LayoutTable layout = new LayoutTable();

    // Stacked horizontal bar; each segment's label switches between the long text, the short
    // text and nothing, depending on how much room the segment has.
    public static void drawStackedBar(ChartView v, float ty, double[] values, int count, double total,
                                     String[] longLabels, String[] shortLabels, int[] colors) {
        // Segments start at x = 10 and share 70 units of width in proportion to value/total. When
        // the values add up to total, the bar ends at x = 80. count must not exceed the length of
        // any of the arrays.
        float x = 10.0F;

        for (int i = 0; i < count; i++) {
            // Example: a value of 25 out of a total of 100 gives a width of 0.25 * 70 = 17.5
            // units; every segment is a fixed 10 units tall from ty.
            float w = 70.0F * (float)(values[i] / total);

            v.fillRect(x, ty, w, 10.0F, colors[i]);

            // Text width is estimated rather than measured, at 0.65 of the base size 5 per
            // character. A 10-character label is taken to need 32.5 units, so in a 17.5-unit
            // segment the size becomes 5 * 17.5 / 32.5 ≈ 2.69. That passes the limit of 2, and the
            // long label is drawn shrunk and centred.
            float text_w = longLabels[i].length() * 0.65F * 5.0F;
            float fs = text_w <= w ? 5.0F : 5.0F * w / text_w;

            // Below size 2 the short label is fitted the same way, but with a lower limit of 1; if
            // even that fails, the segment stays unlabelled. A segment wide enough for the full
            // text keeps size 5.
            if (fs >= 2.0F) {
                v.drawScaledText(longLabels[i], x + w * 0.5F, ty + 5.0F, fs, 0.5F, 0.5F, 1);
            } else {
                float short_w = shortLabels[i].length() * 0.65F * 5.0F;
                fs = short_w <= w ? 5.0F : 5.0F * w / short_w;

                if (fs >= 1.0F) {
                    v.drawScaledText(shortLabels[i], x + w * 0.5F, ty + 5.0F, fs, 0.5F, 0.5F, 1);
                }
            }

            // The next segment starts exactly where this one ends, so the segments abut and x ends
            // at the right edge of the bar.
            x += w;
        }
    }

    /**
     * Draws a tank outline in icon colour 10 and, inside it, up to five stacked water layers whose
     * count follows the amount of the first kind-10 port. With position 1 it also prints that
     * amount as a whole percent at the centre. cx and cy give the centre and r the half-size in
     * plot units; portsByKind[10] must hold at least one entry.
     */
    public static void drawDemandReductionIcon(ChartView v, float cx, float cy, float r, int position, int col) {
        // Outline vertices in unit coordinates, with x and y each in [-1, 1]. They are scaled by r
        // and by the aspect factors below, and y is subtracted, so unit y 1 lands at cy - sy*r and
        // unit y -1 at cy + sy*r.
        float[][] tank0 = {
            { -0.8F, -1.0F }, { 0.8F, -1.0F }, { 0.8F, 0.4F }, { 0.9F, 0.4F }, { 1.0F, 0.6F },
            { 0.0F, 1.0F }, { -1.0F, 0.6F }, { -0.9F, 0.4F }, { -0.8F, 0.4F },
        };
        float[] tx = new float[9];
        float[] ty = new float[9];
        // One water layer in unit coordinates within [0, 1] on both axes, widest at mid-height.
        // Each ring reuses these points with a smaller width and a shifted base.
        float[][] water0 = {
            { 0.0F, 0.5F }, { 0.05F, 0.6F }, { 0.15F, 0.7F }, { 0.5F, 1.0F }, { 1.0F, 0.5F },
            { 0.95F, 0.4F }, { 0.85F, 0.3F }, { 0.5F, 0.0F }, { 0.25F, 0.1F }, { 0.075F, 0.2F },
            { 0.025F, 0.3F },
        };
        float[] wx = new float[11];
        float[] wy = new float[11];
        float sx;
        float sy;

        // Aspect correction shared by all the icons: the axis with the smaller scale keeps factor
        // 1, and the other is multiplied by the ratio, so the icon covers the same screen extent
        // across and down. Example: scaleX 2 and scaleY 4 give sx 1 and sy 0.5. Then r spans 2r
        // pixels horizontally and 4 * 0.5 * r = 2r vertically.
        if (v.scaleX <= v.scaleY) {
            sx = 1.0F;
            sy = v.scaleX / v.scaleY;
        } else {
            sx = v.scaleY / v.scaleX;
            sy = 1.0F;
        }

        for (int i = 0; i < tank0.length; i++) {
            tx[i] = cx + r * sx * tank0[i][0];
            ty[i] = cy - r * sy * tank0[i][1];
        }

        v.fillPolygon(tx, ty, tank0.length, StageTables.iconColors[10]);

        CurveCoefficients[] curves = Simulation.curves;
        // level is the amount of the first port listed for kind 10; it drives both the ring count
        // and the printed percentage.
        double level = ShipRegistry.registry[ShipRegistry.portsByKind[10][0]].amount;

        // One ring per started 10 units of level, capped at 5. A level of 23 gives ceil(2.3) = 3
        // rings, a level of 0 gives none, and anything above 40 reaches the cap.
        int rings = (int) Math.ceil(0.1 * level);

        if (rings > 5) {
            rings = 5;
        }

        // The first ring is 1.4r wide, starts 0.7r left of cx and has its base at cy + sy*r. A
        // layer's unit height maps to 0.34r, so the layers stack exactly one spacing apart.
        float w = 1.4F * sx * r;
        float spacing = 0.34F * sy * r;
        float wx0 = cx - 0.7F * sx * r;
        float wy0 = cy + sy * r;

        for (int ring = 0; ring < rings; ring++) {
            for (int i = 0; i < water0.length; i++) {
                wx[i] = wx0 + w * water0[i][0];
                wy[i] = wy0 - spacing * water0[i][1];
            }

            v.fillPolygon(wx, wy, water0.length, col);

            wy0 -= spacing;
            // After each ring the base moves one spacing toward cy, and the width shrinks by 0.1r
            // while the left edge stays at wx0. Later rings are therefore shorter on the right
            // only, and the fifth ring is 1.0r wide.
            w -= 0.1F * sx * r;
        }

        if (position == 1) {
            // The level is rounded to the nearest integer before printing, so 23.6 shows as "24%";
            // the text size is 0.7r, centred on the icon.
            v.drawScaledText(String.format(defaultLocale, "%d%%", (int) Math.round(level)), cx, cy, r * 0.7F, 0.5F, 0.5F, 1);
        }
    }

    // Electric-car icon with either a caption (position 1) or the total of category 11
    // plus a caption below it (position 2).
    public static void drawElectricCarIcon(ChartView v, float cx, float cy, float r, int position, int col) {
        // Car outline vertices in the same unit system as the other icons, with x and y within
        // [-1, 1]; the whole outline is one polygon filled with col.
        float[][] pts = {
            { -0.7F, -0.5F }, { -0.6F, -0.7F }, { -0.7F, -0.7F }, { -0.4F, -0.7F }, { -0.3F, -0.925F },
            { -0.2F, -1.0F }, { -0.1F, -0.925F }, { 0.0F, -0.7F }, { 0.3F, -0.7F }, { 0.4F, -0.925F },
            { 0.5F, -1.0F }, { 0.6F, -0.925F }, { 0.7F, -0.7F }, { 0.9F, -0.7F }, { 1.0F, -0.3F },
            { 1.0F, -0.1F }, { 0.9F, 0.0F }, { 0.7F, 0.0F }, { 0.6F, 0.3F }, { -0.1F, 0.3F },
            { -0.7F, 0.1F }, { -0.7F, -0.1F }, { -0.75F, -0.1F }, { -0.8F, -0.05F }, { -0.85F, 0.1F },
            { -0.85F, 0.3F }, { -0.81F, 0.475F }, { -0.75F, 0.55F }, { -0.65F, 0.63F },
            { -0.525F, 0.69F }, { -0.3F, 0.725F }, { -0.2F, 0.725F }, { -0.1F, 0.6F }, { 0.0F, 0.6F },
            { 0.1F, 0.6F }, { 0.1F, 0.65F }, { 0.3F, 0.65F }, { 0.3F, 0.75F }, { 0.1F, 0.75F },
            { 0.1F, 0.85F }, { 0.3F, 0.85F }, { 0.3F, 0.95F }, { 0.1F, 0.95F }, { 0.1F, 1.0F },
            { -0.1F, 1.0F }, { -0.2F, 0.875F }, { -0.3F, 0.875F }, { -0.5F, 0.85F }, { -0.625F, 0.8F },
            { -0.77F, 0.72F }, { -0.86F, 0.65F }, { -0.95F, 0.5F }, { -1.0F, 0.2F }, { -0.975F, 0.0F },
            { -0.925F, -0.1F }, { -0.85F, -0.2F }, { -0.8F, -0.25F }, { -0.75F, -0.27F }, { -0.7F, -0.27F },
        };
        float[] px = new float[pts.length];
        float[] py = new float[pts.length];
        float sx;
        float sy;

        // Same aspect correction as in drawDemandReductionIcon, so the outline keeps equal screen
        // extent on both axes.
        if (v.scaleX <= v.scaleY) {
            sx = 1.0F;
            sy = v.scaleX / v.scaleY;
        } else {
            sx = v.scaleY / v.scaleX;
            sy = 1.0F;
        }

        for (int i = 0; i < pts.length; i++) {
            px[i] = cx + r * sx * pts[i][0];
            py[i] = cy - r * sy * pts[i][1];
        }

        v.fillPolygon(px, py, pts.length, col);

        String label;
        float fs;
        float anchorY;

        // Position 1 draws only caption 31 at 0.7r with vertical anchor 1.25. Position 2 draws a
        // value and then caption 8. Any other position returns after filling the outline.
        if (position == 1) {
            label = v.labels[31];
            fs = r * 0.7F;
            anchorY = 1.25F;
        } else {
            if (position != 2) {
                return;
            }

            // The value is the category-11 total. Below 500000 it is printed as a whole number;
            // from there on it is divided by a million, rounded to one decimal and followed by
            // caption 7. Example: 1,234,567 gives round(12.34567) * 0.1 = 1.2.
            double total = Simulation.totalsByCategory[11];
            String text;

            if (total < 500000.0) {
                text = String.format(defaultLocale, "%.0f", total);
            } else {
                text = String.format(defaultLocale, "%.1f " + v.labels[7], Math.round(total * 0.00001) * 0.1);
            }

            // The font size shrinks with text length: a 5-character value gets 57.5 / 15 ≈ 3.83
            // and a 9-character value ≈ 3.03. The value is drawn sx*1.15 to the right of cx and,
            // for totals from 500000 up, 1.15 units further along y. Caption 8 then uses the same
            // size at cy shifted by sy*4.255. These offsets use a fixed 11.5 and do not scale with
            // r.
            fs = 57.5F / (text.length() + 10.0F);
            anchorY = 0.5F;
            cx = sx * 0.1F * 11.5F + cx;
            v.drawScaledText(text, cx, cy + (total < 500000.0 ? 0.0F : 1.15F), fs, 0.5F, 0.5F, 1);
            label = v.labels[8];
            cy = sy * 0.37F * 11.5F + cy;
        }

        // Shared final draw. For position 1 this is the only text. For position 2 it places
        // caption 8 at the shifted centre beneath the value, with vertical anchor 0.5.
        v.drawScaledText(label, cx, cy, fs, 0.5F, anchorY, 1);
    }

    // Rounded body with two rounded inner panels and a bar near its far edge.
    public static void drawHydrogenIcon(ChartView v, float cx, float cy, float r, int col1, int col2) {
        // Same aspect correction as the other icons.
        float sx;
        float sy;

        if (v.scaleX <= v.scaleY) {
            sx = 1.0F;
            sy = v.scaleX / v.scaleY;
        } else {
            sx = v.scaleY / v.scaleX;
            sy = 1.0F;
        }

        // The body is 2r wide and 1.8r tall, with its reference edge at cy + sy*r.
        // drawRoundedFrame receives left, that edge, the width, the height, a corner radius of 20%
        // of the width and the colour.
        float sw = 2.0F * sx * r;
        float left = cx - sx * r;
        float top = sy * r + cy;
        float sh = sy * 1.8F * r;

        v.drawRoundedFrame(left, top, sw, sh, sw * 0.2F, col1);

        // The inner panels are inset by 10% of the width, each 30% wide and half the body height,
        // so they span 10-40% and 60-90% of the width. The bar placed at 0.9 of the height runs
        // from 10% to 90% and is 16% of the height tall.
        float inset = sw * 0.1F;
        float innerLeft = left + inset;
        float innerTop = top - inset;
        float innerW = sw * 0.3F;
        float innerH = sh * 0.5F;

        v.drawRoundedFrame(innerLeft, innerTop, innerW, innerH, inset, col2);
        v.drawRoundedFrame(0.6F * sw + left, innerTop, innerW, innerH, inset, col2);
        v.fillRect(innerLeft, top - 0.9F * sh, sw * 0.8F, sh * 0.16F, col2);
    }

    // Filled square with a grid of lines; the number of lines follows the zoom level.
    public static void drawSolarPanelIcon(ChartView v, float cx, float cy, float r, int col1, int col2) {
        float sx;
        float sy;

        if (v.scaleX <= v.scaleY) {
            sx = 1.0F;
            sy = v.scaleX / v.scaleY;
        } else {
            sx = v.scaleY / v.scaleX;
            sy = 1.0F;
        }

        // Line thickness is inversely proportional to zoom, and the line count is ceil(0.4r /
        // thickness). For r = 10 at zoom 1, the thickness is 0.5 and there are 8 divisions. At
        // zoom 0.1 the thickness is 5 and ceil(0.8) = 1, so only the filled square is drawn.
        float line_thickness = 0.5F / v.zoom;
        int line_count = (int) Math.ceil(2.0F * r * 0.2 / line_thickness);
        float box_x = cx - sx * r;
        float box_y = cy - sy * r;
        float box_w = sx * r * 2.0F;
        float box_h = sy * r * 2.0F;

        v.fillRect(box_x, box_y, box_w, box_h, col1);

        if (line_count < 2) {
            return;
        }

        // The spacing divides 2r minus one thickness by the count, and the first line sits half a
        // thickness inside the edge. With r = 10 and 8 divisions, the spacing is 2.4375 and lines
        // fall at -9.75, -7.3125 … 9.75 from the centre: count + 1 lines, the last one half a
        // thickness inside the far edge.
        float d = (2.0F * r - line_thickness) / line_count;
        float p = cx - sx * (r - 0.5F * line_thickness);

        for (; p < cx + sx * r; p += sx * d) {
            v.fillRect(p - sx * line_thickness * 0.5F, box_y, sx * line_thickness, box_h, col2);
        }

        // The horizontal set repeats the same spacing along y with sy, reusing p as the running
        // coordinate.
        p = cy - sy * (r - 0.5F * line_thickness);

        while (p < cy + sy * r) {
            v.fillRect(box_x, p - sy * line_thickness * 0.5F, box_w, sy * line_thickness, col2);
            p += sy * d;
        }
    }

    // Tank-style icon; the number of filled bars follows the total of category 8
    // relative to the capacity of kind 8.
    public static void drawBatteryIcon(ChartView v, float cx, float cy, float r, int col1, int col2) {
        Simulation g = v.simulation;

        float sx;
        float sy;

        if (v.scaleX <= v.scaleY) {
            sx = 1.0F;
            sy = v.scaleX / v.scaleY;
        } else {
            sx = v.scaleY / v.scaleX;
            sy = 1.0F;
        }

        // Same body and corner radius as the hydrogen icon, outlined in col1.
        float sw = 2.0F * sx * r;
        float left = cx - sx * r;
        float top = sy * r + cy;
        float sh = 1.8F * sy * r;

        v.drawRoundedFrame(left, top, sw, sh, sw * 0.2F, col1);

        // The unit d is r/3.5. Two d-by-d terminals sit beyond the body's far edge at top - sh -
        // dy: one starts 1.5d from the left side, and the other ends 1.5d before the right side,
        // so both are inset equally.
        float d = r / 3.5F;
        float dx = sx * d;
        float dy = sy * d;
        float barX = 0.2F * sx * r + left;
        float barW = sx * 1.6F * r;
        float knobY = top - sh - dy;

        v.fillRect(dx * 1.5F + left, knobY, dx, dy, col1);
        v.fillRect(left + sw - 2.5F * dx, knobY, dx, dy, col1);

        // The bar count is ceil(3 * category-8 total / portDefaults[8]). A total equal to the
        // default gives 3 bars, half of it gives ceil(1.5) = 2, and zero gives none. Bars are 1.6r
        // wide and dy tall, start 1.5dy in from the reference edge and repeat every 2dy, leaving a
        // gap of one dy between them.
        int chargeBars = (int) Math.ceil(Simulation.totalsByCategory[8] * 3.0 / ShipRegistry.portDefaults[8]);
        float offset = 1.5F * dy;

        for (int i = 0; i < chargeBars; i++) {
            v.fillRect(barX, top - offset, barW, dy, col2);
            offset = (float) (dy * 2.0 + offset);
        }
    }

    // Wind-turbine rotor rotated by one of four fixed matrices; the highlighted form gets
    // an arc behind it and other colours.
    public static void drawWindTurbineIcon(ChartView v, float cx, float cy, float r, int direction, int highlighted) {
        // Three-blade rotor in unit coordinates. The tips lie at (0, 1), (-0.866, -0.5) and
        // (0.866, -0.5), 120 degrees apart, and the vertices between them form each blade's narrow
        // root near the hub.
        float[][] blades = {
            { 0.0F, 1.0F }, { -0.2F, 0.2F }, { -0.0866F, 0.05F }, { -0.866F, -0.5F },
            { -0.07321F, -0.2732F }, { 0.0F, -0.1F }, { 0.866F, -0.5F }, { 0.2732F, 0.07321F },
            { 0.0866F, 0.05F },
        };
        // Four 2x2 matrices: the identity, rotations by 30 degrees one way and the other, and a
        // half turn. Each row is applied to the (x, y) of a blade vertex.
        float[][][] mat = {
            { { 1.0F, 0.0F }, { 0.0F, 1.0F } }, { { 0.86603F, 0.5F }, { -0.5F, 0.86603F } },
            { { 0.86603F, -0.5F }, { 0.5F, 0.86603F } }, { { -1.0F, 0.0F }, { 0.0F, -1.0F } },
        };
        float[] vx = new float[9];
        float[] vy = new float[9];
        float sx;
        float sy;

        if (v.scaleX <= v.scaleY) {
            sx = 1.0F;
            sy = v.scaleX / v.scaleY;
        } else {
            sx = v.scaleY / v.scaleX;
            sy = 1.0F;
        }

        // When highlighted, an ellipse with radii sx*r and sy*r is filled in colour 6 first, so
        // that the rotor is drawn over it.
        if (highlighted == 1) {
            v.fillEllipse(cx, cy, sx * r, sy * r, 6);
        }

        // direction selects the matrix modulo 4, so 5 uses the same matrix as 1. It must not be
        // negative, since Java's % would then yield a negative index.
        int rotation = direction % 4;
        // The hub radius is 0.1r and is used without sx or sy, unlike the blades.
        float dr = r * 0.1F;

        for (int i = 0; i < blades.length; i++) {
            // Each vertex is rotated in the square unit frame first and only then scaled per axis,
            // so the rotation is not distorted by the aspect correction.
            vx[i] = (mat[rotation][0][0] * blades[i][0] + mat[rotation][0][1] * blades[i][1]) * (sx * r) + cx;
            vy[i] = (mat[rotation][1][0] * blades[i][0] + mat[rotation][1][1] * blades[i][1]) * (sy * r) + cy;
        }

        int ringColor;

        // Highlighted icons use colour 7 for the blades, hub and hub ring. Plain icons use colour
        // 1 for the blades and ring and the kind-4 colour for the hub.
        if (highlighted == 1) {
            v.fillPolygon(vx, vy, blades.length, 7);
            v.fillCircle(cx, cy, dr, 7);
            ringColor = 7;
        } else {
            v.fillPolygon(vx, vy, blades.length, 1);
            v.fillCircle(cx, cy, dr, StageTables.kindColors[4]);
            ringColor = 1;
        }

        v.strokeEllipse(cx, cy, dr, dr, ringColor);
    }

    // Fills the band between two cumulative series (or between one series and zero when
    // prev < 0), clipped to the plot area, then places the band's label on the spot of the
    // longest runs where it keeps the most distance to the band's edges. The short label
    // is used when the long one does not fit.
    public static void drawSeriesArea(ChartView v, double[] ts, double[][] cols, int prev, int cur, int n,
                                      int fillColor, String longLabel, String shortLabel, int labelColor) {
        // The band polygon has at most 2n vertices (n + 2 when drawn from zero). The extra room
        // holds the crossing points added by the two clipping passes, and each pass stops writing
        // once the buffer is full.
        int capacity = n * 3 + 1;
        float[] py = new float[capacity];
        float[] px = new float[capacity];
        float[] screenX = new float[n];
        float[] curEdge = new float[n];
        float[] prevEdge = new float[n];
        float[] curClamped = new float[n];
        float[] prevClamped = new float[n];

        // Local copies of the view's mapping. Plot x comes from time through dx, the plot units
        // per time unit over the visible window. Plot y is (value - minVal) * yPerValue +
        // baseline. Screen coordinates are plot coordinates times scale plus offset. The caller
        // must set v.yPerValue beforehand.
        double windowStart = v.windowStart;
        float offsX = v.offsetX;
        float sx = v.scaleX;
        float left = v.marginLeft;
        float right = v.marginRight;
        float dx = (right - left) / (float)(v.windowEnd - windowStart);
        float offsY = v.offsetY;
        float sy = v.scaleY;
        float dy = v.yPerValue;
        float top = v.topLine;
        int mode = v.modeIndex;
        float minVal = v.baseMinValues[mode];
        float maxVal = v.rangeMax[mode];
        float baseline = v.baseline;
        int clipped;

        // prev < 0 draws the band between the cur row and zero. The polygon runs along cur from
        // left to right, then to zeroY at the last time and back to zeroY at the first time: n + 2
        // vertices. zeroY is where value 0 lands, so minVal -10 and dy 2 put it at baseline + 20.
        if (prev < 0) {
            float zeroY = baseline - dy * minVal;

            for (int s = 0; s < n; s++) {
                px[s] = (float)(ts[s] - windowStart) * dx + left;
                screenX[s] = px[s] * sx + offsX;
                py[s] = ((float)cols[cur][s] - minVal) * dy + baseline;
                // prevEdge and curEdge keep both band edges in screen coordinates for the label
                // placement further down; in the zero case prevEdge is the same at every sample.
                prevEdge[s] = sy * zeroY + offsY;
                curEdge[s] = py[s] * sy + offsY;
            }

            px[n] = (float)(ts[n - 1] - windowStart) * dx + left;
            py[n] = zeroY;
            px[n + 1] = dx * (float)(ts[0] - windowStart) + left;
            py[n + 1] = zeroY;
            clipped = n + 2;
        } else {
            // Otherwise the polygon runs along row prev from left to right and back along row cur
            // from right to left. These 2n vertices close into the band between the two rows.
            for (int s = 0; s < n; s++) {
                px[s] = (float)(ts[s] - windowStart) * dx + left;
                screenX[s] = sx * px[s] + offsX;
                py[s] = ((float)cols[prev][s] - minVal) * dy + baseline;
                prevEdge[s] = py[s] * sy + offsY;
                curEdge[s] = (((float)cols[cur][s] - minVal) * dy + baseline) * sy + offsY;
            }

            clipped = n;

            for (int s = n - 1; s >= 0; s--) {
                float val = (float)cols[cur][s];
                px[clipped] = (float)(ts[s] - windowStart) * dx + left;
                py[clipped] = (val - minVal) * dy + baseline;
                clipped++;
            }
        }

        // Clip the polygon against the top line.
        float[] bx = new float[capacity];
        float[] by = new float[capacity];
        // One pass of polygon clipping against the line y = topLine, where vertices with y less
        // than topLine are outside. The walk starts with the last vertex as predecessor, so the
        // closing edge back to vertex 0 is clipped too. Each switch between inside and outside
        // adds the crossing point.
        float prevLeft = px[clipped - 1];
        float prevAbove = py[clipped - 1];
        boolean wasAbove = prevAbove < top;
        int bn = 0;

        for (int i = 0; i < clipped; i++) {
            float x = px[i];
            float yv = py[i];

            if (yv < top) {
                if (!wasAbove) {
                    // t is the fraction of the way from the previous vertex to this one at which y
                    // reaches topLine. Example: a previous y of 10, a current y of 4 and topLine 8
                    // give t = 2/6 = 1/3. The new point is one third of the way along, at y = 10 -
                    // 6/3 = 8.
                    float t = (prevAbove - top) / (prevAbove - yv);

                    bx[bn] = t * x + (1.0F - t) * prevLeft;
                    by[bn] = top;
                    bn++;

                    // Once the buffer is full, the loop stops and any remaining vertices are
                    // dropped from the clipped polygon.
                    if (bn >= capacity) {
                        break;
                    }

                    wasAbove = true;
                }
            } else {
                if (wasAbove) {
                    // Coming back inside, the same fraction is measured from the previous vertex.
                    // The crossing is emitted before the inside vertex itself.
                    float t = (top - prevAbove) / (yv - prevAbove);

                    bx[bn] = t * x + (1.0F - t) * prevLeft;
                    by[bn] = top;
                    bn++;

                    if (bn >= capacity) {
                        break;
                    }

                    wasAbove = false;
                }

                bx[bn] = x;
                by[bn] = yv;
                bn++;

                if (bn >= capacity) {
                    break;
                }
            }

            prevLeft = x;
            prevAbove = yv;
        }

        // Clip the result against the baseline.
        int out = 0;

        // Second pass: the same scheme against y = baseline, with vertices whose y is greater than
        // the baseline outside. It needs at least 3 vertices from the first pass and writes its
        // result back into px and py, whose earlier contents are no longer read.
        if (bn >= 3) {
            float a = bx[bn - 1];
            float b = by[bn - 1];
            boolean wasBelow = b > baseline;

            for (int j = 0; j < bn; j++) {
                float ci = bx[j];
                float cj = by[j];

                if (cj > baseline) {
                    if (!wasBelow) {
                        // Fraction from the previous vertex at which y reaches the baseline. A
                        // previous y of 40, a current y of 60 and a baseline of 50 give t = 10/20
                        // = 0.5, the midpoint.
                        float t = (baseline - b) / (cj - b);

                        px[out] = t * ci + (1.0F - t) * a;
                        py[out] = baseline;
                        out++;

                        if (out >= capacity) {
                            break;
                        }

                        wasBelow = true;
                    }
                } else {
                    if (wasBelow) {
                        float t = (b - baseline) / (b - cj);

                        px[out] = t * ci + (1.0F - t) * a;
                        py[out] = baseline;
                        out++;

                        if (out >= capacity) {
                            break;
                        }

                        wasBelow = false;
                    }

                    px[out] = ci;
                    py[out] = cj;
                    out++;

                    if (out >= capacity) {
                        break;
                    }
                }

                a = ci;
                b = cj;
            }
        }

        // With fewer than 3 vertices there is no area to fill, and only the label step can follow.
        // The fill colour is an index into KeypadController.colors, and the path is built in
        // screen coordinates using the view's current scale and offset.
        if (out >= 3) {
            Paint pa = v.paint;
            pa.setColor(KeypadController.colors[fillColor]);
            pa.setStyle(Paint.Style.FILL);

            Path path = new Path();
            path.moveTo(v.scaleX * px[0] + v.offsetX, v.scaleY * py[0] + v.offsetY);

            for (int i = 1; i < out; i++) {
                path.lineTo(v.scaleX * px[i] + v.offsetX, v.scaleY * py[i] + v.offsetY);
            }

            path.close();
            v.canvas.drawPath(path, pa);
        }

        // An empty long label means fill only; the per-port bands of several charts pass "" to get
        // exactly that.
        if (longLabel.length() < 1) {
            return;
        }

        float density = KeypadController.density;
        // Labels are measured at 20 density-scaled pixels. measureText leaves its result in
        // v.textWidth and v.textHeight, which are read straight away because the next measurement
        // overwrites them.
        float pt = 20.0F * density;

        v.measureText(longLabel, Math.round(pt), 1);

        float half_w = v.textWidth * 0.5F;
        float half_h = v.textHeight * 0.5F;
        // Screen-y limits for a label centre that keeps half the label's height inside the plot.
        // limitBottom lies half a height inside the baseline, and limitTop half a height inside
        // the line for maxVal.
        float limitBottom = sy * baseline + offsY - half_h;
        float limitTop = ((maxVal - minVal) * dy + baseline) * sy + offsY + half_h;

        // Order each pair so curEdge holds the larger screen y, then clamp both to the plot.
        for (int i = 0; i < n; i++) {
            // After the swap, curEdge holds the larger screen y of the pair. The clamping below
            // keeps both values within [limitTop, limitBottom], so prevClamped is the band's top
            // and curClamped its bottom as the label placement sees them. With limits 20 and 200,
            // a value of 250 becomes 200 and 5 becomes 20.
            float a = curEdge[i];
            float b = prevEdge[i];

            if (a < b) {
                curEdge[i] = b;
                prevEdge[i] = a;
            }

            float upper = prevEdge[i];

            if (upper < limitBottom) {
                if (!(upper > limitTop)) {
                    upper = limitTop;
                }
            } else {
                upper = limitBottom;
            }

            prevClamped[i] = upper;

            float lower = curEdge[i];

            if (lower < limitBottom) {
                if (!(lower > limitTop)) {
                    lower = limitTop;
                }
            } else {
                lower = limitBottom;
            }

            curClamped[i] = lower;
        }

        // The long label's width is saved here because measuring the short label overwrites
        // v.textWidth.
        float w0 = v.textWidth;

        v.measureText(shortLabel, Math.round(pt), 1);

        String[] labels = { longLabel, shortLabel };
        float[] heights = { pt, pt };
        float[] widths = { w0, v.textWidth };
        // A band is tall enough at a sample where its clamped height is at least 3 plot units
        // expressed in screen pixels.
        float minBandHeight = 3.0F * sy;
        // Minimum run length in samples: n * 5 * scaleX / ((marginRight - marginLeft) * 0.01 *
        // viewWidth), rounded. Example: n 100, scaleX 10, margins 80 apart and viewWidth 1000 give
        // 5000 / 800 = 6.25, so a run needs 6 samples.
        int min_chunk = (int) Math.round((float) n * 5.0 * sx / ((double) (v.marginRight - v.marginLeft) * 0.01 * v.viewWidth));
        // Five ranked runs plus one spare slot, which the insertion shift below writes to when the
        // list is already full.
        int[] chunk_start = new int[6];
        int[] chunk_finis = new int[6];
        int[] chunk_lengt = new int[6];

        // Index n - 1 never starts or extends a run, so any run still open at the end closes
        // there. chunk_finis is the first failing index, and it is counted in the length.
        int sampleIndex = n - 1;
        boolean inChunk = false;
        int chunks = 0;
        int j = 0;

        // Collect the longest runs (at most 5) where the band is tall enough, longest first.
        for (int i = 0; i < n; i++) {
            if (curClamped[i] - prevClamped[i] >= minBandHeight && i < sampleIndex) {
                if (!inChunk) {
                    j = i;
                    inChunk = true;
                }
            } else if (inChunk) {
                // Insertion into the ranked list: entries shift down while the new run is longer,
                // or equally long with i <= chunk_start. Runs found earlier always start before i,
                // so a run of equal length keeps the earlier one ahead. Example: with lengths 10
                // and 8 stored, a new run of 9 moves the 8 to slot 2 and takes slot 1.
                int new_lengt = i - j + 1;

                if (new_lengt >= min_chunk) {
                    int k = chunks;

                    while (k - 1 >= 0) {
                        int l = chunk_lengt[k - 1];

                        if (!(new_lengt >= l && (new_lengt != l || i <= chunk_start[k - 1]))) {
                            break;
                        }

                        chunk_start[k] = chunk_start[k - 1];
                        chunk_finis[k] = chunk_finis[k - 1];
                        chunk_lengt[k] = chunk_lengt[k - 1];
                        k--;
                    }

                    // k == 5 means the new run is shorter than all five kept runs, and it is
                    // dropped. Otherwise it is inserted; if the list was already full, the run
                    // pushed into slot 5 falls off because chunks stays at 5.
                    if (k < 5) {
                        chunk_start[k] = j;
                        chunk_finis[k] = i;
                        chunk_lengt[k] = new_lengt;

                        if (chunks < 5) {
                            chunks++;
                        }
                    }
                }

                inChunk = false;
            }
        }

        // A candidate centre needs at least half the short label's width between itself and both
        // ends of its run. min_x and max_x are the plot edges in screen x.
        float half_w1 = widths[1] * 0.5F;
        float min_x = left * sx + offsX;
        float max_x = sx * right + offsX;
        float best_label_x = 0.0F;
        float best_label_y = 0.0F;
        int best_chunk = -1;
        float max_rating = 0.0F;

        // Every sample of every kept run is tried as a label centre, and the candidate with the
        // highest rating wins.
        for (int zj = 0; zj < chunks; zj++) {
            int first = chunk_start[zj];
            int last = chunk_finis[zj];
            int afterFirst = first + 1;
            int beforeLast = last - 1;
            float center = (screenX[first] + screenX[last]) * 0.5F;

            for (int c = first; c <= last; c++) {
                float upper = prevClamped[c];
                float lower = curClamped[c];

                if (lower - upper < minBandHeight) {
                    continue;
                }

                float x = screenX[c];
                float padding = x - screenX[first];

                // Candidates too close to the start of the run are skipped. Once the room to the
                // end of the run is too small, the rest of the run is abandoned, because later
                // samples lie further right whenever screen x grows with the index.
                if (padding < half_w1) {
                    continue;
                }

                float roomRight = screenX[last] - x;

                if (roomRight < half_w1) {
                    break;
                }

                // padding becomes the smallest of three distances: the room to the run's start,
                // the room to its end, and the distance to the nearer plot edge less one pixel.
                float edge = x - min_x - 1.0F;
                float edge_r = max_x - x - 1.0F;

                if (edge_r < edge) {
                    edge = edge_r;
                }

                if (!(roomRight < edge)) {
                    roomRight = edge;
                }

                if (!(padding < roomRight)) {
                    padding = roomRight;
                }

                // The walks left and right cover the samples under the long label, raising upper
                // to the largest prevClamped and lowering lower to the smallest curClamped: the
                // free vertical window across the label's width. Each walk stops short of the
                // run's inner ends. The range is then widened by two samples on each side, clamped
                // to 0 and n - 1, for the edge-distance checks.
                float halfLong = widths[0] * 0.5F;
                float l = x - halfLong;
                float r = halfLong + x;
                int from = c;

                while (true) {
                    int k = from - 1;

                    if (k <= afterFirst || screenX[k] < l) {
                        break;
                    }

                    if (prevClamped[k] > upper) {
                        upper = prevClamped[k];
                    }

                    if (curClamped[k] < lower) {
                        lower = curClamped[k];
                    }

                    from = k;
                }

                from -= 2;

                if (from < 0) {
                    from = 0;
                }

                int to = c;

                while (true) {
                    int k = to + 1;

                    if (k >= beforeLast || screenX[k] > r) {
                        break;
                    }

                    if (prevClamped[k] > upper) {
                        upper = prevClamped[k];
                    }

                    if (curClamped[k] < lower) {
                        lower = curClamped[k];
                    }

                    to = k;
                }

                to += 2;

                if (to > sampleIndex) {
                    to = sampleIndex;
                }

                float y0;

                // If the window has closed (upper beyond lower), the label uses the middle of the
                // band at c; otherwise it uses the middle of the common window.
                if (upper > lower) {
                    y0 = (prevClamped[c] + curClamped[c]) * 0.5F;
                } else {
                    y0 = (upper + lower) * 0.5F;
                }

                float bandTop = prevClamped[c];
                float bandBottom = curClamped[c];
                // y0 is then kept within the middle half of the band at c. With a top of 100 and a
                // bottom of 140, the limits are 110 and 130, so a y0 of 105 becomes 110.
                float lowLimit = bandBottom * 0.25F + bandTop * 0.75F;

                if (y0 < lowLimit) {
                    y0 = lowLimit;
                }

                float highLimit = bandBottom * 0.75F + bandTop * 0.25F;

                if (y0 > highLimit) {
                    y0 = highLimit;
                }

                float dist = screenX[last] - x;

                if (dist < padding) {
                    padding = dist;
                }

                dist = x - screenX[first];

                if (dist < padding) {
                    padding = dist;
                }

                // The squared-distance minimum starts from padding before padding is capped at
                // half the long label's width. The edge distances found below can only lower it.
                float minEdgeDistSq = padding * padding;

                if (!(padding < half_w)) {
                    padding = half_w;
                }

                // For each segment of both band edges near the candidate, the loop finds two
                // things: the squared distance from (x, y0) to the segment, and the horizontal
                // gaps where the edge crosses the label's top and bottom lines.
                for (int h = from; h < to; h++) {
                    int next = h + 1;
                    float segX0 = screenX[h];
                    float ex0 = segX0 - x;
                    float ex0sq = ex0 * ex0;
                    float segY0 = curEdge[h];
                    float ey0 = segY0 - y0;
                    float dist0 = ey0 * ey0 + ex0sq;
                    float segX1 = screenX[next];
                    float ex1 = segX1 - x;
                    float ex1sq = ex1 * ex1;
                    float segY1 = curEdge[next];
                    float ey1 = segY1 - y0;
                    float dist1 = ey1 * ey1 + ex1sq;
                    float segW = segX1 - segX0;
                    float segWsq = segW * segW;
                    float segH = segY1 - segY0;
                    float segLenSq = segH * segH + segWsq;
                    // t is the projection of the centre onto the segment, derived from the two
                    // endpoint distances: t = (d0 - d1 + L²) / 2L². Between 0 and 1 the foot of
                    // the perpendicular gives d0 - t²L²; otherwise the nearer endpoint counts.
                    // Example: segment (0,0)-(10,0) and point (3,4) give d0 25, d1 65, L² 100, t
                    // 0.3 and a squared distance of 16. A zero-length segment makes t NaN, and the
                    // NaN then fails the comparison below.
                    float t = (dist0 - dist1 + segLenSq) * 0.5F / segLenSq;

                    if (!(t <= 0.0F)) {
                        if (t >= 1.0F) {
                            dist0 = dist1;
                        } else {
                            dist0 -= t * t * segLenSq;
                        }
                    }

                    if (dist0 < minEdgeDistSq) {
                        minEdgeDistSq = dist0;
                    }

                    // Where the segment crosses the label's top and bottom lines.
                    if (segH != 0.0F) {
                        // a and b are the fractions along the segment where it meets y0 + half_h
                        // and y0 - half_h. When the two fractions straddle 0 or 1, that endpoint
                        // lies between the lines. The outside value is then moved just inside the
                        // segment (0.001 or 0.999), so the endpoint counts as a crossing.
                        float a = (y0 + half_h - segY0) / segH;
                        float b = (y0 - half_h - segY0) / segH;

                        if (b < 0.0F && a > 0.0F) {
                            b = 0.001F;
                        } else if (b > 1.0F && a < 1.0F) {
                            b = 0.999F;
                        }

                        if (a < 0.0F && b > 0.0F) {
                            a = 0.001F;
                        } else if (a > 1.0F && b < 1.0F) {
                            a = 0.999F;
                        }

                        // Each crossing inside the segment narrows padding to its horizontal
                        // distance from the centre. Padding thus ends as the clear width around x
                        // before an edge enters the label's height.
                        if (a > 0.0F && a < 1.0F) {
                            float gap = x - (a * segW + segX0);

                            if (gap < 0.0F) {
                                gap = -gap;
                            }

                            if (gap < padding) {
                                padding = gap;
                            }
                        }

                        if (b > 0.0F && b < 1.0F) {
                            float gap = x - (b * segW + segX0);

                            if (gap < 0.0F) {
                                gap = -gap;
                            }

                            if (gap < padding) {
                                padding = gap;
                            }
                        }
                    }

                    // The same distance and crossing tests for the band's other edge, prevEdge,
                    // reusing the horizontal terms of the segment.
                    float topY0 = prevEdge[h];
                    float ty0 = topY0 - y0;
                    float topY1 = prevEdge[next];
                    float ty1 = topY1 - y0;
                    float topH = topY1 - topY0;
                    float topDist0 = ty0 * ty0 + ex0sq;
                    float topDist1 = ty1 * ty1 + ex1sq;
                    float topLenSq = topH * topH + segWsq;
                    float u = (topDist0 - topDist1 + topLenSq) * 0.5F / topLenSq;

                    if (!(u <= 0.0F)) {
                        if (u >= 1.0F) {
                            topDist0 = topDist1;
                        } else {
                            topDist0 -= u * u * topLenSq;
                        }
                    }

                    if (topDist0 < minEdgeDistSq) {
                        minEdgeDistSq = topDist0;
                    }

                    if (topH != 0.0F) {
                        float a = (y0 + half_h - topY0) / topH;
                        float b = (y0 - half_h - topY0) / topH;

                        if (b < 0.0F && a > 0.0F) {
                            b = 0.001F;
                        } else if (b > 1.0F && a < 1.0F) {
                            b = 0.999F;
                        }

                        if (a < 0.0F && b > 0.0F) {
                            a = 0.001F;
                        } else if (a > 1.0F && b < 1.0F) {
                            a = 0.999F;
                        }

                        if (a > 0.0F && a < 1.0F) {
                            float gap = x - (a * segW + segX0);

                            if (gap < 0.0F) {
                                gap = -gap;
                            }

                            if (gap < padding) {
                                padding = gap;
                            }
                        }

                        if (b > 0.0F && b < 1.0F) {
                            float gap = x - (b * segW + segX0);

                            if (gap < 0.0F) {
                                gap = -gap;
                            }

                            if (gap < padding) {
                                padding = gap;
                            }
                        }
                    }
                }

                // padding decides the rating, and the closest edge distance only breaks near-ties,
                // scaled by 1e-5: padding 30 with a squared distance of 400 rates 30.004. A rating
                // must exceed the initial 0 to be kept.
                float rating = minEdgeDistSq * 1e-05F + padding;

                if (rating > max_rating) {
                    best_chunk = zj;
                    max_rating = rating;
                    best_label_x = x;
                    best_label_y = y0;
                } else if (rating == max_rating) {
                    float oldOffset = best_label_x - center;
                    float newOffset = x - center;

                    if (newOffset * newOffset < oldOffset * oldOffset) {
                        best_chunk = zj;
                        max_rating = rating;
                        best_label_x = x;
                        best_label_y = y0;
                    }
                }
            }
        }

        // No candidate was found, so no label is drawn.
        if (best_chunk < 0) {
            return;
        }

        // The long label's size scales with the rating. With pt 40 (density 2) and a long width of
        // 200, a rating of 100 gives 40 * 1.8 * 100 / 200 = 36. That exceeds 15 * density = 30, so
        // the long label is drawn at 36; it never goes above pt.
        float size = heights[0] * 1.8F * max_rating / widths[0];
        String text;
        float fs;

        if (size > density * 15.0F) {
            fs = size > pt ? pt : size;
            text = labels[0];
        } else {
            // Otherwise the short label is fitted. A rating of 60 and a short width of 100 give a
            // fit of 1.2, capped at 1, so alt is 0.9 * 40 = 36. That beats 10 * density = 20 and
            // is drawn at 36; at or below the limit, nothing is drawn.
            float fit = max_rating * 2.0F / widths[1];
            float alt = (!(fit > 1.0F) ? fit : 1.0F) * 0.9F * heights[1];

            if (!(alt > density * 10.0F)) {
                return;
            }

            fs = alt > pt ? pt : alt;
            text = labels[1];
        }

        // The chosen position is in screen coordinates, built from screenX and the clamped edges.
        v.drawScreenText(text, best_label_x, best_label_y, fs, 0.5F, 0.5F, labelColor);
    }

    /**
     * Draws a polyline through (ts[i], cols[i]), mapped so that x0..x1 fill
     * marginLeft..marginRight and y0..y1 run from the baseline to topLine. It is drawn segment by
     * segment, with each segment clipped to the plot rectangle. Fewer than 2 points draw nothing.
     */
    public static void drawClippedLine(ChartView v, double[] ts, double[] cols, int n, double x0, double x1, double y0, double y1, int col) {
        if (n < 2) {
            return;
        }

        float[] px = new float[n + 2];
        float[] py = new float[n + 2];

        float left = v.marginLeft;
        float right = v.marginRight;
        float dx = (right - left) / (float)(x1 - x0);

        float top = v.topLine;
        float bottom = v.baseline;
        // dy maps y0 to the baseline and y1 to topLine. Example: baseline 100, topLine 20, y0 0
        // and y1 40 give dy -2, so a value of 10 lands at 80.
        float dy = (top - bottom) / (float)(y1 - y0);

        for (int i = 0; i < n; i++) {
            px[i] = (float)(left + (ts[i] - x0) * dx);
            py[i] = (float)(bottom + (cols[i] - y0) * dy);
        }

        for (int sampleIndex = 1; sampleIndex < n; sampleIndex++) {
            float q0 = px[sampleIndex - 1];
            float r0 = py[sampleIndex - 1];
            float q1 = px[sampleIndex];
            float r1 = py[sampleIndex];

            // Horizontal clipping: a segment with both ends at or left of the left margin, or both
            // at or right of the right one, is skipped. Otherwise an outside start is moved along
            // the segment to the margin. Example: q0 -5, q1 15 and left 0 give t 0.25, and r0
            // moves a quarter of the way toward r1.
            if (q0 <= left) {
                if (q1 <= left) {
                    continue;
                }

                float t = (left - q0) / (q1 - q0);

                r0 = t * r1 + (1.0F - t) * r0;
                q0 = left;
            } else if (q0 >= right) {
                if (q1 >= right) {
                    continue;
                }

                float t = (q0 - right) / (q0 - q1);

                r0 = t * r1 + (1.0F - t) * r0;
                q0 = right;
            }

            // The end point is clipped against the margins using the already clipped start, so
            // both ends finish within [marginLeft, marginRight].
            if (q1 <= left) {
                float t = (left - q1) / (q0 - q1);

                r1 = t * r0 + (1.0F - t) * r1;
                q1 = left;
            } else if (q1 >= right) {
                float t = (q1 - right) / (q1 - q0);

                r1 = t * r0 + (1.0F - t) * r1;
                q1 = right;
            }

            // The same clipping for y against topLine and the baseline. Points exactly on a line
            // count as outside, so a segment lying along topLine or the baseline is not drawn.
            if (r0 <= top) {
                if (r1 <= top) {
                    continue;
                }

                float t = (top - r0) / (r1 - r0);

                q0 = t * q1 + (1.0F - t) * q0;
                r0 = top;
            } else if (r0 >= bottom) {
                if (r1 >= bottom) {
                    continue;
                }

                float t = (r0 - bottom) / (r0 - r1);

                q0 = t * q1 + (1.0F - t) * q0;
                r0 = bottom;
            }

            if (r1 <= top) {
                float t = (top - r1) / (r0 - r1);

                q1 = t * q0 + (1.0F - t) * q1;
                r1 = top;
            } else if (r1 >= bottom) {
                float t = (r1 - bottom) / (r1 - r0);

                q1 = t * q0 + (1.0F - t) * q1;
                r1 = bottom;
            }

            v.drawLine(q0, r0, q1, r1, col);
        }
    }

    /** Rows: 0: daily row 20 averaged over a day and weighted by time of day.
     * 1: daily row 20 averaged over a shorter window. 2: daily row 20 itself.
     * Then one row per kind-11 port (subtracted) and per kind-10 port (added).
     * Row 1 is stacked on row 0 and each row from 3 on on the one before. */
    public static void drawDemandChart(ChartView v, int pass_n) {
        Simulation g = v.simulation;
        double[][] cols = Simulation.dailyValues;
        int[] portCounts = ShipRegistry.portCounts;
        int[][] portsByKind = ShipRegistry.portsByKind;

        // Values are divided by 1000 for the axis labels in drawAxis.
        v.unitScale = 1000.0F;

        // Window and bin geometry from the view: n bins of binWidth starting at firstBinStart, and
        // sampleCount samples from firstSampleIndex, spaced timeStep apart and starting at time
        // firstBinStart.
        int n = v.binCount;
        int sampleIndex = v.firstSampleIndex;
        int sampleCount = v.sampleCount;
        double x0 = v.windowStart;
        double x1 = v.windowEnd;
        double v_start = v.firstBinStart;
        double step_size = v.binWidth;
        double step_time = v.timeStep;

        int[] binSamples = new int[n];

        // Three derived rows, then one row per kind-11 port and one row per kind-10 port.
        int nTracks = portCounts[10] + 3 + portCounts[11];
        double[][] y = new double[nTracks][n];
        double[] dts = new double[n];

        for (int i = 0; i < n; i++) {
            // Each bin's time is its centre. n must be at least 2, because the edge blending reads
            // bins 1 and n - 2.
            dts[i] = step_size * (0.5 + (double)i) + v_start;
            binSamples[i] = 0;

            for (int j = 0; j < nTracks; j++) {
                y[j][i] = 0;
            }
        }

        // Window half-widths in samples. With timeStep 1 they are 24/2 = 12 and 6/2 = 3; with
        // timeStep 0.25 they are 96/2 = 48 and 24/2 = 12.
        int half_day = (int) Math.round(24.0 / step_time) / 2;
        int halfShortWindow = (int) Math.round(6.0 / step_time) / 2;

        // t and sampleIndex advance together while sampleCount counts down. A sample past the last
        // bin is skipped, but it still advances both.
        for (double t = v_start; sampleCount-- > 0; t += step_time, sampleIndex++) {
            // Example: binWidth 24 and t 30 after the start put the sample in bin floor(1.25) = 1.
            int cur_bin = (int) Math.floor((t - v_start) / step_size);

            if (cur_bin >= n) {
                continue;
            }

            // The window is clamped to [0, stepCount), so near the ends it is shorter; len follows
            // the clamped bounds, so the average still divides by the samples actually summed.
            int from = sampleIndex - half_day;

            if (from < 0) {
                from = 0;
            }

            int to = sampleIndex + half_day;

            if (to > Simulation.stepCount) {
                to = Simulation.stepCount;
            }

            int len = to - from;
            double windowSum = 0.0;

            for (; from < to; from++) {
                windowSum += cols[20][from];
            }

            double dayAverage = windowSum / (double) len;

            // Time-of-day weight: 0.5 at hour 13, falling smoothly to -0.5 at hour 1.
            double p = ((t - 1.0) % 24.0 - 12.0) / 12.0;

            // Folding p to |p| makes the weight symmetric around hour 13, with p = 1 at hour 1.
            if (p < 0.0) {
                p = -p;
            }

            double p2 = p * p;
            // The polynomial is 35p⁴ - 84p⁵ + 70p⁶ - 20p⁷. It rises from 0 at p = 0 to 1 at p = 1
            // and is 0.5 at p = 0.5. Row 0 therefore receives 0.4 times the day average at hour
            // 13, 0.3 at hours 7 and 19, and 0.2 at hour 1.
            double dayWeight = 0.5 - ((70.0 * p + p2 * -20.0 - 84.0) * p + 35.0) * (p2 * p2);

            y[0][cur_bin] = (dayWeight * 0.2 + 0.3) * dayAverage + y[0][cur_bin];

            from = sampleIndex - halfShortWindow;

            if (from < 0) {
                from = 0;
            }

            to = sampleIndex + halfShortWindow;

            if (to > Simulation.stepCount) {
                to = Simulation.stepCount;
            }

            len = to - from;
            windowSum = 0.0;

            for (; from < to; from++) {
                windowSum += cols[20][from];
            }

            // Row 1 receives 0.4 times the short-window average; row 2 receives the raw sample.
            y[1][cur_bin] = windowSum / (double) len * 0.4 + y[1][cur_bin];
            y[2][cur_bin] += cols[20][sampleIndex];

            // Port rows start at index 3: kind-11 ports come first with their flow subtracted,
            // then kind-10 ports with their flow added, each in portsByKind order.
            int zj = 3;

            for (int i = 0; i < portCounts[11]; i++, zj++) {
                y[zj][cur_bin] -= Simulation.portFlow[portsByKind[11][i]][sampleIndex];
            }

            for (int i = 0; i < portCounts[10]; i++, zj++) {
                y[zj][cur_bin] += Simulation.portFlow[portsByKind[10][i]][sampleIndex];
            }

            // binSamples counts the samples added to each bin, for the averaging below.
            binSamples[cur_bin]++;
        }

        // average over number of samples taken in this interval
        for (int j = 0; j < n; j++) {
            // Bins that received no samples keep 0.
            if (binSamples[j] > 0) {
                for (int i = 0; i < nTracks; i++) {
                    y[i][j] /= (double)(binSamples[j]);
                }
            }
        }

        // deal with the part of the first/last bar out of the range

        double xa = (x0 - dts[0]) / step_size;
        // Linear interpolation through the first two bin centres, evaluated at the window start.
        // Example: centre 12, binWidth 24 and windowStart 18 give xa 0.25, so the first value
        // becomes 0.75 * bin0 + 0.25 * bin1. The first time is then moved to windowStart, so the
        // band starts exactly at the plot edge.
        double xb = 1.0 - xa;

        for (int i = 0; i < nTracks; i++) {
            y[i][0] = xa * y[i][1] + xb * y[i][0];
        }

        dts[0] = x0;

        // The same interpolation at the window end, using bins n - 2 and n - 1, after which the
        // last time moves to windowEnd.
        xa = (dts[n - 1] - x1) / step_size;
        xb = 1.0 - xa;

        for (int i = 0; i < nTracks; i++) {
            y[i][n - 1] = xa * y[i][n - 2] + xb * y[i][n - 1];
        }

        dts[n - 1] = x1;

        // add cumulative sums
        for (int i = 0; i < n; i++) {
            // Row 1 stacks on row 0. Row 2 is not stacked on either, and the port rows stack onto
            // row 2, so the last row is row 2 plus the kind-10 flows minus the kind-11 flows.
            y[1][i] += y[0][i];
        }

        for (int j = 3; j < nTracks; j++) {
            for (int i = 0; i < n; i++) {
                y[j][i] += y[j - 1][i];
            }
        }

        // dataMin and dataMax come from the last row only. Every pass sets them, and any pass
        // other than 1 returns here without drawing.
        v.dataMax = v.dataMin = y[nTracks - 1][0];

        for (int i = 1; i < n; i++) {
            if (v.dataMin > y[nTracks - 1][i]) {
                v.dataMin = y[nTracks - 1][i];
            }

            if (v.dataMax < y[nTracks - 1][i]) {
                v.dataMax = y[nTracks - 1][i];
            }
        }

        if (pass_n != 1) {
            return;
        }

        v.drawBackground(117);

        float min_val = v.baseMinValues[v.modeIndex];
        float max_val = v.rangeMax[v.modeIndex];
        float low_ray = v.baseline;
        // yPerValue is set before the bands are drawn, because drawSeriesArea reads it.
        v.yPerValue = (v.topLine - low_ray) / (max_val - min_val);

        // Row 0 is drawn from zero (prev is -1), and each later row between itself and the row
        // before it. Colours and labels are indexed by row: long labels from 56 and short labels
        // from 61.
        for (int it = 0; it < nTracks; ++it) {
            drawSeriesArea(v, dts, y, it - 1, it, n, StageTables.demandColors[it], v.labels[it + 56], v.labels[it + 61],
                    StageTables.labelColors[0]);
        }

        float ww0 = v.scaleX;
        float hh0 = v.scaleY;
        // Icon placement uses the same aspect factor as the icons. 10 / scaleX plot units equal 10
        // screen units from the left margin.
        float axis_scale = ww0 < hh0 ? 1.0F : hh0 / ww0;
        float ground_x = 10.0F / ww0 + v.marginLeft;
        float width = 9.0F * axis_scale;
        float hum_x = ground_x + width;
        float hum_y = v.topLine + 16.0F;

        // The tank icon in position 1 prints the first kind-10 port's amount as a percentage; the
        // car icon in position 2 prints the category-11 total.
        drawDemandReductionIcon(v, hum_x, hum_y, 9.0F, 1, 29);

        float droplet_x = axis_scale * 8.5F + (15.0F / ww0 + (width + hum_x));
        float droplet_y = v.topLine + 16.5F;

        drawElectricCarIcon(v, droplet_x, droplet_y, 8.5F, 2, 123);

        drawAxis(v, min_val, max_val, v.labels[6], v.axisLabelX);
        drawTimeAxis(v);

        // The legend prefix depends on the bin width; see timeSpanLabel.
        String legend = timeSpanLabel(v, step_size) + v.labels[17];
        drawCenteredText(v, legend, 3.0F, 5.0F);
    }

    /** Kind-9 ports stacked; every row gets the sun-load series scaled by entry 3 of
     * parameter set 23. Each port is also outlined in its own colour. */
    public static void drawHydrogenChart(ChartView v, int pass_n) {
        Simulation g = v.simulation;
        CurveCoefficients[] curves = Simulation.curves;
        PortInfo[] ships = ShipRegistry.registry;
        int[][] portsByKind = ShipRegistry.portsByKind;

        int tracks = ShipRegistry.portCounts[9];
        // portIds is sized by shipCount, but only its first tracks entries are filled.
        int[] portIds = new int[ShipRegistry.shipCount];

        for (int i = 0, j = 0; i < tracks; i++) {
            portIds[j++] = portsByKind[9][i];
        }

        int n = v.binCount;
        int sampleIndex = v.firstSampleIndex;
        int sampleCount = v.sampleCount;
        double x0 = v.windowStart;
        double x1 = v.windowEnd;
        double v_start = v.firstBinStart;
        double step_size = v.binWidth;
        double step_time = v.timeStep;
        int[] binSamples = new int[n];

        double[][] y = new double[tracks][n];
        double[] dts = new double[n];

        for (int i = 0; i < n; i++) {
            dts[i] = step_size * (0.5 + (double)i) + v_start;
            binSamples[i] = 0;
        }

        for (int i = 0; i < tracks; i++) {
            for (int j = 0; j < n; j++) {
                y[i][j] = 0;
            }
        }

        // Entry 3 of parameter set 23 is read as a percentage, so 40 becomes 0.4.
        double solar_prop = Simulation2.parameterSets[23].values[3].value * 1.0E-2;

        for (double t = v_start; sampleCount-- > 0; t += step_time, sampleIndex++) {
            int cur_bin, prev_bin = (int) Math.floor((t - v_start) / step_size);

            if (prev_bin >= n) {
                continue;
            }

            cur_bin = prev_bin;

            // Every row receives the same scaled hydrogenLevels sample, so after stacking, row i
            // holds i + 1 times that series.
            for (int ei = 0; ei < tracks; ei++) {
                y[ei][cur_bin] += Simulation.hydrogenLevels[sampleIndex] * solar_prop;
            }

            binSamples[cur_bin]++;
        }

        // average over number of samples taken in this interval
        for (int j = 0; j < n; j++) {
            if (binSamples[j] > 0) {
                for (int i = 0; i < tracks; i++) {
                    y[i][j] /= (double)(binSamples[j]);
                }
            }
        }

        // deal with the part of the first/last bar out of the range

        double xa = (x0 - dts[0]) / step_size;
        double xb = 1.0 - xa;

        for (int i = 0; i < tracks; i++) {
            y[i][0] = xa * y[i][1] + xb * y[i][0];
        }

        dts[0] = x0;

        xa = ((dts[n - 1] - x1) / step_size);
        xb = 1.0 - xa;

        for (int i = 0; i < tracks; i++) {
            y[i][n - 1] = xa * y[i][n - 2] + xb * y[i][n - 1];
        }

        dts[n - 1] = x1;

        // add cumulative sums
        for (int j = 1; j < tracks; j++) {
            for (int i = 0; i < n; i++) {
                y[j][i] += y[j - 1][i];
            }
        }

        // With no kind-9 ports, the data range is left as it was.
        if (tracks > 0) {
            v.dataMax = v.dataMin = y[tracks - 1][0];

            for (int i = 1; i < n; i++) {
                if (v.dataMin > y[tracks - 1][i]) {
                    v.dataMin = y[tracks - 1][i];
                }

                if (v.dataMax < y[tracks - 1][i]) {
                    v.dataMax = y[tracks - 1][i];
                }
            }
        }

        if (pass_n != 1) {
            return;
        }

        int[] lineColors = new int[tracks];
        int[] fillColors = new int[tracks];
        float totalCapacity = 0.0F;

        for (int i = 0; i < tracks; i++) {
            int mm = portIds[i];
            int kind = ships[mm].kind;

            lineColors[i] = StageTables.kindColors[kind];
            // Rows of kind 9 share one fill colour; rows of any other kind alternate between two.
            fillColors[i] = (kind == 9) ? StageTables.hydrogenColors[2] : StageTables.hydrogenColors[i % 2];

            // totalCapacity sums the amounts of the listed ports.
            totalCapacity += (float) ships[mm].amount;
        }

        if (totalCapacity < 1.0F) {
            totalCapacity = 1.0F; // avoid division by 0 later
        }

        // Unlike the other charts, values are not divided by 1000 on the axis.
        v.unitScale = 1.0F;

        float min_val = v.baseMinValues[v.modeIndex];
        float max_val = v.rangeMax[v.modeIndex];
        float low_ray = v.baseline;

        v.yPerValue = (v.topLine - low_ray) / (max_val - min_val);

        v.drawBackground(116);

        for (int it = 0; it < tracks; ++it) {
            // Fill only: empty labels, so drawSeriesArea returns before any label placement.
            drawSeriesArea(v, dts, y, it - 1, it, n, fillColors[it], "", "", 1);
        }

        float ww0 = v.scaleX;
        float hh0 = v.scaleY;
        float axis_scale = (ww0 < hh0 ? 1.0F : (hh0 / ww0));
        float temp_x = axis_scale * 11.0F + (20.0F / ww0 + v.marginLeft);
        float temp_y = v.topLine + 16.0F;

        drawHydrogenIcon(v, temp_x, temp_y, 11.0F, StageTables.iconColors[9], 111);

        // The capacity is shown in thousands, with one decimal below 10 and none from 10 up. 12345
        // gives round(123.45) * 0.1 = 12.3, printed as "12"; 4567 gives 4.6, printed as "4.6".
        double shown = Math.round(totalCapacity * 0.01) * 0.1;

        String generation = (shown < 10.0) ? String.format(defaultLocale, "%.1f " + v.labels[6], shown)
                : String.format(defaultLocale, "%.0f " + v.labels[6], shown);

        v.drawScaledText(generation, temp_x, temp_y, 5.0F, 0.5F, 0.5F, 1);

        for (int it = 0; it < tracks; ++it) {
            // The outlines are drawn after all the fills so that no band covers them, using the
            // same value range as the fills.
            drawClippedLine(v, dts, y[it], n, x0, x1, min_val, max_val, lineColors[it]);
        }

        // The axis labels divide the range by the total capacity, while the bands stay plotted in
        // absolute values.
        drawAxis(v, min_val / totalCapacity, max_val / totalCapacity, v.labels[55], v.axisLabelX);
        drawTimeAxis(v);

        String legend = timeSpanLabel(v, step_size) + v.labels[53];
        drawCenteredText(v, legend, 3.0F, 5.0F);
    }

    /** Rows 0-2: primary flow of the port groups of kinds 0, 3 and 2. Row 3: their
     * secondary flow. Row 4: the per-kind flow of those kinds. Row 5: their tertiary flow.
     * All rows are stacked; the ratio of the total to the capacity of kind 15 is printed. */
    public static void drawSolarChart(ChartView v, int pass_n) {
        Simulation g = v.simulation;
        CurveCoefficients[] curves = Simulation.curves;
        int[] portCounts = ShipRegistry.portCounts;
        int[][] portsByKind = ShipRegistry.portsByKind;
        // Rows 0, 1 and 2 take the ports of kinds 0, 3 and 2, in that order.
        int[] grps = { 0, 3, 2 };

        v.unitScale = 1000.0F;

        int n = v.binCount;
        int sampleIndex = v.firstSampleIndex;
        int sampleCount = v.sampleCount;
        double x0 = v.windowStart;
        double x1 = v.windowEnd;
        double v_start = v.firstBinStart;
        double step_size = v.binWidth;
        double step_time = v.timeStep;
        int[] binSamples = new int[n];
        int nTracks = 6;
        double[][] y = new double[nTracks][n];
        double[] dts = new double[n];
        double total = 0.0;

        for (int i = 0; i < n; i++) {
            dts[i] = step_size * (0.5 + (double)i) + v_start;
            binSamples[i] = 0;

            for (int j = 0; j < nTracks; j++) {
                y[j][i] = 0;
            }
        }

        double t = v_start;

        // Here step counts up, unlike the countdown loops of the other charts. Samples past the
        // last bin still advance t and sampleIndex.
        for (int step = 0; step < sampleCount; step++, t += step_time, sampleIndex++) {
            int cur_bin = (int) Math.floor((t - v_start) / step_size);

            if (cur_bin >= n) {
                continue;
            }

            // For each port in the group, its flow goes to the group's row, its battery charge
            // flow to row 3 and its curtailed flow to row 5. The per-kind store charge goes to row
            // 4. total sums flow, battery charge and store charge, but only for samples that fall
            // into a bin.
            for (int ei = 0; ei < grps.length; ei++) {
                int kind = grps[ei];

                for (int ej = 0; ej < portCounts[kind]; ej++) {
                    int ek = portsByKind[kind][ej];
                    double[] flow = Simulation.portFlow[ek];
                    double[] secondary = Simulation.batteryChargeFlow[ek];

                    y[ei][cur_bin] += flow[sampleIndex];
                    y[3][cur_bin] += secondary[sampleIndex];
                    y[5][cur_bin] += Simulation.curtailedFlow[ek][sampleIndex];
                    total = flow[sampleIndex] + secondary[sampleIndex] + total;
                }

                double[] kindFlow = Simulation.storeChargeByKind[kind];

                y[4][cur_bin] += kindFlow[sampleIndex];
                total += kindFlow[sampleIndex];
            }

            binSamples[cur_bin]++;
        }

        // average over number of samples taken in this interval
        for (int j = 0; j < n; j++) {
            if (binSamples[j] > 0) {
                for (int i = 0; i < nTracks; i++) {
                    y[i][j] /= (double)(binSamples[j]);
                }
            }
        }

        // deal with the part of the first/last bar out of the range

        double xa = (x0 - dts[0]) / step_size;
        double xb = 1.0 - xa;

        for (int i = 0; i < nTracks; i++) {
            y[i][0] = xa * y[i][1] + xb * y[i][0];
        }

        dts[0] = x0;

        xa = ((dts[n - 1] - x1) / step_size);
        xb = 1.0 - xa;

        for (int i = 0; i < nTracks; i++) {
            y[i][n - 1] = xa * y[i][n - 2] + xb * y[i][n - 1];
        }

        dts[n - 1] = x1;

        // add cumulative sums
        for (int j = 1; j < nTracks; j++) {
            for (int i = 0; i < n; i++) {
                y[j][i] += y[j - 1][i];
            }
        }

        // After stacking, row 5 is the top of the stack and sets the data range.
        v.dataMax = v.dataMin = y[5][0];

        for (int i = 1; i < n; i++) {
            if (v.dataMin > y[5][i]) {
                v.dataMin = y[5][i];
            }

            if (v.dataMax < y[5][i]) {
                v.dataMax = y[5][i];
            }
        }

        if (pass_n != 1) {
            return;
        }

        // fills, shades, tops and bots are parallel per row. Rows 0-2 use the solar colours, label
        // colour 0 and the labels of kinds 0, 3 and 2. Rows 3-5 use series 15, 16 and 18.
        int[] fills = {
            StageTables.solarColors[0], StageTables.solarColors[1], StageTables.solarColors[2],
            StageTables.seriesColors[15], StageTables.seriesColors[16], StageTables.seriesColors[18],
        };
        int[] shades = {
            StageTables.labelColors[0], StageTables.labelColors[0], StageTables.labelColors[0],
            StageTables.labelColors[15], StageTables.labelColors[16], StageTables.labelColors[18],
        };
        String[] tops = {
            v.longLabels[0], v.longLabels[3], v.longLabels[2], v.longLabels[15], v.longLabels[16], v.longLabels[18],
        };
        String[] bots = {
            v.shortLabels[0], v.shortLabels[3], v.shortLabels[2], v.shortLabels[15], v.shortLabels[16], v.shortLabels[18],
        };

        v.drawBackground(115);

        float minVal, maxVal;

        // calculate our coordinates
        minVal = v.baseMinValues[v.modeIndex];
        maxVal = v.rangeMax[v.modeIndex];
        v.yPerValue = (v.topLine - v.baseline) / (maxVal - minVal);

        for (int it = 0; it < nTracks; ++it) {
            drawSeriesArea(v, dts, y, it - 1, it, n, fills[it], tops[it], bots[it], shades[it]);
        }

        float ww0 = v.scaleX, hh0 = v.scaleY;
        float temp_x = (ww0 < hh0 ? 1.0F : (hh0 / ww0)) * 10.0F + (20.0F / ww0 + v.marginLeft);
        float temp_y = v.topLine + 16.0F;

        drawSolarPanelIcon(v, temp_x, temp_y, 10.0F, 8, 9);

        // The category-15 total is printed in thousands like the other capacities and also divides
        // the ratio below.
        double capacity = Simulation.getCategoryTotal(15);
        double shown = Math.round(0.01 * capacity) * 0.1;

        v.drawScaledText(shown < 10.0 ? String.format(defaultLocale, "%.1f " + v.labels[6], shown)
                : String.format(defaultLocale, "%.0f " + v.labels[6], shown), temp_x, temp_y, 5.0F, 0.5F, 0.5F, 1);

        drawAxis(v, minVal, maxVal, v.labels[6], v.axisLabelX);
        drawTimeAxis(v);

        String legend = timeSpanLabel(v, step_size) + v.labels[16];
        drawCenteredText(v, legend, 3.0F, 5.0F);
        // Ratio of the summed total to sampleCount times the capacity: 12000 over 24 samples at a
        // capacity of 1000 prints 0.50. The divisor counts all samples, including any skipped for
        // lying past the last bin.
        drawCenteredText(v, String.format(defaultLocale, v.labels[15] + ": %.2f", total / ((double) sampleCount * capacity)),
                8.0F, 4.0F);
    }

    /** The 23 daily rows, drawn as bands between selected rows depending on which
     * port kinds exist. */
    public static void drawBalanceChart(ChartView v, int pass_n) {
        Simulation g = v.simulation;
        CurveCoefficients[] curves = Simulation.curves;
        int[] portCounts = ShipRegistry.portCounts;
        double[][] cols = Simulation.dailyValues;

        // Axis captions for this chart use text size 4.
        v.labelTextSize = 4.0F;

        int n = v.binCount;
        int sampleIndex = v.firstSampleIndex;
        int sampleCount = v.sampleCount;
        double x0 = v.windowStart;
        double x1 = v.windowEnd;
        double v_start = v.firstBinStart;
        double step_size = v.binWidth;
        double step_time = v.timeStep;

        // A negative bin count returns before any array is allocated.
        if (n < 0) {
            return;
        }

        int[] binSamples = new int[n];
        // All 23 rows of dailyValues are averaged per bin and used as they are, without cumulative
        // sums, so each band lies between two rows exactly as given.
        double[][] y = new double[23][n];
        double[] dts = new double[n];

        for (int i = 0; i < n; i++) {
            dts[i] = step_size * (0.5 + (double)i) + v_start;
            binSamples[i] = 0;

            for (int j = 0; j < 23; j++) {
                y[j][i] = 0;
            }
        }

        for (double t = v_start; sampleCount-- > 0; t += step_time, sampleIndex++) {
            int cur_bin = (int) Math.floor((t - v_start) / step_size);

            if (cur_bin >= n) {
                continue;
            }

            for (int ei = 0; ei < 23; ei++) {
                y[ei][cur_bin] += cols[ei][sampleIndex];
            }

            binSamples[cur_bin]++;
        }

        // average over number of samples taken in this interval
        for (int j = 0; j < n; j++) {
            if (binSamples[j] > 0) {
                for (int i = 0; i < 23; i++) {
                    y[i][j] /= (double)(binSamples[j]);
                }
            }
        }

        // deal with the part of the first/last bar out of the range

        double xa = (x0 - dts[0]) / step_size;
        double xb = 1.0 - xa;

        for (int i = 0; i < 23; i++) {
            y[i][0] = xa * y[i][1] + xb * y[i][0];
        }

        dts[0] = x0;

        xa = ((dts[n - 1] - x1) / step_size);
        xb = 1.0 - xa;

        for (int i = 0; i < 23; i++) {
            y[i][n - 1] = xa * y[i][n - 2] + xb * y[i][n - 1];
        }

        dts[n - 1] = x1;

        // Row 18 sets the data range.
        v.dataMax = v.dataMin = y[18][0];

        for (int i = 1; i < n; i++) {
            if (v.dataMin > y[18][i]) {
                v.dataMin = y[18][i];
            }

            if (v.dataMax < y[18][i]) {
                v.dataMax = y[18][i];
            }
        }

        if (pass_n != 1) {
            return;
        }

        v.drawBackground(5);
        v.unitScale = 1000.0F;

        float min_val = v.baseMinValues[v.modeIndex];
        float max_val = v.rangeMax[v.modeIndex];
        v.yPerValue = (v.topLine - v.baseline) / (max_val - min_val);

        int[] shades = StageTables.labelColors;
        int[] fills = StageTables.seriesColors;
        String[] tops = v.longLabels;
        String[] bots = v.shortLabels;

        // For positions 1-7 of permutationOrder, the kind at that position gets a band from row it
        // to row it + 1 when it has ports. The band uses the colour of row it + 1 and the labels
        // of the kind.
        for (int it = 1; it < 8; it++) {
            int kind = TableConstants.permutationOrder[it];

            if (portCounts[kind] > 0) {
                int next = it + 1;
                drawSeriesArea(v, dts, y, it, next, n, fills[next], tops[kind], bots[kind], shades[kind]);
            }
        }

        // Rows 0 and 1 (first from zero, then from row 0 to row 1) are drawn only when coal or gas
        // energy exceeds 1. They use labels 12 and 13 and label colour 1.
        if (Simulation.coalEnergy > 1.0 || Simulation.gasEnergy > 1.0) {
            drawSeriesArea(v, dts, y, -1, 0, n, fills[0], tops[12], bots[12], 1);
            drawSeriesArea(v, dts, y, 0, 1, n, fills[1], tops[13], bots[13], 1);
        }

        // Each following band depends on the port kind whose labels it carries. Kind 8 gates two
        // bands, 10-11 and 14-15; the 15-16 and 16-17 pair also needs a positive hydrogen total.
        if (portCounts[9] > 0) {
            drawSeriesArea(v, dts, y, 9, 10, n, fills[10], tops[9], bots[9], shades[9]);
        }

        if (portCounts[8] > 0) {
            drawSeriesArea(v, dts, y, 10, 11, n, fills[11], tops[8], bots[8], shades[8]);
        }

        if (portCounts[0] > 0) {
            drawSeriesArea(v, dts, y, 12, 13, n, fills[13], tops[0], bots[0], shades[0]);
        }

        if (portCounts[10] > 0) {
            drawSeriesArea(v, dts, y, 13, 14, n, fills[14], tops[10], bots[10], shades[10]);
        }

        if (portCounts[8] > 0) {
            drawSeriesArea(v, dts, y, 14, 15, n, fills[15], tops[15], bots[15], shades[15]);
        }

        if (portCounts[9] > 0 && Simulation.hydrogenTotal > 0.0) {
            drawSeriesArea(v, dts, y, 15, 16, n, fills[16], tops[16], bots[16], shades[16]);
            drawSeriesArea(v, dts, y, 16, 17, n, fills[17], tops[17], bots[17], shades[17]);
        }

        // The 17-18 band is drawn in every case.
        drawSeriesArea(v, dts, y, 17, 18, n, fills[18], tops[18], bots[18], shades[18]);

        drawAxis(v, min_val, max_val, v.labels[6], v.axisLabelX);
        drawTimeAxis(v);

        String legend = timeSpanLabel(v, step_size) + v.labels[20];
        drawCenteredText(v, legend, 3.0F, 5.0F);
    }

    /** Kind-8 ports stacked, each fed from the storage series; every port is also
     * outlined in its own colour. */
    public static void drawStorageChart(ChartView v, int pass_n) {
        Simulation g = v.simulation;
        CurveCoefficients[] curves = Simulation.curves;
        PortInfo[] ships = ShipRegistry.registry;
        int[][] portsByKind = ShipRegistry.portsByKind;

        int tracks = ShipRegistry.portCounts[8];
        int[] portIds = new int[ShipRegistry.shipCount];

        for (int i = 0; i < tracks; i++) {
            portIds[i] = portsByKind[8][i];
        }

        int n = v.binCount;
        int sampleIndex = v.firstSampleIndex;
        int sampleCount = v.sampleCount;
        double x0 = v.windowStart;
        double x1 = v.windowEnd;
        double v_start = v.firstBinStart;
        double step_size = v.binWidth;
        double step_time = v.timeStep;
        int[] binSamples = new int[n];

        double[][] y = new double[tracks][n];
        double[] dts = new double[n];
        // Every kind-8 row receives batteryLevels scaled by storageFactor.
        double factor = Simulation.storageFactor;

        for (int i = 0; i < n; i++) {
            dts[i] = step_size * (0.5 + (double)i) + v_start;
            binSamples[i] = 0;
        }

        double totalCapacity = 0.0;

        for (int i = 0; i < tracks; i++) {
            for (int j = 0; j < n; j++) {
                y[i][j] = 0;
            }
        }

        for (double t = v_start; sampleCount-- > 0; t += step_time, sampleIndex++) {
            int cur_bin = (int) Math.floor((t - v_start) / step_size);

            if (cur_bin >= n) {
                continue;
            }

            for (int ei = 0; ei < tracks; ei++) {
                // The kind test compares each listed port's kind with 8. Rows whose port fails it
                // stay 0, and the stacking loop below skips them as well.
                if (ships[portIds[ei]].kind == 8) {
                    y[ei][cur_bin] = Simulation.batteryLevels[sampleIndex] * factor + y[ei][cur_bin];
                }
            }

            binSamples[cur_bin]++;
        }

        // average over number of samples taken in this interval
        for (int j = 0; j < n; j++) {
            if (binSamples[j] > 0) {
                for (int i = 0; i < tracks; i++) {
                    y[i][j] /= (double)(binSamples[j]);
                }
            }
        }

        // deal with the part of the first/last bar out of the range

        double xa = (x0 - dts[0]) / step_size;
        double xb = 1.0 - xa;

        for (int i = 0; i < tracks; i++) {
            y[i][0] = xa * y[i][1] + xb * y[i][0];
        }

        dts[0] = x0;

        xa = ((dts[n - 1] - x1) / step_size);
        xb = 1.0 - xa;

        for (int i = 0; i < tracks; i++) {
            y[i][n - 1] = xa * y[i][n - 2] + xb * y[i][n - 1];
        }

        dts[n - 1] = x1;

        // add cumulative sums
        for (int j = 1; j < tracks; j++) {
            if (ships[portIds[j]].kind == 8) {
                for (int i = 0; i < n; i++) {
                    y[j][i] += y[j - 1][i];
                }
            }
        }

        if (tracks > 0) {
            v.dataMax = v.dataMin = y[tracks - 1][0];

            for (int i = 1; i < n; i++) {
                if (v.dataMin > y[tracks - 1][i]) {
                    v.dataMin = y[tracks - 1][i];
                }

                if (v.dataMax < y[tracks - 1][i]) {
                    v.dataMax = y[tracks - 1][i];
                }
            }
        }

        if (pass_n != 1) {
            return;
        }

        v.unitScale = 1000.0F;

        float min_val = v.baseMinValues[v.modeIndex];
        float max_val = v.rangeMax[v.modeIndex];
        v.yPerValue = (v.topLine - v.baseline) / (max_val - min_val);

        int[] lineColors = new int[tracks];
        int[] fillColors = new int[tracks];

        for (int i = 0; i < tracks; i++) {
            PortInfo info = ships[portIds[i]];
            int kind = info.kind;

            lineColors[i] = StageTables.kindColors[kind];
            // Kind-8 rows get the battery fill; any other row gets series colour 10.
            fillColors[i] = kind == 8 ? StageTables.batteryColors[2] : StageTables.seriesColors[10];
            totalCapacity += info.amount;
        }

        v.drawBackground(118);

        for (int it = 0; it < tracks; ++it) {
            drawSeriesArea(v, dts, y, it - 1, it, n, fillColors[it], "", "", 1);
        }

        float ww0 = v.scaleX;
        float hh0 = v.scaleY;
        float icon_x = (ww0 < hh0 ? 1.0F : hh0 / ww0) * 11.0F + (20.0F / ww0 + v.marginLeft);
        float icon_y = v.topLine + 16.0F;

        // The battery icon's bars follow the category-8 total, not the rows drawn here.
        drawBatteryIcon(v, icon_x, icon_y, 11.0F, StageTables.iconColors[8], 27);

        // Same thousands formatting as the other capacity captions, with unit label 21.
        double shown = Math.round(totalCapacity * 0.01) * 0.1;
        String text;

        if (shown < 10.0) {
            text = String.format(defaultLocale, "%.1f " + v.labels[21], shown);
        } else {
            text = String.format(defaultLocale, "%.0f " + v.labels[21], shown);
        }

        v.drawScaledText(text, icon_x, icon_y, 5.0F, 0.5F, 0.5F, 1);

        for (int it = 0; it < tracks; ++it) {
            drawClippedLine(v, dts, y[it], n, x0, x1, min_val, max_val, lineColors[it]);
        }

        drawAxis(v, min_val, max_val, v.labels[21], v.axisLabelX);
        drawTimeAxis(v);

        String legend = timeSpanLabel(v, step_size) + v.labels[22];
        drawCenteredText(v, legend, 3.0F, 5.0F);
    }

    /** Kind-4 ports with a non-zero capacity, largest first, stacked; on top of them the
     * secondary flow, the kind-4 flow and the tertiary flow. The ratio of the total to the
     * capacity is printed. */
    public static void drawWindChart(ChartView v, int pass_n) {
        Simulation g = v.simulation;
        CurveCoefficients[] curves = Simulation.curves;
        int[] ports = ShipRegistry.portsByKind[4];
        PortInfo[] ships = ShipRegistry.registry;

        v.unitScale = 1000.0F;

        int n = v.binCount;
        int sampleIndex = v.firstSampleIndex;
        int sampleCount = v.sampleCount;
        double x0 = v.windowStart;
        double x1 = v.windowEnd;
        double v_start = v.firstBinStart;
        double step_size = v.binWidth;
        double step_time = v.timeStep;
        int[] binSamples = new int[n];
        int portCount = ShipRegistry.portCounts[4];
        int[] sorted = new int[portCount];
        double total = 0.0;
        double totalCapacity = 0.0;
        int tracks = 0;

        // Keep the ports with a non-zero capacity, sorted by capacity, largest first.
        for (int i = 0; i < portCount; i++) {
            // Ports with zero capacity are left out of every row and of totalCapacity.
            int port = ports[i];
            double capacity = ships[port].amount;

            if (capacity != 0.0) {
                totalCapacity += capacity;

                int pos = tracks;

                // Insertion by capacity, largest first. Shifting stops at an equal capacity, so
                // equal ports keep their listed order. Example: capacities 5, 8, 8 end as 8
                // (second port), 8 (third port), 5.
                while (pos - 1 >= 0) {
                    int other = sorted[pos - 1];

                    if (!(capacity > ships[other].amount)) {
                        break;
                    }

                    sorted[pos] = other;
                    pos--;
                }

                sorted[pos] = port;
                tracks++;
            }
        }

        // Rows 0 to tracks - 1 hold the sorted ports. Three more rows, filled after stacking, hold
        // the stacked sum with the secondary flow, the kind-4 store charge and the curtailed flow
        // added in turn.
        double[][] y = new double[tracks + 3][n];
        double[][] secondary = new double[tracks][n];
        double[] kindSeries = new double[n];
        double[][] tertiary = new double[tracks][n];
        double[] dts = new double[n];

        for (int i = 0; i < n; i++) {
            dts[i] = step_size * (0.5 + (double)i) + v_start;
            binSamples[i] = 0;

            for (int j = 0; j < tracks; j++) {
                y[j][i] = 0;
                secondary[j][i] = 0;
                tertiary[j][i] = 0;
            }

            kindSeries[i] = 0;
        }

        double t = v_start;

        for (int step = 0; step < sampleCount; step++, t += step_time, sampleIndex++) {
            int cur_bin = (int) Math.floor((t - v_start) / step_size);

            if (cur_bin >= n) {
                continue;
            }

            // For each port, the primary, battery charge and curtailed flows go to separate
            // arrays; total sums the primary and battery charge flows.
            for (int ei = 0; ei < tracks; ei++) {
                int port = sorted[ei];
                double[] flow = Simulation.portFlow[port];
                double[] second = Simulation.batteryChargeFlow[port];

                y[ei][cur_bin] += flow[sampleIndex];
                secondary[ei][cur_bin] += second[sampleIndex];
                tertiary[ei][cur_bin] += Simulation.curtailedFlow[port][sampleIndex];
                total = flow[sampleIndex] + second[sampleIndex] + total;
            }

            // The kind-4 store charge is added once per sample, not once per port.
            kindSeries[cur_bin] += Simulation.storeChargeByKind[4][sampleIndex];
            binSamples[cur_bin]++;
        }

        // average over number of samples taken in this interval
        for (int j = 0; j < n; j++) {
            if (binSamples[j] > 0) {
                for (int i = 0; i < tracks; i++) {
                    y[i][j] /= (double)(binSamples[j]);
                    secondary[i][j] /= (double)(binSamples[j]);
                    tertiary[i][j] /= (double)(binSamples[j]);
                }

                kindSeries[j] /= (double)(binSamples[j]);
            }
        }

        // deal with the part of the first/last bar out of the range

        double xa = (x0 - dts[0]) / step_size;
        double xb = 1.0 - xa;

        for (int i = 0; i < tracks; i++) {
            y[i][0] = xa * y[i][1] + xb * y[i][0];
            secondary[i][0] = xa * secondary[i][1] + xb * secondary[i][0];
            tertiary[i][0] = xa * tertiary[i][1] + xb * tertiary[i][0];
        }

        kindSeries[0] = xa * kindSeries[1] + xb * kindSeries[0];
        dts[0] = x0;

        xa = ((dts[n - 1] - x1) / step_size);
        xb = 1.0 - xa;

        for (int i = 0; i < tracks; i++) {
            y[i][n - 1] = xa * y[i][n - 2] + xb * y[i][n - 1];
            secondary[i][n - 1] = xa * secondary[i][n - 2] + xb * secondary[i][n - 1];
            tertiary[i][n - 1] = xa * tertiary[i][n - 2] + xb * tertiary[i][n - 1];
        }

        kindSeries[n - 1] = xa * kindSeries[n - 2] + xb * kindSeries[n - 1];
        dts[n - 1] = x1;

        // add cumulative sums
        for (int j = 1; j < tracks; j++) {
            // The secondary and tertiary arrays are stacked like the port rows, so their last
            // entries hold the sums over all ports.
            for (int i = 0; i < n; i++) {
                y[j][i] += y[j - 1][i];
                secondary[j][i] += secondary[j - 1][i];
                tertiary[j][i] += tertiary[j - 1][i];
            }
        }

        int lastTrack = tracks - 1;
        int withKind = tracks + 1;
        int all = tracks + 2;

        for (int i = 0; i < n; i++) {
            // Summary rows: row tracks holds all primary plus all secondary flow; withKind adds
            // the store charge; all adds the total curtailed flow. With no ports the first summary
            // row is 0, and lastTrack of -1 is never used as an index here.
            y[tracks][i] = tracks > 0 ? y[lastTrack][i] + secondary[lastTrack][i] : 0.0;
            y[withKind][i] = y[tracks][i] + kindSeries[i];
            y[all][i] = y[withKind][i] + (tracks > 0 ? tertiary[lastTrack][i] : 0.0);
        }

        v.dataMax = v.dataMin = y[all][0];

        for (int i = 1; i < n; i++) {
            if (v.dataMin > y[all][i]) {
                v.dataMin = y[all][i];
            }

            if (v.dataMax < y[all][i]) {
                v.dataMax = y[all][i];
            }
        }

        if (pass_n != 1) {
            return;
        }

        v.drawBackground(114);

        float min_val = v.baseMinValues[v.modeIndex];
        float max_val = v.rangeMax[v.modeIndex];
        v.yPerValue = (v.topLine - v.baseline) / (max_val - min_val);

        // Per-port bands alternate between two colours and carry no labels.
        for (int it = 0; it < tracks; ++it) {
            drawSeriesArea(v, dts, y, it - 1, it, n, StageTables.windFarmColors[it % 2], "", "", StageTables.labelColors[0]);
        }

        int[] fills = StageTables.seriesColors;
        int[] shades = StageTables.labelColors;

        // The labelled summary bands follow. With no ports, lastTrack is -1, so the first summary
        // band is drawn from zero.
        drawSeriesArea(v, dts, y, lastTrack, tracks, n, fills[15], v.longLabels[15], v.shortLabels[15], shades[15]);
        drawSeriesArea(v, dts, y, tracks, withKind, n, fills[16], v.longLabels[16], v.shortLabels[16], shades[16]);
        drawSeriesArea(v, dts, y, withKind, all, n, fills[18], v.longLabels[18], v.shortLabels[18], shades[18]);

        float ww0 = v.scaleX;
        float hh0 = v.scaleY;
        float icon_x = (ww0 < hh0 ? 1.0F : hh0 / ww0) * 9.0F + (20.0F / ww0 + v.marginLeft);
        float icon_y = v.topLine + 16.0F;

        // The rotor uses the first matrix and is highlighted.
        drawWindTurbineIcon(v, icon_x, icon_y, 9.0F, 0, 1);

        double shown = Math.round(0.01 * totalCapacity) * 0.1;

        v.drawScaledText(shown < 10.0 ? String.format(defaultLocale, "%.1f " + v.labels[6], shown)
                : String.format(defaultLocale, "%.0f " + v.labels[6], shown), icon_x, icon_y, 5.0F, 0.5F, 0.5F, 1);

        drawAxis(v, min_val, max_val, v.labels[6], v.axisLabelX);
        drawTimeAxis(v);

        String legend = timeSpanLabel(v, step_size) + v.labels[14];
        drawCenteredText(v, legend, 3.0F, 5.0F);
        // Ratio as in the solar chart: total over sampleCount times the summed capacity.
        drawCenteredText(v, String.format(defaultLocale, v.labels[15] + ": %.2f", total / ((double) sampleCount * totalCapacity)),
                8.0F, 4.0F);
    }

    /**
     * Picks the legend prefix from the bin width: below 24 caption 11, exactly 24 caption 12,
     * exactly 168 caption 13, each followed by a space. Any other width, such as 48, returns ""
     * with no space.
     */
    public static String timeSpanLabel(ChartView v, double step) {
        String label;

        if (step < 24.0) {
            label = v.labels[11];
        } else if (step == 24.0) {
            label = v.labels[12];
        } else {
            if (step != 168.0) {
                return "";
            }

            label = v.labels[13];
        }

        return label + " ";
    }

    /**
     * Centres text between the margins at topLine + offset, at the largest size up to the
     * requested one that fitTextSize allows.
     */
    public static void drawCenteredText(ChartView v, String text, float offset, float size) {
        float fitted = fitTextSize(v, text, size);
        float y = offset + v.topLine;

        v.drawScaledText(text, (v.marginLeft + v.marginRight) * 0.5F, y, fitted, 0.5F, 0.5F, 1);
    }

    // Shrinks the size so the text fits into 85 % of the plot width.
    public static float fitTextSize(ChartView v, String text, float size) {
        float sy = v.scaleY;
        float sx = v.scaleX;

        // The text is measured at size times the smaller of the two scales. If its width exceeds
        // 85% of the plot width in screen units, the size shrinks in proportion: a 300-pixel text
        // against a 200-pixel limit keeps two thirds of its size.
        v.measureText(text, (!(sy < sx) ? sx : sy) * size, 1);

        float width = v.textWidth;
        float maxWidth = (v.marginRight - v.marginLeft) * 0.85F * v.scaleX;

        return width > maxWidth ? size * (maxWidth / width) : size;
    }

    // Vertical axis with ticks at a "nice" step, value labels and the axis caption.
    public static void drawAxis(ChartView v, float min, float max, String label, float labelX) {
        float left = v.marginLeft;
        boolean largeScreen = KeypadController.dualPane;
        float labelGap = 2.0F;
        float tickStart;

        // Ticks are 1.33 units long with a 2-unit label gap when neither dualPane nor portrait is
        // set, and 2 units long with a 3-unit gap otherwise.
        if (!largeScreen && !KeypadController.portrait) {
            tickStart = left - 1.33333F;
        } else {
            tickStart = left - 2.0F;
            labelGap = 3.0F;
        }

        float labelRight = left - labelGap;
        float fontSize = v.labelTextSize * 0.75F;
        float unit = v.unitScale;
        // The limits are divided by unitScale before ticks are chosen, so 0 to 25000 with
        // unitScale 1000 becomes 0 to 25.
        float lo = min / unit;
        float hi = max / unit;
        float range = hi - lo;
        float top = v.topLine;
        float baseline = v.baseline;
        // scale maps axis units to plot y, with lo at the baseline and hi at topLine.
        float scale = (top - baseline) / range;
        float[] steps = layout.tickSteps;
        int length = steps.length;
        // The search starts at magnitude 1 when hi exceeds 1, and at 0.0001 otherwise.
        float magnitude = hi > 1.0F ? 1.0F : 0.0001F;
        int index;

        // Find the first step that covers the range, raising the magnitude as needed.
        search:
        while (true) {
            // The first step whose value times magnitude covers the range is taken; if none does,
            // magnitude grows tenfold and the scan restarts. Magnitude never shrinks, so a range
            // below the first step simply takes index 0.
            index = 0;

            while (steps[index] * magnitude < range) {
                index++;

                if (index >= length) {
                    magnitude *= 10.0F;
                    continue search;
                }
            }

            break;
        }

        int divisions = layout.tickCount = layout.divisions[index];
        int minorDivisions = layout.minorDivisions[index];
        // tickStep divides the chosen step by its division count, and the shown range is widened
        // outward to whole ticks. Example: tickStep 5 with lo 0 and hi 23 gives a range of 0 to 25
        // and 5 ticks.
        float tickStep = steps[index] * magnitude / divisions;

        layout.tickStep = tickStep;
        layout.rangeEnd = tickStep * (float) Math.ceil(hi / tickStep);
        layout.rangeStart = layout.tickStep * (float) Math.floor(lo / layout.tickStep);
        layout.tickCount = Math.round((layout.rangeEnd - layout.rangeStart) / layout.tickStep);

        double stepValue = layout.tickStep;
        double fraction = stepValue - Math.floor(stepValue);

        // Count the decimals needed to print the step, at most four.
        layout.decimals = 0;

        // Decimals are counted by shifting the fraction of tickStep one digit at a time: 0.25
        // leaves 0.5, then 0, giving two decimals. The 1.0001 factor lets a digit such as 4.9999
        // from float error floor to 5.
        while (fraction >= 0.0001 && ++layout.decimals <= 4) {
            double shifted = fraction * 10.0;
            fraction = shifted - Math.floor(1.0001 * shifted);
        }

        // The caption value sits at the middle of the range, moved half a step up when the tick
        // count is even. A range of 0-25 with 5 ticks gives 12.5; 0-20 with 4 ticks gives 10 + 2.5
        // = 12.5.
        float middle = layout.labelValue = (layout.rangeStart + layout.rangeEnd) * 0.5F;

        if ((layout.tickCount & 1) == 0) {
            layout.labelValue = layout.tickStep * 0.5F + middle;
        }

        float step = layout.tickStep;
        String format = String.format(defaultLocale, "%%.%df", layout.decimals);
        // The loop runs to half a step past rangeEnd so that float accumulation cannot drop the
        // last tick. Values below lo are skipped, and the loop stops at the first value above hi.
        float end = 0.5F * step + layout.rangeEnd;

        for (float value = layout.rangeStart; value < end; value += step) {
            if (!(value < lo)) {
                if (value > hi) {
                    break;
                }

                // Each tick gets a short line left of the margin and a right-aligned value label,
                // which drawAxisLabel keeps left of the margin.
                float y = (value - lo) * scale + baseline;

                v.drawLine(tickStart, y, left, y, 1);
                drawAxisLabel(v, String.format(defaultLocale, format, value), labelRight, left, y, fontSize, 1.0F);
            }
        }

        // Both vertical plot borders are drawn along with the axis.
        float marginLeft = v.marginLeft;
        v.drawLine(marginLeft, v.baseline, marginLeft, v.topLine, 1);

        float marginRight = v.marginRight;
        v.drawLine(marginRight, v.baseline, marginRight, v.topLine, 1);

        // Move the caption position into the visible range.
        float labelY;

        // The caption value is brought down by whole steps until it is at most hi, then up by
        // thirds of a step until it is at least lo. Example: a labelValue of 30 with hi 25 and
        // step 5 becomes 25.
        for (labelY = layout.labelValue; labelY > hi; labelY -= step) {
        }

        for (; labelY < lo; labelY += 0.33333F * step) {
        }

        // The caption is centred on labelX (anchor 0.5) at the full label size, and drawAxisLabel
        // may shrink it.
        drawAxisLabel(v, label, labelX, left, (labelY - lo) * scale + baseline, v.labelTextSize, 0.5F);
    }

    /**
     * Fewer decimals for larger values: two below 10 (9.876 → "9.88"), one from 10 to below 20
     * (15.27 → "15.3") and none from 20 up. percent 1 appends "%".
     */
    public static String formatValue(double value, int percent) {
        String s;

        if (value < 20.0) {
            if (value < 10.0) {
                s = String.format(defaultLocale, "%.2f", value);
            } else {
                s = String.format(defaultLocale, "%.1f", value);
            }
        } else {
            s = String.format(defaultLocale, "%.0f", value);
        }

        return percent == 1 ? s.concat("%") : s;
    }

    /**
     * Above 99.9, a coal or gas energy of at least 1 pins the value to 99.9. Otherwise it is
     * rounded to a tenth, so 99.96 becomes 100 and prints "100%", while 99.94 stays below 100 and
     * prints "99.9%". Values under 100 print with one decimal.
     */
    public static String formatPercent(double value) {
        if (value > 99.9) {
            if (!(Simulation.coalEnergy >= 1.0) && !(Simulation.gasEnergy >= 1.0)) {
                value = Math.round(value * 10.0) * 0.1;
            } else {
                value = 99.9;
            }
        }

        String s;

        if (value < 100.0) {
            s = String.format(defaultLocale, "%.1f%%", value);
        } else {
            s = "100%";
        }

        return s;
    }

    // Horizontal time axis; the tick spacing and the labels (years, months, days or hours)
    // depend on the visible span in hours.
    public static void drawTimeAxis(ChartView v) {
        // The window ends are converted to calendar dates. span is the visible time in hours, and
        // xScale maps hours to plot x. The y values are offsets from the baseline for tick ends
        // and text rows.
        CalendarDate begin = new CalendarDate(v.windowStart);
        CalendarDate end = new CalendarDate(v.windowEnd);
        double endHours = end.hours;
        double startHours = begin.hours;
        float span = (float) (endHours - startHours);
        float left = v.marginLeft;
        float right = v.marginRight;
        float xScale = (right - left) / span;
        float innerLeft = left + 5.0F;
        float innerRight = right - 5.0F;
        float monthLeft = left + 2.0F;
        float monthRight = right - 2.0F;
        float base = v.baseline;
        float y1 = base + 1.0F;
        float y2 = base + 2.0F;
        float y3 = base + 3.0F;
        float y5 = base + 5.0F;
        float y7 = base + 7.0F;
        float yMonthLabel = base + 8.4F;
        float yCaption = base + 9.0F;

        // Above 17592 hours there is one label per year at its mid-point (30 June). The label is
        // left-aligned at 1 January instead when the mid-point lies past the window end, and
        // omitted when it lies before the start. A tick marks each 1 January inside the window.
        if (span > 17592.0F) {
            int lastYear = end.year;

            for (int year = begin.year; year <= lastYear; year++) {
                double mid = CalendarDate.toHours(year, 6, 30, 0);
                double first = CalendarDate.toHours(year, 1, 1, 0);
                double startH = begin.hours;

                if (!(mid < startH)) {
                    if (mid > end.hours) {
                        v.drawScaledText(String.format(defaultLocale, "%d", year), (float) (first - startH) * xScale + left + 0.5F,
                                y2, 3.0F, 0.0F, 0.0F, 1);
                    } else {
                        v.drawScaledText(String.format(defaultLocale, "%d", year), (float) (mid - startH) * xScale + left + 0.5F,
                                y2, 3.0F, 0.5F, 0.0F, 1);
                    }
                }

                double tickStart = begin.hours;

                if (first >= tickStart) {
                    float tx = (float) (first - tickStart) * xScale + left;
                    v.drawLine(tx, base, tx, y3, 1);
                }
            }
        } else {
            String[] monthNames = v.monthNames;

            // Above 3360 hours there is a tick at the first of each month inside the window and
            // the month name at the 15th, shown only when more than 2 units inside the margins.
            if (span > 3360.0F) {
                int month = begin.year * 12 + begin.month - 1;
                int lastMonth = end.year * 12 + end.month - 1;

                for (; month <= lastMonth; month++) {
                    // month counts year * 12 + month - 1, so /12 and %12 + 1 recover the year and
                    // a month from 1 to 12, which indexes monthNames.
                    int year = month / 12;
                    int m = month % 12 + 1;
                    double first = CalendarDate.toHours(year, m, 1, 0);
                    double startH = begin.hours;

                    if (first >= startH) {
                        float tx = (float) (first - startH) * xScale + left;
                        v.drawLine(tx, base, tx, y3, 1);
                    }

                    float lx = (float) (CalendarDate.toHours(year, m, 15, 0) - begin.hours) * xScale + left;

                    if (lx > monthLeft && lx < monthRight) {
                        v.drawScaledText(monthNames[m], lx, y5, 3.0F, 0.5F, 0.0F, 1);
                    }
                }
            } else {
                double spacing = 24.0;

                // Up to 168 hours the axis gets a date label per visible day, hour ticks and, for
                // very short spans, minor ticks per time step. Date labels use vertical anchor 1
                // below 120 hours and 0 otherwise.
                if (!(span > 168.0F)) {
                    CalendarDate date = new CalendarDate();
                    float anchorY = span < 120.0 ? 1.0F : 0.0F;
                    double hourStep = 1.0;
                    double dayEnd = Math.floor(startHours / 24.0 + 1.0) * 24.0;
                    double limit = end.hours;
                    double dayCenter = ((dayEnd > limit ? limit : dayEnd) + startHours) * 0.5;
                    double cursor = startHours;

                    // One date label at the centre of each visible day.
                    while (dayCenter < end.hours) {
                        // Each pass labels the centre of the stretch from startHours to the next
                        // midnight or the window end, whichever comes first, then moves startHours
                        // there. Example: a window from 10 to 58 gives centres 17, 36 and 53; a
                        // final pass centres on 58 itself, which the inner-right check leaves
                        // unlabelled.
                        double nextDay = Math.floor(cursor / 24.0 + 1.0) * 24.0;
                        double segmentEnd = end.hours;

                        if (!(nextDay > segmentEnd)) {
                            segmentEnd = nextDay;
                        }

                        dayCenter = (startHours + segmentEnd) * 0.5;

                        float lx = (float) (dayCenter - begin.hours) * xScale + left;

                        if (lx > innerLeft && lx < innerRight) {
                            CalendarDate.setFromHours(date, dayCenter);
                            v.drawScaledText(String.format(defaultLocale, "%d-%s", date.dayOfMonth, monthNames[date.month]), lx, y5,
                                    3.0F, 0.5F, anchorY, 1);
                        }

                        cursor += 24.0;
                        startHours = segmentEnd;
                    }

                    // Hour tick step by span: over 84 hours 6, over 72 4, over 48 3, over 8 2,
                    // otherwise 1. Ticks fall on multiples of the step.
                    if (span > 84.0F) {
                        hourStep = 6.0;
                    } else if (span > 72.0F) {
                        hourStep = 4.0;
                    } else if (span > 48.0F) {
                        hourStep = 3.0;
                    } else if (span > 8.0F) {
                        hourStep = 2.0;
                    }

                    double tick = Math.ceil(begin.hours / hourStep) * hourStep;

                    while (tick <= end.hours) {
                        float tx = (float) (tick - begin.hours) * xScale + left;
                        // Midnight ticks are long (to base + 7) and unnumbered; the others are
                        // short and show the hour when the span is under 120 hours.
                        int hour = (int) tick % 24;

                        if (hour == 0) {
                            v.drawLine(tx, base, tx, y7, 1);
                        } else {
                            v.drawLine(tx, base, tx, y1, 1);

                            if (span < 120.0F) {
                                v.drawScaledText(String.format(defaultLocale, "%d", hour), tx, y2, 3.0F, 0.5F, 1.0F, 1);
                            }
                        }

                        tick += hourStep;
                    }

                    // Under 5 hours, a short tick is drawn at every multiple of timeStep, stopping
                    // half a step before the end.
                    if (span < 5.0F) {
                        double stepHours = v.timeStep;
                        float tickEnd = base + 0.5F;
                        double last = end.hours - 0.5 * stepHours;

                        for (double minor = Math.ceil(begin.hours / stepHours) * stepHours; minor < last; minor += stepHours) {
                            float tx = (float) (minor - begin.hours) * xScale + left;
                            v.drawLine(tx, base, tx, tickEnd, 1);
                        }
                    }
                } else {
                    // From 168 to 3360 hours there are month ticks, longer for January, with each
                    // name centred on the visible part of its month.
                    int month = begin.year * 12 + begin.month - 1;
                    int lastMonth = end.year * 12 + end.month - 1;

                    for (; month <= lastMonth; month++) {
                        int year = month / 12;
                        // A year divisible by 4 selects the leap row of daysInMonthTable. Hour 24
                        // of the last day marks the month's end, clamped to the window end.
                        int leap = year >> 2 << 2 == year ? 1 : 0;
                        int m = month % 12 + 1;
                        double first = CalendarDate.toHours(year, m, 1, 0);
                        double startH = begin.hours;

                        if (first >= startH) {
                            float tx = (float) (first - startH) * xScale + left;
                            v.drawLine(tx, base, tx, m == 1 ? y7 : y5, 1);
                        } else {
                            first = startH;
                        }

                        double last = CalendarDate.toHours(year, m, CalendarDate.daysInMonthTable[leap][m], 24);

                        if (last > end.hours) {
                            last = end.hours;
                        }

                        float lx = (float) ((first + last) * 0.5 - begin.hours) * xScale + left;

                        if (lx > innerLeft && lx < innerRight) {
                            v.drawScaledText("" + monthNames[m], lx, yMonthLabel, 3.0F, 0.5F, 0.0F, 1);
                        }
                    }

                    double tick;

                    if (span > 960.0F) {
                        // Weekly ticks starting on the next matching weekday.
                        int day = (int) (begin.hours / 24.0);
                        // day is the day index of the window start, and weekday is its position in
                        // a 7-day cycle. The first tick goes on the next day with weekday 1, or on
                        // the start day itself when it already has weekday 1: weekday 0 gives day
                        // + 1, and weekday 3 gives day + 5.
                        int weekday = (6 + day) % 7;
                        double firstDay = day + (1 < weekday ? 8 : 1) - weekday;
                        tick = firstDay * 24.0;
                        spacing = 168.0;
                    } else {
                        // Otherwise ticks come every 48 hours above 504 hours, else every 24,
                        // starting at the first multiple at or after the window start.
                        if (span > 504.0F) {
                            spacing = 48.0;
                        }

                        tick = Math.ceil(begin.hours / spacing) * spacing;
                    }

                    CalendarDate date = new CalendarDate();

                    // Each tick shows the day of the month at its time.
                    for (; tick <= end.hours; tick += spacing) {
                        float tx = (float) (tick - begin.hours) * xScale + left;
                        v.drawLine(tx, base, tx, y1, 1);
                        CalendarDate.setFromHours(date, tick);
                        v.drawScaledText(String.format(defaultLocale, "%d", date.dayOfMonth), tx, y3, 3.0F, 0.5F, 1.0F, 1);
                    }
                }
            }
        }

        // The baseline and topLine close the plot frame horizontally.
        v.drawLine(left, base, right, base, 1);

        float top = v.topLine;
        v.drawLine(left, top, right, top, 1);

        // The caption joins labels 3 and 4 around the span caption of the current zoom step,
        // centred at x = 50.
        v.drawScaledText(v.labels[3] + v.spanCaptions[v.zoomIndex] + v.labels[4], 50.0F, yCaption, 3.0F, 0.5F, 1.0F, 1);
    }

    // Draws an axis label, shrinking it when it would run past the left screen edge or
    // past maxX.
    public static void drawAxisLabel(ChartView v, String text, float x, float maxX, float y, float size, float anchorX) {
        float sy = v.scaleY;
        float sx = v.scaleX;

        // The text is measured at size times the smaller scale. shrinkLeft keeps the left edge 5
        // pixels inside x = 0: with width 40, anchor 1, screen x 30 and offset 0, the left edge at
        // -10 gives 25 / 40 = 0.625. shrinkRight keeps the right edge 5 pixels short of maxX. The
        // smaller of the two factors is applied.
        v.measureText(text, (!(sy < sx) ? sx : sy) * size, 1);

        float width = v.textWidth;
        float shrinkRight = 1.0F;
        float offsX = v.offsetX;
        float scaleX = v.scaleX;
        float screenX = scaleX * x + offsX;
        float rightEdge = (1.0F - anchorX) * width + screenX;
        float minScreenX = 0.0F * scaleX + offsX + 5.0F;
        float maxScreenX = scaleX * maxX + offsX - 5.0F;
        float shrinkLeft;

        if (screenX - anchorX * width < minScreenX) {
            shrinkLeft = (screenX - minScreenX) / (anchorX * width);
        } else {
            shrinkLeft = 1.0F;
        }

        if (rightEdge > maxScreenX) {
            shrinkRight = (maxScreenX - screenX) * 2.0F / width;
        }

        v.drawScaledText(text, x, y, size * (!(shrinkLeft < shrinkRight) ? shrinkRight : shrinkLeft), anchorX, 0.5F, 1);
    }
}
