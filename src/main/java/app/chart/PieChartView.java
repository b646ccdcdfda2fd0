/*
 * Draws one of three donut gauges from live Simulation values, chosen by index: a share split, a
 * usage breakdown with a coverage percent, or a load fraction. onDraw fills the background, then
 * saves the canvas and per-axis scale factors in fields. It then calls drawSegments for the ring
 * and drawCenteredText for the value and title. Both helpers read those fields, so they only work
 * during or after an onDraw call. Geometry is laid out on a 100 by 100 grid and scaled to the
 * view.
 */
package app.chart;

import static java.lang.Math.ceil;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class PieChartView extends View {

    /**
     * Colour indices into KeypadController.colors, one for each chart index from 0 to 2.
     */
    public final int[] backgroundColors = {47, 48, 49};

    public Canvas canvas;
    public final Paint paint;
    public final int index;
    public float width;
    public float height;
    public float scaleX;
    public float scaleY;
    public int textHeight;
    public final ConstraintLayout.LayoutParams layoutParams;
    public final int viewId;

    public PieChartView(final Context context, final Simulation simulation, final int index) {
        super(context);
        this.index = index;
        paint = new Paint();
        paint.setAntiAlias(true);
        // Each chart index reads its own hint entry, offset from 0x4d, as its accessibility
        // description.
        setContentDescription(KeypadController.hints[index + 0x4d]);
        setOnClickListener(new ModeClickListener(1));
        layoutParams = new ConstraintLayout.LayoutParams(MATCH_CONSTRAINT, MATCH_CONSTRAINT);
        layoutParams.setMargins(0, 0, 0, 0);
        setLayoutParams(layoutParams);
        viewId = generateViewId();
        setId(viewId);
    }

    // Draws each value as a ring segment (radius 30 to 40 on a 100x100 grid), one after another from the bottom.
    public final void drawSegments(final double[] values, final int count, final double total, final int[] colorIndices) {
        // The point buffer holds ceil(2π / 0.1) = 63 steps times 4, which is 252 entries: enough
        // for a full turn on both arcs plus their end points.
        int arrayLength = (int) ceil(6.283185307179586 / 0.1) * 4;
        float[] arrayX = new float[arrayLength];
        float[] arrayY = new float[arrayLength];
        // Radians per unit of value; with a total of 100, a value of 50 spans π.
        double step = 6.283185307179586 / total;
        // 3π/2 maps to the bottom because y is flipped (50 − r·sin), so decreasing angles move
        // clockwise on screen.
        double startAngle = 4.71238898;
        double endAngle;
        for (int i = 0; i < count; i++) {
            endAngle = startAngle - values[i] * step;
            int idx = 0;
            // Walks the inner arc from start to end. Stopping 0.05 early keeps a point within half
            // a step of the end from duplicating the exact end point added next.
            for (double angle = startAngle; angle >= endAngle + 0.05; angle -= 0.1) {
                arrayX[idx] = (float) (50.0F + 30.0F * cos(angle));
                arrayY[idx++] = (float) (50.0F - 30.0F * sin(angle));
            }
            arrayX[idx] = (float) (50.0F + 30.0F * cos(endAngle));
            arrayY[idx++] = (float) (50.0F - 30.0F * sin(endAngle));
            double outerEnd = startAngle - 0.05;
            // The outer arc runs back from end to start, so the polygon traces the inner edge
            // forward and the outer edge back, closing into a band.
            for (double angle = endAngle; angle <= outerEnd; angle += 0.1) {
                arrayX[idx] = (float) (50.0F + 40.0F * cos(angle));
                arrayY[idx++] = (float) (50.0F - 40.0F * sin(angle));
            }
            arrayX[idx] = (float) (50.0F + 40.0F * cos(startAngle));
            arrayY[idx++] = (float) (50.0F - 40.0F * sin(startAngle));
            if (idx <= 0) {
                startAngle = endAngle;
            } else {
                paint.setColor(KeypadController.colors[colorIndices[i]]);
                paint.setStyle(Paint.Style.FILL);
                Path path = new Path();
                // Grid points are scaled separately on each axis, so a non-square view draws an
                // elliptical ring.
                path.moveTo(scaleX * arrayX[0], scaleY * arrayY[0]);
                for (int j = 1; j < idx; j++) {
                    path.lineTo(scaleX * arrayX[j], scaleY * arrayY[j]);
                }
                path.close();
                canvas.drawPath(path, paint);
                // The next segment starts where this one ended, so values that sum to total fill
                // the whole ring.
                startAngle = endAngle;
            }
        }
    }

    public final void drawCenteredText(final String text, final float x, final float y, final float textSize) {
        paint.setTextSize(textSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The measured height is kept in textHeight as a side effect.
        textHeight = bounds.height();
        float drawX = x - bounds.width() * 0.5F;
        // Only text whose left edge lies past the view's right edge is skipped; text that partly
        // overflows is still drawn.
        if (drawX > width) return;
        // The baseline is pushed down by half the text height so that y marks the vertical centre
        // of the text.
        float drawY = Math.round(0.5F * textHeight + y);

        paint.setColor(KeypadController.colors[1]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, drawX, drawY, paint);
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;

        width = getWidth();
        height = getHeight();
        scaleX = width * 0.01F;
        scaleY = height * 0.01F;
        int colorIndex = backgroundColors[index];
        paint.setColor(KeypadController.colors[colorIndex]);
        paint.setStyle(Paint.Style.FILL);
        this.canvas.drawRect(0.0F, 0.0F, width, height, paint);

        int[] seriesColors = StageTables.seriesColors;
        switch (index) {
            case 0:
                double[] ratios = new double[]{Simulation.renewableShare, Simulation.coalShare, Simulation.gasShare};
                int[] colors = new int[]{42, seriesColors[0], seriesColors[1]};
                // Text sizes follow the smaller side so the labels fit in either orientation.
                float minDimension = width <= height ? width : height;
                // Shares are treated as percentages of 100. The ring and value appear only when
                // the renewable share is positive, while the title is always drawn.
                if (Simulation.renewableShare > 0.0) {
                    drawSegments(ratios, 3, 100.0, colors);
                    String percent = ChartRenderer.formatPercent(Simulation.renewableShare);
                    drawCenteredText(percent, width * 0.5F, height * 0.57F, 0.18F * minDimension);
                }
                drawCenteredText(KeypadController.hints[0x21], width * 0.5F, height * 0.35F, 0.15F * minDimension);
                break;
            case 1:
                double total = Simulation.totalUsage;
                double flowRemainder = total - Simulation.baseUsage - Simulation.factoryUsage - Simulation.turbineUsage - Simulation.exportedUsage;
                double[] flowRatios = new double[]{Simulation.baseUsage, Simulation.factoryUsage, Simulation.turbineUsage, Simulation.importedUsage, Simulation.storedUsage, flowRemainder};
                int[] flowColors = new int[]{42, seriesColors[0], seriesColors[1], 70, 71, 45};
                minDimension = width <= height ? width : height;
                double percentFlow = 0.0;
                // Guards the coverage percentage against a zero total.
                if (Simulation.totalUsage > 0.0) {
                    percentFlow = Simulation.coveredUsage * 100.0 / Simulation.totalUsage;
                }
                if (percentFlow > 0.0) {
                    // Segments are scaled by the usage total, so the six values are in usage units
                    // rather than percentages.
                    drawSegments(flowRatios, 6, total, flowColors);
                    String flowText = String.format(ModeTables.defaultLocale, "%.0f%%", percentFlow);
                    drawCenteredText(flowText, width * 0.5F, height * 0.57F, 0.18F * minDimension);
                }
                drawCenteredText(KeypadController.hints[0x22], width * 0.5F, height * 0.35F, 0.15F * minDimension);
                break;
            case 2:
                // Load is computed as a percent of portDefaults[11], and the rest of 100 is drawn
                // as a second segment: 30 against 120 gives 25 and 75.
                double loadPercent = Simulation.totalsByCategory[11] * 100.0 / ShipRegistry.portDefaults[11];
                double remaining = 100.0 - loadPercent;
                double[] loadRatios = new double[]{loadPercent, remaining};
                int[] loadColors = new int[]{71, 70};
                minDimension = width <= height ? width : height;
                if (loadPercent > 0.0) {
                    drawSegments(loadRatios, 2, 100.0, loadColors);
                    // Shown with one decimal place.
                    String loadText = ChartRenderer.formatValue(loadPercent, 1);
                    drawCenteredText(loadText, width * 0.5F, height * 0.57F, 0.18F * minDimension);
                }
                drawCenteredText(KeypadController.hints[8], width * 0.5F, height * 0.35F, 0.15F * minDimension);
        }
    }
}
