/*
 * Fixed integer lookup tables read by position, with no code of their own.
 */
package app.chart;

public interface StageTables {
    int[] seriesColors = {0, 10, 11, 12, 13, 14, 15, 16, 17, 0, 18, 19, 20, 15, 119, 21, 22, 112, 23, 24, 25};
    /**
     * Holds only 0 and 1, one value for each of the 21 entries in seriesColors.
     */
    int[] labelColors = {1, 0, 1, 0, 1, 0, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    int[] kindColors = {3, 3, 3, 3, 30, 31, 3, 32, 33, 34, 30, 31, 35, 36, 37, 38, 39, 40, 0, 41};
    int[] iconColors = {4, 4, 4, 4, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59};
    int[] shadeColors = {60, 61, 62, 63, 64, 65, 66, 67, 68, 69};
    int[] windFarmColors = {80, 81};
    int[] solarColors = {82, 83, 124};
    int[] demandColors = {120, 121, 122, 89, 84};
    int[] batteryColors = {86, 87, 88};
    int[] hydrogenColors = {86, 87, 126};
}
