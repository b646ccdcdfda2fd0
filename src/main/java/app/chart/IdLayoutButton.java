package app.chart;

import android.content.Context;
import android.view.View;

import k.BaseWidget;
import t.ChartLayoutParams;

public final class IdLayoutButton extends BaseWidget {

    public ChartLayoutParams layoutParams;

    public IdLayoutButton(final Context context) {
        super(context, null);
        setId(View.generateViewId());
    }
}
