/*
 * Seventeen candidate tick steps, each tied by index to a division count and a minor division
 * count, plus public fields holding one computed axis layout.
 */
package app.chart;

public final class LayoutTable {
    public final float[] tickSteps = {
        1.0f, 1.2f, 1.4f, 1.5f, 1.6f, 1.75f, 2.0f, 2.25f, 2.5f,
        3.0f, 3.5f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f
    };

    /**
     * Same length as tickSteps, so entry i goes with tickSteps[i].
     */
    public final int[] divisions = {5, 6, 7, 5, 8, 7, 8, 9, 5, 6, 7, 4, 5, 6, 7, 8, 9};

    public final int[] minorDivisions = {2, 2, 2, 3, 2, 5, 5, 5, 5, 2, 2, 2, 2, 2, 2, 2, 2};

    public float tickStep;
    public float rangeEnd;
    public float rangeStart;
    public float labelValue;
    public int tickCount;
    public int decimals;
}
