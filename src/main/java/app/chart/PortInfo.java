package app.chart;

// One site of the registry (generator, storage or load)
public final class PortInfo {
    /**
     * Simulation treats 4 as wind, 0, 2 and 3 as solar, 8 as battery, 9 as store, 10 as demand and
     * 11 as EV charging.
     */
    public final int kind;
    public final double lon;
    /**
     * Degrees south, stored positive; the sun geometry negates it.
     */
    public final double lat;
    public double amount;                   // installed value, changed by the keypad
    public final double initialAmount;           // installed value at start
    /**
     * A value of 0 or less makes distributeAllocation use ShipRegistry.portDefaults[kind] instead.
     */
    public final double limit;              // per-site ceiling
    public final double spacing;
    public final int group;
    public final int curve;                 // index of the turbine curve in Simulation2.turbineCurves
    /**
     * Multiplies the area wind speed before the shear and curve are applied.
     */
    public final double speedFactor;
    public final double lossPercent;
    public final int tracking;              // 1 = tracking PV
    public final int offshore;                // 1 = offshore candidate

    public PortInfo(int kind, double lon, double lat, double amount, double initialAmount, double limit, double spacing,
                    int group, int curve, double speedFactor, double lossPercent, int tracking, int offshore) {
        this.kind = kind;
        this.lon = lon;
        this.lat = lat;
        this.amount = amount;
        this.initialAmount = initialAmount;
        this.limit = limit;
        this.spacing = spacing;
        this.group = group;
        this.curve = curve;
        this.speedFactor = speedFactor;
        this.lossPercent = lossPercent;
        this.tracking = tracking;
        this.offshore = offshore;
    }
}
