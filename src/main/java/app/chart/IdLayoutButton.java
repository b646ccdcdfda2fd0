/*
 * A button that takes a generated view id at construction so layouts can refer to it; layoutParams
 * is left null here.
 */
package app.chart;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class IdLayoutButton extends AppCompatButton {

    public ConstraintLayout.LayoutParams layoutParams;

    public IdLayoutButton(final Context context) {
        super(context, null);
        setId(View.generateViewId());
    }
}
