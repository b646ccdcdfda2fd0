package app.chart;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import t.ChartLayoutParams;

public final class IdLayoutView extends AppCompatTextView {

    public final int viewId = View.generateViewId();
    public ChartLayoutParams layoutParams;

    public IdLayoutView(final Context context) {
        super(context, null);
        setId(viewId);
    }
}
