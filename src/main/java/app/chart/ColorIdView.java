/*
 * A plain view filled with one background colour, whose generated id is set as its id and kept in
 * viewId; layoutParams is left null here.
 */
package app.chart;

import android.content.Context;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class ColorIdView extends View {

    public final int viewId;
    public ConstraintLayout.LayoutParams layoutParams;

    public ColorIdView(final Context context, final int color) {
        super(context);
        viewId = generateViewId();
        setId(viewId);
        setBackgroundColor(color);
    }
}
