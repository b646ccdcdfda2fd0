/*
 * Holds one copy of the chart settings for two panes. The small per-pane arrays use index 0 and 1,
 * and the per-kind range arrays add a mode-kind index. ChartUpdateTask writes panel ranges into
 * instances kept in Simulation2.snapshots, so this class also serves as a history snapshot.
 */
package app.chart;

public final class ChartState {

    public final double[] categoryTotals = new double[ResourceTables.keyCount];
    /**
     * Rates and weights each start as twelve equal shares of 1/12, which sum to one.
     */
    public final double[] rates = new double[12];
    public final double[] weights = new double[12];
    public final int[] modeIndices = new int[2];
    public final float[] zooms = new float[2];
    public final float[] centerXs = new float[2];
    public final float[] centerYs = new float[2];
    /**
     * Indexed [pane][mode kind], with the second dimension sized from ModeTables.modeKindCount
     * when the state is constructed.
     */
    public final float[][] baseMinValues;
    public final float[][] rangeMax;
    public final float[][] rangeLimit;
    public final double[] windowStarts;
    public final double[] windowEnds;
    public boolean dualPane;
    public boolean axesLinked;
    public boolean profileEdited;
    public int changeFlags;
    public int panelIndex;

    public ChartState() {
        int kinds = ModeTables.modeKindCount;
        baseMinValues = new float[2][kinds];
        rangeMax = new float[2][kinds];
        rangeLimit = new float[2][kinds];
        windowStarts = new double[2];
        windowEnds = new double[2];
        dualPane = false;
        axesLinked = false;
        profileEdited = false;
        changeFlags = 0;
        panelIndex = 0;

        for (int i = 0; i < ResourceTables.keyCount; i++) {
            categoryTotals[i] = 0.0;
        }

        for (int i = 0; i < 12; i++) {
            rates[i] = 0.08333333333333333;
            weights[i] = 0.08333333333333333;
        }

        for (int i = 0; i < 2; i++) {
            // Pane 0 starts in mode 0 and pane 1 starts in mode 1.
            modeIndices[i] = i;
            zooms[i] = 1.0F;
            centerXs[i] = 50.0F;
            centerYs[i] = 50.0F;

            for (int j = 0; j < ModeTables.modeKindCount; j++) {
                baseMinValues[i][j] = 0.0F;
                // The default range maximum of 4000 sits below the default limit of 5000.
                rangeMax[i][j] = 4000.0F;
                rangeLimit[i][j] = 5000.0F;
            }

            int buttonSize = KeypadController.buttonSize;
            windowStarts[i] = Simulation.startHour;
            windowEnds[i] = Simulation.endHour;
        }
    }
}
