/*
 * Parallel tables indexed by a panel's mode index: category drives zoom handling, kind drives
 * reset and slider behaviour.
 */
package app.chart;

import java.util.Locale;

public interface ModeTables {
    int[] modeCategories = {0, 1, 1, 1, 1, 1, 1, 2, 3};
    int[] modeKinds = {0, 1, 2, 9, 3, 4, 5, 6, 8};
    int modeKindCount = modeKinds.length;
    int lastModeIndex = modeKindCount - 1;
    Locale defaultLocale = Locale.UK;
}
