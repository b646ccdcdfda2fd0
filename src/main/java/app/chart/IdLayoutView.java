/*
 * A text view whose generated id is kept in viewId and set as its id; layoutParams stays null
 * until assigned.
 */
package app.chart;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class IdLayoutView extends AppCompatTextView {

    public final int viewId = View.generateViewId();
    public ConstraintLayout.LayoutParams layoutParams;

    public IdLayoutView(final Context context) {
        super(context, null);
        setId(viewId);
    }
}
