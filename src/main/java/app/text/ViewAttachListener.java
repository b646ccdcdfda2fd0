package app.text;

import H.T_2;

import android.view.View;

/**
 * Once the {@link View} it was added to is attached to a window, this listener removes
 * itself from the view and then calls {@link T_2#p(View)} on it.
 */
public final class ViewAttachListener implements View.OnAttachStateChangeListener {
	@Override public void onViewAttachedToWindow(View view) {
		view.removeOnAttachStateChangeListener(this);
		T_2.p(view);
	}
	@Override public void onViewDetachedFromWindow(View v) {

	}
}
