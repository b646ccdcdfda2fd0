package org.zenvora.reperth;

import android.view.View;

import androidx.fragment.app.E_2;
import androidx.fragment.app.Fragment;

import app.chart.KeypadController;

public final class FragmentDismissListener implements View.OnClickListener {
	@Override
	public final void onClick(View view) {
		final Fragment hostFragment = AboutListAdapter.hostFragment;
		if (hostFragment != null) {
			final E_2 fm = hostFragment.i();
			final androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
			ft.i(AboutListAdapter.hostFragment);
			ft.d(false);
			KeypadController.mode = ReperthActivity.InfoFragment.savedTab;
		}
	}
}
