package app.chart;

import java.util.Locale;

public interface ResourceTables {
    int[] panelIndices = {4, 15, 8, 9, 10, 11};
    int panelCount = panelIndices.length;

    int[] stageIds = {92, 93, 94, 125, 95, 96};
    int[] iconResIds = {
            2131230911, 2131230896,
            2131230904, 2131230850,
            2131230829, 2131230830
    };
    Locale defaultLocale = Locale.UK;
}
