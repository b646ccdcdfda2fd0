package app.chart;

public final class ChartState {

    public final double[] samples = new double[ResourceTables.panelCount];
    public final double[] weightsA = new double[12];
    public final double[] weightsB = new double[12];
    public final int[] indices = new int[2];
    public final float[] scalesX = new float[2];
    public final float[] scalesY = new float[2];
    public final float[] offsets = new float[2];
    public final float[][] valuesA;
    public final float[][] valuesB;
    public final float[][] valuesC;
    public final double[] rangeMin;
    public final double[] rangeMax;
    public boolean isReady;
    public boolean isAnimating;
    public boolean isDirty;
    public int startIndex;
    public int endIndex;

    public ChartState() {
        int kinds = ModeTables.modeKindCount;
        valuesA = new float[2][kinds];
        valuesB = new float[2][kinds];
        valuesC = new float[2][kinds];
        rangeMin = new double[2];
        rangeMax = new double[2];
        isReady = false;
        isAnimating = false;
        isDirty = false;
        startIndex = 0;
        endIndex = 0;

        for (int i = 0; i < ResourceTables.panelCount; i++) {
            samples[i] = 0.0;
        }

        for (int i = 0; i < 12; i++) {
            weightsA[i] = 0.08333333333333333;
            weightsB[i] = 0.08333333333333333;
        }

        for (int i = 0; i < 2; i++) {
            indices[i] = i;
            scalesX[i] = 1.0F;
            scalesY[i] = 50.0F;
            offsets[i] = 50.0F;

            for (int j = 0; j < ModeTables.modeKindCount; j++) {
                valuesA[i][j] = 0.0F;
                valuesB[i][j] = 4000.0F;
                valuesC[i][j] = 5000.0F;
            }

            int buttonSize = KeypadController.buttonSize;
            rangeMin[i] = Simulation.startHour;
            rangeMax[i] = Simulation.endHour;
        }
    }
}
