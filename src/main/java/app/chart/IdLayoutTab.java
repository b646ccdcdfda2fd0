/*
 * A button whose generated id is kept in viewId and set as its id; keyIndex and layoutParams stay
 * at their defaults until assigned.
 */
package app.chart;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class IdLayoutTab extends AppCompatButton {

    public final int viewId = View.generateViewId();
    public int keyIndex;
    public ConstraintLayout.LayoutParams layoutParams;

    public IdLayoutTab(final Context context) {
        super(context, null);
        setId(viewId);
    }
}
