/*
 * Hosts the chart screen. On a fresh start, onCreate builds the shared simulation objects, adds
 * MainFragment under the tag "main", sets mode 2 with the progress bar shown and starts SimThread.
 * On recreation it reattaches the existing fragment and shows the bar again if the mode is still
 * 2. MainFragment connects KeypadController to its view and menu and runs undo, redo, info and
 * dual-pane actions, which act only in mode 0 except info. State is shared through static fields
 * on this class, KeypadController and Simulation2.
 */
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;

import app.chart.ChartState;
import app.chart.KeypadController;
import app.chart.ShipRegistry;
import app.chart.SimThread;
import app.chart.Simulation;
import app.chart.Simulation2;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ReperthActivity extends AppCompatActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewGroup container = (ViewGroup) findViewById(R.id.fragment_progress);
		// Inflating with the container as root attaches the progress layout to it and returns the
		// container, so the bar is found by id.
		progressBar = (ProgressBar) getLayoutInflater().inflate(R.layout.fragment_progress, container).findViewById(R.id.progress);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Set the navigation icon, then turn on display option 4.
			actionBar.setHomeAsUpIndicator(R.drawable.ic_up);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		final FragmentManager fm = getSupportFragmentManager();
		// A missing "main" fragment marks a fresh start. Only then are the static model objects
		// created and the simulation thread started.
		Fragment frag = fm.findFragmentByTag("main");
		if (frag == null) {
			model = new Simulation2(1);
			store = new ShipRegistry();
			loader = new Simulation(model, store);
			// The constructed controller is not kept here.
			new KeypadController(ReperthActivity.this, loader);
			MainFragment mainFrag = new MainFragment();
			final androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.content, mainFrag, "main");
			ft.commit();
			// The bar is stored and shown, and mode 2 is set, before SimThread starts.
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
			if (!frag.isAdded()) {
				final androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.content, frag, "main");
				ft.commit();
			}
			KeypadController.progressBar = progressBar;
			// Mode 2 still set after recreation means loading has not finished, so the new bar is
			// shown again.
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
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setHasOptionsMenu(true);

			// Static host reference that onDestroyView and KeypadController use in place of this.
			KeypadController.host = this;
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.fragment_main, container, false);
			KeypadController.applyLayout(layout);
			return layout;
		}

		@Override
		public final void onDestroyView() {
			// Clears the children of the host's root view before the default teardown.
			final ConstraintLayout root = (ConstraintLayout)KeypadController.host.getView();
			if (root != null) {
				root.removeAllViews();
			}
			super.onDestroyView();
		}

		@Override
		public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
			// The menu is stored before inflation, so updateMenuIcons can reach its items.
			KeypadController.menu = menu;
			inflater.inflate(R.menu.menu_main, menu);
			Simulation2.updateMenuIcons();
		}
		
		@Override
		public final boolean onOptionsItemSelected(final MenuItem item) {
			final int n = item.getItemId();
			ChartState[] chartHistory = Simulation2.snapshots;
			switch (n) {
				// Step back in the history.
				case R.id.action_undo:
					if (KeypadController.mode == 0) {
						// Undo reads the snapshot at the current index but restores the previous
						// index with that snapshot's flags. Example: index 3 reads snapshots[3],
						// sets index 2 and calls restoreState(2, flags and panel of snapshots[3]).
						final int i = Simulation2.historyIndex;
						if (i > 0) {
							Simulation2.changeCount = -1;
							final ChartState state = chartHistory[i];
							Simulation2.historyIndex--;
							Simulation2.restoreState(i - 1, state.changeFlags,
									state.panelIndex);
						}
					}
					return true;
				// Step forward in the history.
				case R.id.action_redo:
					if (KeypadController.mode == 0) {
						// Redo moves forward and reads the snapshot at the new index. Example:
						// index 2 with historyEnd 4 becomes 3 and restores snapshots[3] with its
						// own flags.
						final int i = Simulation2.historyIndex, next = i + 1;
						if (i < Simulation2.historyEnd) {
							Simulation2.changeCount = 1;
							final ChartState state = chartHistory[Simulation2.historyIndex =
									next];
							Simulation2.restoreState(next, state.changeFlags,
									state.panelIndex);
						}
					}
					return true;
				// Display info dialog.
				case R.id.action_info:
					final FragmentManager fragManager = getParentFragmentManager();
					final androidx.fragment.app.FragmentTransaction ft = fragManager.beginTransaction();
					// Acts as a toggle. A dialog already added is removed and false is returned.
					// Otherwise it is added, either new or found by tag, and the current mode is
					// saved.
					Fragment dialog = (InfoFragment)fragManager.findFragmentByTag("info");
					if (dialog == null) {
						dialog = new InfoFragment();
						ft.add(R.id.content, dialog, "info");
					}
					else {
						if (dialog.isAdded()) {
							ft.remove(dialog);
							ft.commit();
							// Restore the previous mode.
							KeypadController.mode = InfoFragment.savedMode;
							return false;
						}
						else ft.add(R.id.content, dialog, "info");
					}
					ft.commit();
					// Save the current mode, then cover it while the dialog is displayed.
					InfoFragment.savedMode = KeypadController.mode;
					KeypadController.mode = 1;
					return true;
				// Toggle between single and dual-pane mode.
				case R.id.action_dualpane:
					if (KeypadController.mode == 0) {
						KeypadController.dualPane = !KeypadController.dualPane;
						// Records the new pane setting as a history entry.
						Simulation2.saveState(128, 0);
					}
					return true;
			}
			return false;
		}
	}

	public static class InfoFragment extends Fragment {
		/**
		 * Static, so FragmentDismissListener can restore the same mode when the dialog's button
		 * closes it.
		 */
		public static int savedMode;
		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_info, container, false);
			final ExpandableListView sectionList = (ExpandableListView)v.findViewById(R.id.section_list);
			if (sectionList != null) {
				// Each new view gets a fresh adapter, which reloads the static title and item
				// arrays.
				sectionList.setAdapter(new AboutListAdapter(this));
				// Removes the default group arrows; the adapter draws its own expand and collapse
				// icons.
				sectionList.setGroupIndicator(null);
			}
			return v;
		}
	}
}
