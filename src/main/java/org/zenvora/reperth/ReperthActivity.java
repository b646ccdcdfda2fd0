package org.zenvora.reperth;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.E_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.r_2;

import app.chart.ChartState;
import app.chart.KeypadController;
import app.chart.ShipRegistry;
import app.chart.SimThread;
import app.chart.Simulation;
import app.chart.Simulation2;

import e.C_2;
import e.h_2;
import e.t_2;
import e.x_2;

import k.X0;

public class ReperthActivity extends h_2 {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewGroup container = (ViewGroup) findViewById(R.id.fragment_progress);
		progressBar = (ProgressBar) getLayoutInflater().inflate(R.layout.fragment_progress, container).findViewById(R.id.progress);
		final C_2 actionBar = h();
		if (actionBar != null) {
			// Set the navigation icon, then turn on display option 4.
			final X0 toolbarWrapper = (X0) actionBar.W;
			final Drawable navigationIcon = x_2.i(toolbarWrapper.a.getContext(), 2131230807);
			toolbarWrapper.f = navigationIcon;
			final Toolbar toolbar = toolbarWrapper.a;
			if ((toolbarWrapper.b & 4) != 0) {
				toolbar.setNavigationIcon(navigationIcon == null? toolbarWrapper.o : navigationIcon);
			}
			else {
				toolbar.setNavigationIcon(null);
			}
			final X0 wrapper = (X0) actionBar.W;
			final int options = wrapper.b;
			actionBar.Z = true;
			wrapper.a(options & ~4 | 4);
		}
		final E_2 fm = ((r_2)G.A_3).V;
		Fragment frag = fm.B("main");
		if (frag == null) {
			model = new Simulation2(1);
			store = new ShipRegistry();
			loader = new Simulation(model, store);
			new KeypadController(ReperthActivity.this, loader);
			MainFragment mainFrag = new MainFragment();
			final androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
			ft.e(R.id.content, mainFrag, "main", 1);
			ft.d(false);
			KeypadController.progressBar = progressBar;
			KeypadController.mode = 2;
			Simulation.phase = 0;
			if (KeypadController.progressBar != null) {
				KeypadController.progressBar.setVisibility(View.VISIBLE);
				KeypadController.progressBar.bringToFront();
			}
			new SimThread().start();
		}
		else {
			if (frag.R == null || !frag.J) {
				final androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
				ft.e(R.id.content, frag, "main", 1);
				ft.d(false);
			}
			KeypadController.progressBar = progressBar;
			if (KeypadController.mode == 2) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.bringToFront();
			}
		}
	}

	public static Simulation2 model;
	public static ShipRegistry store;
	public static Simulation loader;
	public static ProgressBar progressBar;

	public static class MainFragment extends Fragment {

		@Override
		public final void l(Bundle savedInstanceState) {
			super.l(savedInstanceState);

			if (!a0) {
				a0 = true;
				final r_2 activity = this.R;
				if (activity != null && this.J && !this.X) {
					final t_2 delegate = (t_2)activity.W.g();
					delegate.v();
					delegate.w(0);
				}
			}

			KeypadController.host = this;
		}

		@Override
		public final View n(LayoutInflater inflater, ViewGroup container) {
			View layout = inflater.inflate(org.zenvora.reperth.R.layout.fragment_main, container, false);
			KeypadController.applyLayout(layout);
			return layout;
		}

		@Override
		public final void o() {
			final ConstraintLayout screenHeight = (ConstraintLayout)KeypadController.host.e0;
			if (screenHeight != null) {
				screenHeight.removeAllViews();
			}
			this.c0 = true;
		}

		@Override
		public final void m(final Menu menu, final MenuInflater inflater) {
			KeypadController.menu = menu;
			inflater.inflate(org.zenvora.reperth.R.menu.menu_main, menu);
			Simulation2.updateMenuIcons();
		}
		
		@Override
		public final boolean r(final MenuItem item) {
			final int n = item.getItemId();
			ChartState[] chartHistory = Simulation2.snapshots;
			switch (n) {
				// Step back in the history.
				case org.zenvora.reperth.R.id.action_undo:
					if (KeypadController.mode == 0) {
						KeypadController.helper.getClass();
						final int i = Simulation2.historyIndex;
						if (i > 0) {
							Simulation2.changeCount = -1;
							final ChartState state = chartHistory[i];
							Simulation2.historyIndex--;
							Simulation2.restoreState(i - 1, state.startIndex,
									state.endIndex);
						}
					}
					return true;
				// Step forward in the history.
				case org.zenvora.reperth.R.id.action_redo:
					if (KeypadController.mode == 0) {
						KeypadController.helper.getClass();
						final int i = Simulation2.historyIndex, next = i + 1;
						if (i < Simulation2.historyEnd) {
							Simulation2.changeCount = 1;
							final ChartState state = chartHistory[Simulation2.historyIndex =
									next];
							Simulation2.restoreState(next, state.startIndex,
									state.endIndex);
						}
					}
					return true;
				// Display info dialog.
				case org.zenvora.reperth.R.id.action_info:
					final E_2 fragManager = this.i();
					final androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fragManager);
					Fragment dialog = (InfoFragment)fragManager.B("info");
					if (dialog == null) {
						dialog = new InfoFragment();
						ft.e(org.zenvora.reperth.R.id.content, dialog, "info", 1);
					}
					else {
						if (dialog.R != null && dialog.J) {
							ft.i(dialog);
							ft.d(false);
							// Restore the previous mode.
							KeypadController.mode = InfoFragment.savedTab;
							return false;
						}
						else ft.e(org.zenvora.reperth.R.id.content, dialog, "info", 1);
					}
					ft.d(false);
					// Save the current mode, then cover it while the dialog is displayed.
					InfoFragment.savedTab = KeypadController.mode;
					KeypadController.mode = 1;
					return true;
				// Toggle between single and dual-pane mode.
				case org.zenvora.reperth.R.id.action_dualpane:
					if (KeypadController.mode == 0) {
						KeypadController.dualPane = !KeypadController.dualPane;
						Simulation2.saveState(128, 0);
					}
					return true;
			}
			return false;
		}
	}

	public static class InfoFragment extends Fragment {
		public static int savedTab;
		@Override
		public final View n(LayoutInflater inflater, ViewGroup container) {
			View v = inflater.inflate(org.zenvora.reperth.R.layout.fragment_info, container, false);
			final ExpandableListView sectionList = (ExpandableListView)v.findViewById(org.zenvora.reperth.R.id.section_list);
			if (sectionList != null) {
				sectionList.setAdapter(new AboutListAdapter(this));
				sectionList.setGroupIndicator(null);
			}
			return v;
		}
	}
}
