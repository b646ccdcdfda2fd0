/*
 * Feeds the info dialog's ExpandableListView. Group titles come from one string array. The first
 * itemsEnd groups expand to item lists taken from six more arrays. The last three groups are a
 * version header, a credits block and a dismiss button. getGroupView draws all of them from one
 * group layout by switching which part is visible. All data lives in static fields that each
 * constructor call overwrites.
 */
package org.zenvora.reperth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.core.content.res.ResourcesCompat;

public final class AboutListAdapter extends BaseExpandableListAdapter {

	public AboutListAdapter(Fragment host) {
		hostFragment = host;
		final Resources resources = host.requireContext().getResources();
		sectionTitles = resources.getStringArray(R.array.titles_root);
		groupCount = sectionTitles.length;
		// The indices are derived from the title count. Example with 9 titles: groups 0 to 5 are
		// sections, 6 is the version header, 7 is credits and 8 is the button.
		itemsEnd = groupCount - 3;
		creditsIndex = groupCount - 2;
		// Rows 0 to 5 are replaced by the six item arrays below. Any other row keeps an
		// itemsEnd-length array of nulls. The titles array needs at least six entries, or these
		// stores throw.
		sectionItems = new String[groupCount][itemsEnd];
		sectionItems[0] = resources.getStringArray(R.array.titles_1);
		sectionItems[1] = resources.getStringArray(R.array.titles_2);
		sectionItems[2] = resources.getStringArray(R.array.titles_3);
		sectionItems[3] = resources.getStringArray(R.array.titles_4);
		sectionItems[4] = resources.getStringArray(R.array.titles_5);
		sectionItems[5] = resources.getStringArray(R.array.titles_6);
	}

	/**
	 * Static, so the last adapter constructed decides what every instance shows.
	 */
	public static String[][] sectionItems;

	public static String[] sectionTitles;

	public static int groupCount, creditsIndex, itemsEnd;

	public Object getChild(final int groupPosition, final int childPosition) {
		// Groups at or past itemsEnd report 0 children, so the "bug" value is not requested
		// through normal list use.
		return groupPosition < itemsEnd? sectionItems[groupPosition][childPosition] : "bug";
	}

	/**
	 * Child ids repeat across groups; this is allowed because hasStableIds returns false.
	 */
	public long getChildId(final int groupPosition, final int childPosition) {
		return childPosition;
	}

	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View convertView, final ViewGroup parent) {
		final String child = (String)this.getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater inflater = hostFragment.getLayoutInflater();
			convertView = inflater.inflate(R.layout.fragment_section_items, null);
		}
		final TextView text = (TextView)convertView.findViewById(R.id.items_text);
		text.setText(child);
		return convertView;
	}

	public int getChildrenCount(final int groupPosition) {
		return groupPosition < itemsEnd? sectionItems[groupPosition].length : 0;
	}

	public Object getGroup(final int groupPosition) {
		return sectionTitles[groupPosition];
	}

	public int getGroupCount() {
		return groupCount;
	}

	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, final ViewGroup parent) {
		TextView versionText;
		Button dismissButton;
		// The dismiss listener and version text are set up only when a view is first inflated;
		// recycled group views keep both.
		if (convertView == null) {
			LayoutInflater inflater = hostFragment.getLayoutInflater();
			convertView = inflater.inflate(R.layout.fragment_about, null);
			dismissButton = (Button)convertView.findViewById(R.id.action_confirmdialog);
			dismissButton.setOnClickListener(new FragmentDismissListener());
			versionText = (TextView)convertView.findViewById(R.id.action_version);
			// Set the version text for the app header box.
			final Context context = convertView.getContext();
			if (context != null) {
				final String packageName = context.getPackageName();
				final PackageManager manager = context.getPackageManager();
				if (packageName != null && manager != null) {
					try {
						final PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
						if (packageInfo != null) {
							// The text is the version_prefix string, a space, then the package's
							// versionName.
							final String versionTextString = context.getString(R.string.version_prefix)
									+ " " + packageInfo.versionName;
							if (versionText != null) versionText.setText(versionTextString);
						}
					}
					catch (PackageManager.NameNotFoundException ex) {
						// Do nothing if the package can't be found.
					}
				}
			}
		}
		else {
			// A recycled view already carries its listener and version text, so only the lookups
			// are needed.
			versionText = (TextView)convertView.findViewById(R.id.action_version);
			dismissButton = (Button)convertView.findViewById(R.id.action_confirmdialog);
		}
		// Every branch below sets all four visibilities, because a recycled view may last have
		// shown a different part.
		final LinearLayout sectionLabel = (LinearLayout)convertView.findViewById(
				R.id.section_group), credits = (LinearLayout)convertView.findViewById(R.id.fragment_credits_text);
		final TextView textView = (TextView)convertView.findViewById(R.id.section_text);
		// Determine indices for tabs and other layout components using the title array length.
		if (groupPosition < itemsEnd) {
			// Indices less than the titles end are list-item tabs, so show them up to the given limit.
			textView.setText(sectionTitles[groupPosition]);
			sectionLabel.setVisibility(View.VISIBLE);
			versionText.setVisibility(View.GONE);
			credits.setVisibility(View.GONE);
			dismissButton.setVisibility(View.GONE);
			final ImageView imageView
					= (ImageView)sectionLabel.findViewById(R.id.section_indicator);
			if (imageView != null) {
				// The indicator icon follows the expand state because the list's own group
				// indicator is switched off by InfoFragment.
				final int resourceID = isExpanded? R.drawable.ic_collapse : R.drawable.ic_expand;
				final Drawable resource;
				// From API 21 the drawable is loaded with the view's theme; older versions fall
				// back to the unthemed Resources.getDrawable.
				if (Build.VERSION.SDK_INT >= 21) {
					final Resources.Theme theme = imageView.getContext().getTheme();
					final Resources resources = imageView.getResources();
					resource = ResourcesCompat.getDrawable(resources, resourceID, theme);
				}
				else resource = imageView.getResources().getDrawable(resourceID);
				if (resource != null) imageView.setImageDrawable(resource);
			}
		}
		else if (groupPosition == itemsEnd) {
			// The next index is the header box.
			sectionLabel.setVisibility(View.GONE);
			versionText.setVisibility(View.VISIBLE);
			credits.setVisibility(View.GONE);
			dismissButton.setVisibility(View.GONE);
		}
		else if (groupPosition == creditsIndex) {
			// The penultimate index has the credits text.
			sectionLabel.setVisibility(View.GONE);
			versionText.setVisibility(View.GONE);
			credits.setVisibility(View.VISIBLE);
			dismissButton.setVisibility(View.GONE);
		}
		else {
			// The last index has the OK button.
			sectionLabel.setVisibility(View.GONE);
			versionText.setVisibility(View.GONE);
			credits.setVisibility(View.GONE);
			dismissButton.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Only items in the expandable sections can be selected; the header, credits and button groups
	 * have no children.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return groupPosition < itemsEnd;
	}

	/**
	 * Used only to get a LayoutInflater for new item and group views.
	 */
	public Fragment hostFragment;
}
