/*
 * Tables indexed by key position 0 to 5, in matching order: the category passed to allocation, a
 * slider colour index and the key's icon resource.
 */
package app.chart;

import java.util.Locale;

import org.zenvora.reperth.R;

public interface ResourceTables {
    int[] keyCategories = {4, 15, 8, 9, 10, 11};
    int keyCount = keyCategories.length;

    int[] sliderColors = {92, 93, 94, 125, 95, 96};
    int[] iconResIds = {
            R.drawable.key_wind, R.drawable.key_solar,
            R.drawable.key_battery, R.drawable.key_hydrogen,
            R.drawable.key_reduction, R.drawable.key_ev
    };
    Locale defaultLocale = Locale.UK;
}
