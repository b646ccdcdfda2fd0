package app.chart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

/** The grid model: time axis, input series, dispatch and results (all static). */
public final class Simulation {

    // time axis and run control
    public static int stepCount;
    public static double timeStep, startHour, endHour;
    public static double[] hours;
    public static int[] days;
    public static int phase, status, iteration;

    // committed EV charging profile: 12 points, 2 h apart, mean 1
    public static final double[] rates = new double[12];
    /**
     * Rate i applies at hour 2i; values in between are interpolated.
     */
    public static final double[] profileHours = {0.0, 2.0, 4.0, 6.0, 8.0, 10.0, 12.0, 14.0, 16.0, 18.0, 20.0, 22.0};
    public static CurveCoefficients[] curves;

    // kind-12 units at Collie (lon, lat, MW), in merit order; the sum is portDefaults[12]
    public static final double[][] coalUnits = {
            {116.05, 33.33, 208.0}, {116.05, 33.33, 208.0},   // Bluewaters 1, 2
            {116.30, 33.44, 227.0}, {116.30, 33.44, 227.0},   // Muja D 7, 8
            {116.03, 33.34, 330.0},                           // Collie
            {116.30, 33.44, 200.0}, {116.30, 33.44, 200.0}};  // Muja C 5, 6
    // kind-13 gas units (lon, lat, MW), in merit order; the sum is portDefaults[13]
    public static final double[][] gasUnits = {
            {115.77, 32.21, 320.0},    // NewGen Kwinana
            {115.77, 32.20, 240.0},    // Cockburn
            {115.77, 33.18, 310.0},    // Kemerton
            {115.79, 31.66, 330.0},    // NewGen Neerabup
            {115.82, 31.57, 584.0},    // Pinjar
            {115.91, 32.92, 380.0},    // Wagerup
            {115.93, 32.63, 280.0},    // Pinjarra
            {115.76, 32.22, 200.0},    // Kwinana HEGT
            {115.78, 32.22, 120.0},    // Kwinana Swift
            {115.05, 28.65, 113.0},    // Mungarra
            {121.52, 30.74, 110.0},    // Parkeston
            {118.28, 31.48, 82.0},     // Merredin
            {121.42, 30.77, 62.0},     // West Kalgoorlie
            {115.77, 32.23, 21.3},     // Kwinana GT
            {115.77, 33.18, 9.9}, {115.71, 33.35, 9.9}, {114.63, 28.78, 9.9}, {116.66, 31.65, 9.9}};
    public static double factoryReference;

    // per item (registry rows) and per kind, one value per step
    public static double[][] weights, portFlow, batteryChargeFlow, curtailedFlow, storeChargeByKind, flows, dailyValues;
    public static double[] baseValues, itemValues, itemPositive, meanCarryA, meanCarryC;
    public static double[] surplus, cellSurplus, extra, available, allocation, demand, batteryLevels, hydrogenLevels, dailyFlows;
    public static double storageFactor;

    // battery (kind 8) and grid-charged store (kind 9), set by SimThread
    public static double batteryTotal, chargeEfficiency, dischargeEfficiency, maxChargePower, maxDischargePower, oFlow, pFlow, selfDischargeRate;
    public static double lowerLimit, upperLimit, thresholdX, thresholdY, initialBatteryLevel, cappedA, meanLimit, scaleR;
    public static double hydrogenTotal, fracA, fracB, hydrogenLossRate, maxHydrogenInput, hydrogenCapacity, hydrogenStartLevel, hydrogenEndLevel, auxiliaryLoad;
    public static int batteryItem, hydrogenItem;
    public static double balanceLimit, coalScale, gasScale, coalSentOut, gasSentOut, coalMaxCapacity, peakingReserve;

    // results
    public static double factoryTotal, gasCapacity, gasPeakHour, coalPeakHour, coalEnergy, gasEnergy;
    public static double maxSum, maxStock, maxSurplus;
    public static double[] maxFlows, maxSeries, summary, totalsByCategory;
    public static double renewableShare, coalShare, gasShare;
    public static double totalUsage, baseUsage, factoryUsage, turbineUsage, storedUsage, importedUsage, exportedUsage, coveredUsage;

    public Simulation(Simulation2 model, ShipRegistry store) {
        // parameter table (preset 2) and turbine curves (preset 3)
        new Simulation2(2);
        // Curves must be read only after preset 3 is built.
        new Simulation2(3);
        curves = Simulation2.turbineCurves;
        // the scenario year, hourly, local time
        timeStep = 1.0;
        startHour = CalendarDate.toHours(ShipRegistry.currentYear, 1, 1, 0);
        // At a timeStep of 1 this is 8760 steps, or 8784 in a leap year.
        stepCount = (int) Math.round((CalendarDate.toHours(ShipRegistry.currentYear + 1, 1, 1, 0) - startHour) / timeStep);
        // This is the hour of the last step, not the end of the year.
        endHour = startHour + (stepCount - 1) * timeStep;
        int count = stepCount;
        hours = new double[count];
        days = new int[count];
        for (int n = 0; n < count; n++) {
            hours[n] = startHour + n * timeStep;
            // Days are 1-based: steps 0..23 are day 1 and step 24 is day 2.
            days[n] = (int) Math.floor(n * timeStep / 24.0) + 1;
        }
        // There are 31 item rows, so ShipRegistry.shipCount must not exceed 31.
        weights = new double[31][count];
        portFlow = new double[31][count];
        batteryChargeFlow = new double[31][count];
        curtailedFlow = new double[31][count];
        storeChargeByKind = new double[14][count];
        flows = new double[15][count];
        dailyValues = new double[23][count];
        baseValues = new double[31];
        itemValues = new double[31];
        itemPositive = new double[31];
        meanCarryA = new double[31];
        meanCarryC = new double[31];
        surplus = new double[count];
        cellSurplus = new double[count];
        extra = new double[count];
        available = new double[count];
        allocation = new double[count];
        demand = new double[1];
        batteryLevels = new double[count];
        hydrogenLevels = new double[count];
        dailyFlows = new double[25];
        maxFlows = new double[15];
        maxSeries = new double[14];
        summary = new double[14];
        totalsByCategory = new double[14];
        // default charging: mostly at home in the evening
        double[] profile = {0.9, 0.6, 0.4, 0.4, 0.6, 0.8, 0.9, 1.0, 1.1, 1.6, 1.9, 1.8};
        for (int i = 0; i < 12; i++) {
            rates[i] = profile[i];
        }
        updateFieldTotals();
    }

    /** Constants of the first run, from the presets and the registry limits. */
    public static void initialize(Simulation simulation) {
        ParamValue[] losses = Simulation2.parameterSets[9].values;
        // option MW to sent-out MW for kinds 12 and 13
        coalSentOut = 1.0 - losses[12].value * 0.01;
        gasSentOut = 1.0 - losses[13].value * 0.01;
        coalMaxCapacity = ShipRegistry.portDefaults[12];
        factoryReference = ShipRegistry.portDefaults[12];
        // no part of the need is held back for the peaking units
        peakingReserve = 0.0;
        // repeat passes until the kind-9 output settles
        balanceLimit = 1.0;
        storageFactor = 1.0;
        factoryTotal = 0.0;
        gasCapacity = 0.0;
        // the weights carry the resource, so every item has base 1
        for (int item = 0; item < 31; item++) {
            baseValues[item] = 1.0;
        }
    }

    /** Demand (flows[14]) and per-unit resource of every item (weights) over the year. */
    public static void runSimulation() {
        // typical days per month: demand MW, wind m/s at 80 m in 4 areas, clearness at 3 places
        double[][] load = new double[12][24];
        double[][][] wind = new double[4][12][24];
        double[][] windAreas = new double[4][2];
        double[][] clear = new double[3][12];
        double[][] clearSites = new double[3][2];
        int clearCount = 0;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(Simulation.class.getResourceAsStream("swis2030.csv"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Row formats: demand,month 1-12,24 values; wind,area 0-3,lon,lat,month,24 values;
                // clear,lon,lat,12 values. At most 3 clear rows are allowed, and other tags are
                // skipped.
                String[] f = line.split(",");
                if (f[0].equals("demand")) {
                    int month = Integer.parseInt(f[1]) - 1;
                    for (int h = 0; h < 24; h++) {
                        load[month][h] = Double.parseDouble(f[2 + h]);
                    }
                } else if (f[0].equals("wind")) {
                    int area = Integer.parseInt(f[1]);
                    // The area position is rewritten on each month row, so the last row wins.
                    windAreas[area][0] = Double.parseDouble(f[2]);
                    windAreas[area][1] = Double.parseDouble(f[3]);
                    int month = Integer.parseInt(f[4]) - 1;
                    for (int h = 0; h < 24; h++) {
                        wind[area][month][h] = Double.parseDouble(f[5 + h]);
                    }
                } else if (f[0].equals("clear")) {
                    clearSites[clearCount][0] = Double.parseDouble(f[1]);
                    clearSites[clearCount][1] = Double.parseDouble(f[2]);
                    for (int m = 0; m < 12; m++) {
                        clear[clearCount][m] = Double.parseDouble(f[3 + m]);
                    }
                    clearCount++;
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // each wind item takes its nearest area, each solar item its nearest clearness place
        int shipCount = ShipRegistry.shipCount;
        PortInfo[] registry = ShipRegistry.registry;
        int[] place = new int[shipCount];
        for (int item = 0; item < shipCount; item++) {
            PortInfo port = registry[item];
            double[][] sites = port.kind == 4 ? windAreas : clearSites;
            double best = 1e9;
            for (int s = 0; s < sites.length; s++) {
                double dx = port.lon - sites[s][0];
                double dy = port.lat - sites[s][1];
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    place[item] = s;
                }
            }
        }
        // weather with memory: daily temperature anomaly and cloudiness, wind with a 30 h time scale
        Random random = new Random(2030);
        // An AR(1) step: keep is about 0.967 and fresh about 0.254, which keeps the variance at 1.
        double keep = Math.exp(-timeStep / 30.0);
        double fresh = Math.sqrt(1.0 - keep * keep);
        double common = 0.0;
        double[] local = new double[4];
        double anomaly = 0.0;
        double cloud = 0.5;
        int lastDay = -1;
        double yearHours = stepCount * timeStep;
        double[] demandSeries = flows[14];
        for (int n = 0; n < stepCount; n++) {
            double hourOfDay = hours[n] % 24.0;
            int h = (int) hourOfDay;
            int day = (int) Math.floor(hours[n] / 24.0);
            if (day != lastDay) {
                // Stationary variance is 0.8^2 / (1 - 0.6^2) = 1.
                anomaly = 0.6 * anomaly + 0.8 * random.nextGaussian();
                cloud = random.nextDouble();
                lastDay = day;
            }
            common = keep * common + fresh * random.nextGaussian();
            for (int a = 0; a < 4; a++) {
                local[a] = keep * local[a] + fresh * random.nextGaussian();
            }
            // position in the year in months, 0 = mid January; blend the two nearest months
            double position = (hours[n] - startHour) / yearHours * 12.0 + 11.5;
            int m0 = (int) Math.floor(position);
            double frac = position - m0;
            m0 = m0 % 12;
            int m1 = (m0 + 1) % 12;
            // Equals 1 in mid-January and 0 in mid-July.
            double summer = 0.5 + 0.5 * Math.cos(Math.PI * (position - 12.0) / 6.0);
            // demand: lower at weekends (day 0, 1 Jan 2000, was a Saturday), hot days mostly in the afternoon
            double value = (1.0 - frac) * load[m0][h] + frac * load[m1][h];
            if (day % 7 < 2) {
                // Weekends cut demand by 8% from 07:00 to 20:00 and by 3% otherwise.
                value *= h >= 7 && h <= 20 ? 0.92 : 0.97;
            }
            double afternoon = (hourOfDay - 16.0) / 4.0;
            // The anomaly effect peaks at 16:00, and the last factor ranges from 0.5 to 1. An
            // anomaly of 1 at 16:00 in mid-January adds 9.5%.
            demandSeries[n] = value * (1.0 + anomaly * (0.03 + 0.065 * summer) * (0.5 + 0.5 * Math.exp(-afternoon * afternoon)));
            // sun position (AWST = UTC+8, meridian 120 E), registry latitudes are south
            double dayOfYear = (hours[n] - startHour) / 24.0 + 1.0;
            // The declination amplitude 0.4093 rad is 23.45 degrees.
            double declination = 0.4093 * Math.sin(2.0 * Math.PI * (284.0 + dayOfYear) / 365.0);
            double b = 2.0 * Math.PI * (dayOfYear - 81.0) / 364.0;
            // The equation of time, in minutes.
            double equation = 9.87 * Math.sin(2.0 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
            // Extraterrestrial irradiance, in W/m2.
            double outside = 1367.0 * (1.0 + 0.033 * Math.cos(2.0 * Math.PI * dayOfYear / 365.0));
            for (int item = 0; item < shipCount; item++) {
                PortInfo port = registry[item];
                int kind = port.kind;
                double[] weight = weights[item];
                if (kind == 4) {
                    // wind at hub height through the farm's power curve
                    int a = place[item];
                    double speed = ((1.0 - frac) * wind[a][m0][h] + frac * wind[a][m1][h])
                            * Math.exp(0.35 * (0.7 * common + 0.71 * local[a]) - 0.06125);
                    CurveCoefficients c = curves[port.curve];
                    // Shear exponent 1/7: a 120 m hub sees 1.5^(1/7), about 1.06 times the 80 m
                    // speed.
                    double v = speed * port.speedFactor * Math.pow(c.hubHeight / 80.0, 1.0 / 7.0);
                    double p;
                    if (v <= c.cutInSpeed) {
                        p = 0.0;
                    } else if (v <= c.kneeSpeed) {
                        p = c.lowerSectionCoeff * v * v * v + c.lowerSectionOffset;
                    } else if (v < c.fullPowerSpeed) {
                        double r = c.fullPowerSpeed - v;
                        p = 1.0 - c.upperSectionCoeff * r * r * r;
                    } else {
                        p = 1.0;
                    }
                    // cut-out spread over +-3 m/s
                    if (v > c.taperStart) {
                        // Output falls linearly to 0 over 6 m/s past taperStart and is halved at
                        // taperStart + 3.
                        p *= (c.taperStart + 6.0 - v) / 6.0;
                        if (p < 0.0) {
                            p = 0.0;
                        }
                    }
                    weight[n] = p;
                } else if (kind == 0 || kind == 2 || kind == 3) {
                    // irradiance on the panels, W/m2: clear sky times the day's clearness
                    double phi = -port.lat * Math.PI / 180.0;
                    // Hour angle: local clock plus 4 minutes per degree from 120 E plus the
                    // equation of time; 0 at solar noon.
                    double omega = (hourOfDay + (4.0 * (port.lon - 120.0) + equation) / 60.0 - 12.0) * Math.PI / 12.0;
                    // up is the cosine of the zenith angle.
                    double up = Math.sin(phi) * Math.sin(declination) + Math.cos(phi) * Math.cos(declination) * Math.cos(omega);
                    weight[n] = 0.0;
                    // The 0.01 floor keeps the divisions by up and the exp(-0.057 / up) term
                    // bounded.
                    if (up > 0.01) {
                        double east = -Math.cos(declination) * Math.sin(omega);
                        double north = Math.sin(declination) * Math.cos(phi) - Math.cos(declination) * Math.sin(phi) * Math.cos(omega);
                        double[] months = clear[place[item]];
                        double mean = (1.0 - frac) * months[m0] + frac * months[m1];
                        // A cloud value of 0.5 gives the month's mean clearness, and 0 gives a
                        // clear sky.
                        double global = (mean + (1.0 - mean) * (1.0 - 2.0 * cloud)) * 1098.0 * up * Math.exp(-0.057 / up);
                        // diffuse part (Erbs)
                        double kt = global / (outside * up);
                        double diffuse;
                        if (kt <= 0.22) {
                            diffuse = 1.0 - 0.09 * kt;
                        } else if (kt <= 0.8) {
                            diffuse = 0.9511 + kt * (-0.1604 + kt * (4.388 + kt * (-16.638 + kt * 12.336)));
                        } else {
                            diffuse = 0.165;
                        }
                        diffuse *= global;
                        // Beam irradiance on a surface normal to the sun.
                        double beam = (global - diffuse) / up;
                        double incidence;
                        double tilt;
                        if (port.tracking == 1) {
                            // north-south axis tracking the sun
                            incidence = Math.sqrt(east * east + up * up);
                            // tilt holds the cosine of the panel tilt.
                            tilt = up / incidence;
                        } else {
                            // fixed, 20 degrees towards north
                            incidence = up * 0.9397 + north * 0.342;
                            tilt = 0.9397;
                        }
                        if (incidence < 0.0) {
                            incidence = 0.0;
                        }
                        // Beam, isotropic sky diffuse, and ground reflection with albedo 0.2.
                        weight[n] = beam * incidence + diffuse * (1.0 + tilt) * 0.5 + 0.2 * global * (1.0 - tilt) * 0.5;
                    }
                } else if (kind == 10) {
                    weight[n] = demandSeries[n];
                } else if (kind == 11) {
                    weight[n] = getEvChargingRate(hourOfDay, days[n]);
                }
            }
        }
    }

    /** EV charging per unit at that hour from the committed profile (a load, so negative). */
    public static double getEvChargingRate(double hourOfDay, int day) {
        // Hour 5 gives bin 2 at 0.5, the mean of rates[2] and rates[3]; hours 22..24 blend
        // rates[11] with rates[0].
        double position = hourOfDay / 2.0;
        int bin = (int) Math.floor(position);
        double frac = position - bin;
        bin = bin % 12;
        return -((1.0 - frac) * rates[bin] + frac * rates[(bin + 1) % 12]);
    }

    /** Marks the first rows (merit order) whose MW reach the target; returns their MW. */
    public static double selectWithinBudget(double[][] rows, int[] selected, double target) {
        // Whole rows are added until the sum reaches the target, so the result can overshoot. A
        // target of 500 takes 208 + 208 + 227 = 643. Entries of selected are never cleared.
        double sum = 0.0;
        for (int i = 0; i < rows.length && sum < target; i++) {
            selected[i] = 1;
            sum += rows[i][2];
        }
        return sum;
    }

    /** One dispatch pass: renewables, then battery and store, peaking units cover the rest. */
    public static void dispatch() {
        int count = stepCount;
        double dt = timeStep;
        int shipCount = ShipRegistry.shipCount;
        PortInfo[] registry = ShipRegistry.registry;
        boolean battery = batteryTotal > 0.0;
        boolean store = hydrogenTotal > 0.0;
        // the stores go on from where the previous pass ended
        double level = iteration == 0 ? initialBatteryLevel : batteryLevels[count - 1];
        double mass = hydrogenStartLevel;
        for (int n = 0; n < count; n++) {
            double need = cellSurplus[n];
            // flows[12] never exceeds the step's need.
            if (flows[12][n] > need) {
                flows[12][n] = need;
            }
            double rest = need - flows[12][n];
            double gross = 0.0;
            for (int item = 0; item < shipCount; item++) {
                if (registry[item].kind < 8) {
                    gross += portFlow[item][n];
                }
            }
            double used = gross;
            double toBattery = 0.0;
            double toStore = 0.0;
            double discharge = 0.0;
            double output = 0.0;
            if (gross > rest) {
                // surplus: charge the battery, then the store, curtail the rest
                used = rest;
                double spare = gross - rest;
                if (battery) {
                    // Charging is capped by power and by headroom over efficiency: 90 MWh of
                    // headroom at 0.9 and dt 1 allows 100 MW.
                    toBattery = Math.min(spare, Math.min(maxChargePower, (upperLimit - level) / (chargeEfficiency * dt)));
                    if (toBattery < 0.0) {
                        toBattery = 0.0;
                    }
                    spare -= toBattery;
                }
                if (store) {
                    toStore = Math.min(spare, Math.min(maxHydrogenInput, (hydrogenCapacity - mass) / dt));
                    if (toStore < 0.0) {
                        toStore = 0.0;
                    }
                }
            } else {
                // shortfall: battery, then store, then peaking units
                double missing = rest - gross;
                if (battery) {
                    // Discharge delivers the energy above lowerLimit times the efficiency.
                    discharge = Math.min(missing, Math.min(maxDischargePower, (level - lowerLimit) * dischargeEfficiency / dt));
                    if (discharge < 0.0) {
                        discharge = 0.0;
                    }
                    missing -= discharge;
                }
                if (store) {
                    output = Math.min(missing, Math.min(hydrogenTotal, mass * fracA * fracB / dt));
                    if (output < 0.0) {
                        output = 0.0;
                    }
                    missing -= output;
                }
                flows[13][n] = missing;
            }
            level += (toBattery * chargeEfficiency - discharge / dischargeEfficiency) * dt;
            // Self-discharge takes a fixed fraction after each step's flows.
            level -= level * selfDischargeRate;
            mass += (toStore - output / (fracA * fracB)) * dt;
            mass -= mass * hydrogenLossRate;
            batteryLevels[n] = battery ? level : 0.0;
            hydrogenLevels[n] = store ? mass : 0.0;
            // split among the renewable items in proportion to their output
            double share = gross > 0.0 ? 1.0 / gross : 0.0;
            // The surplus left after the battery and store is curtailed; it is 0 in a shortfall.
            double curtailed = gross - used - toBattery - toStore;
            for (int item = 0; item < shipCount; item++) {
                int kind = registry[item].kind;
                if (kind < 8) {
                    double part = portFlow[item][n] * share;
                    portFlow[item][n] = part * used;
                    batteryChargeFlow[item][n] = part * toBattery;
                    curtailedFlow[item][n] = part * curtailed;
                    // This adds to the row's existing values rather than overwriting them.
                    storeChargeByKind[kind][n] += part * toStore;
                } else if (kind == 8 || kind == 9) {
                    portFlow[item][n] = 0.0;
                }
            }
            for (int k = 0; k < 8; k++) {
                // Scales the per-kind renewable rows by used / gross.
                flows[k][n] *= used * share;
            }
            flows[8][n] = discharge;
            flows[9][n] = output;
            if (battery) {
                // Positive when discharging, negative when charging.
                portFlow[batteryItem][n] = discharge - toBattery;
            }
            if (store) {
                portFlow[hydrogenItem][n] = output - toStore;
            }
        }
        if (iteration == 0) {
            for (int n = 0; n < count; n++) {
                // Only the first pass records the peaking need.
                available[n] = flows[13][n];
            }
        }
        hydrogenEndLevel = mass;
        // The next pass starts the store from this pass's end.
        hydrogenStartLevel = mass;
    }

    /** Installed total per kind; [12] is the chosen kind-12 fleet, [13] is set by SimThread. */
    public static void updateFieldTotals() {
        for (int k = 0; k < 12; k++) {
            totalsByCategory[k] = getCategoryTotal(k);
        }
        totalsByCategory[12] = factoryTotal;
    }

    /** Energy shares and CO2 (t per year) of the grid and the car fleet. */
    public static void computeEconomics() {
        int last = stepCount - 1;
        ParamValue[] emission = Simulation2.parameterSets[10].values;   // kg CO2 per MWh, per kind
        ParamValue[] vehicles = Simulation2.parameterSets[24].values;
        // energies, MWh, summed like SimThread's coalEnergy
        double consumed = 0.0;
        double charging = 0.0;
        double base = 0.0;
        for (int n = 0; n <= last; n++) {
            // Trapezoid rule: the end points get half weight.
            double w = n == 0 || n == last ? 0.5 * timeStep : timeStep;
            consumed += dailyValues[13][n] * w;
            // Charging rows are negative, so subtracting them yields positive MWh.
            charging -= flows[11][n] * w;
            for (int k = 0; k < 10; k++) {
                // MWh times kg/MWh times 0.001 gives tonnes.
                base += flows[k][n] * w * emission[k].value * 0.001;
            }
        }
        // shares of the consumption met by kind 12, kind 13 and the rest
        coalShare = consumed > 0.0 ? coalEnergy * 100.0 / consumed : 0.0;
        gasShare = consumed > 0.0 ? gasEnergy * 100.0 / consumed : 0.0;
        // The remainder is negative if kinds 12 and 13 together exceed consumption.
        renewableShare = 100.0 - coalShare - gasShare;
        // grid CO2, the EV charging part apart; petrol cars for the rest of the fleet
        double coal = coalEnergy * emission[12].value * 0.001;
        double gas = gasEnergy * emission[13].value * 0.001;
        // Grid emissions are split by the share of consumption used for EV charging.
        double electric = consumed > 0.0 ? charging / consumed : 0.0;
        baseUsage = base * (1.0 - electric);
        factoryUsage = coal * (1.0 - electric);
        turbineUsage = gas * (1.0 - electric);
        storedUsage = (base + coal + gas) * electric;
        double perCar = vehicles[12].value * vehicles[11].value * 1e-6;
        // Cars beyond the installed kind-11 total count as petrol at perCar each.
        importedUsage = (vehicles[0].value - totalsByCategory[11]) * perCar;
        exportedUsage = storedUsage + importedUsage;
        // reference: all consumption from kind 12 and every car on petrol; the difference is avoided
        totalUsage = consumed * emission[12].value * 0.001 + vehicles[0].value * perCar;
        coveredUsage = totalUsage - baseUsage - factoryUsage - turbineUsage - exportedUsage;
    }

    /** Spreads a keypad total over the sites of the category (15 = kinds 0, 2, 3). */
    public static void distributeAllocation(Simulation simulation, int category, double total) {
        int shipCount = ShipRegistry.shipCount;
        PortInfo[] registry = ShipRegistry.registry;
        // every site keeps its installed value; the rest fills the sites in list order up to their ceilings
        double rest = total;
        for (int item = 0; item < shipCount; item++) {
            int kind = registry[item].kind;
            // && binds tighter than ||, so category 15 matches kinds 0, 2 and 3.
            if (kind == category || category == 15 && (kind == 0 || kind == 2 || kind == 3)) {
                rest -= registry[item].initialAmount;
            }
        }
        for (int item = 0; item < shipCount; item++) {
            PortInfo port = registry[item];
            int kind = port.kind;
            if (kind == category || category == 15 && (kind == 0 || kind == 2 || kind == 3)) {
                double ceiling = port.limit > 0.0 ? port.limit : ShipRegistry.portDefaults[kind];
                // If total is below the installed sum, rest is negative, add becomes 0 and no site
                // drops below its initialAmount. Any remainder left after all ceilings are reached
                // is dropped.
                double add = Math.min(rest, ceiling - port.initialAmount);
                if (add < 0.0) {
                    add = 0.0;
                }
                // The result is rebuilt from initialAmount on each call, so repeated calls do not
                // accumulate.
                port.amount = port.initialAmount + add;
                rest -= add;
            }
        }
        updateFieldTotals();
    }

    /** Installed total of a kind, or of kinds 0, 2 and 3 for category 15. */
    public static double getCategoryTotal(int category) {
        double total = 0.0;
        for (int item = 0; item < ShipRegistry.shipCount; item++) {
            int kind = ShipRegistry.registry[item].kind;
            if (kind == category || category == 15 && (kind == 0 || kind == 2 || kind == 3)) {
                total += ShipRegistry.registry[item].amount;
            }
        }
        return total;
    }
}
