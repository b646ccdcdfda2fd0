/*
 * Removes the fragment that owns the clicked view in a committed transaction. It then puts back
 * the keypad mode that InfoFragment saved when the dialog opened.
 */
package org.zenvora.reperth;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;

import app.chart.KeypadController;

public final class FragmentDismissListener implements View.OnClickListener {
	@Override
	public final void onClick(View view) {
		final Fragment hostFragment = FragmentManager.findFragment(view);
		if (hostFragment != null) {
			final FragmentManager fm = hostFragment.getParentFragmentManager();
			final androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
			ft.remove(hostFragment);
			ft.commit();
			KeypadController.mode = ReperthActivity.InfoFragment.savedMode;
		}
	}
}
