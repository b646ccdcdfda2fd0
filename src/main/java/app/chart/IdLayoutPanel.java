/*
 * A Material slider whose generated id is kept in viewId and set as its id; category, keyIndex and
 * layoutParams stay at their defaults until assigned.
 */
package app.chart;

import android.content.Context;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.slider.Slider;

public final class IdLayoutPanel extends Slider {

    public final int viewId = View.generateViewId();
    public int category;
    public int keyIndex;
    public ConstraintLayout.LayoutParams layoutParams;

    public IdLayoutPanel(final Context context) {
        super(context);
        setId(viewId);
    }
}
