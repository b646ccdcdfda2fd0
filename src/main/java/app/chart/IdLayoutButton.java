package app.chart;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import t.ChartLayoutParams;

public final class IdLayoutButton extends AppCompatButton {

    public ChartLayoutParams layoutParams;

    public IdLayoutButton(final Context context) {
        super(context, null);
        setId(View.generateViewId());
    }
}
