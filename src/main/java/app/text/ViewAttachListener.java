package app.text;

import androidx.core.view.ViewCompat;

import android.view.View;

/**
 * Once the {@link View} it was added to is attached to a window, this listener removes
 * itself from the view and then calls {@link ViewCompat#requestApplyInsets(View)} on it.
 */
public final class ViewAttachListener implements View.OnAttachStateChangeListener {
	@Override public void onViewAttachedToWindow(View view) {
		// Removing itself first means insets are requested only on the first attach.
		view.removeOnAttachStateChangeListener(this);
		ViewCompat.requestApplyInsets(view);
	}
	@Override public void onViewDetachedFromWindow(View v) {

	}
}
