package com.google.android.material.datepicker;

import android.view.View;

import app.chart.ChartCallbacks;

// R8-merged lambda class of the app (not Material code); only lambda 8, the keypad key click, is used
public final class j_2 implements View.OnClickListener {
    public final Object target;

    public j_2(int lambda, Object target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        ((ChartCallbacks) target).onKeyClick(view);
    }
}
