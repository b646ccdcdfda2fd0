/*
 * Runs a time-stepped supply and storage balance on a background thread and hands the finished
 * series to the main thread for charting. Depending on Simulation.phase it first either runs the
 * whole setup or only refreshes the kind-11 weights. It then turns each registry item's amount
 * into a per-step scale and derives the battery and hydrogen storage limits. Next it loops,
 * rebuilding the per-kind flows and calling Simulation.dispatch until the storage levels settle or
 * 25 passes are done. Finally it fills the stacked report rows, peaks, means and trapezoidal
 * energy totals. All inputs and results live in static fields of Simulation, ShipRegistry and
 * Simulation2, so this run must not overlap another writer of those fields.
 */
package app.chart;

import params.ParamSet;
import android.os.Handler;
import android.os.Looper;

/**
 * All work happens in run, on the thread that started it; the only hand-off back is the
 * ChartUpdateTask posted to the main looper at the very end.
 */
public final class SimThread extends Thread {
    @Override
    public final void run() {
        Simulation simulation = KeypadController.simulation;
        CurveCoefficients[] curves = Simulation.curves;
        int shipCount = ShipRegistry.shipCount;
        PortInfo[] registry = ShipRegistry.registry;
        int[] portCounts = ShipRegistry.portCounts;
        int[][] portsByKind = ShipRegistry.portsByKind;
        // Phase 0 does the full initialize and runSimulation setup, and phase 2 only recomputes
        // the kind-11 weights. Any other phase reuses the weights already stored.
        int mode = Simulation.phase;
        double[] hours = Simulation.hours;
        double[][] weights = Simulation.weights;
        if (mode == 0) {
            Simulation.initialize(simulation);
            Simulation.runSimulation();
        } else if (mode == 2) {
            for (int step = 0; step < Simulation.stepCount; step++) {
                // Reducing by 24 gives the hour within the day, so hour 50.5 becomes 2.5 before it
                // is passed to getEvChargingRate.
                double hourOfDay = hours[step] % 24.0;
                int day = Simulation.days[step];
                int count = portCounts[11];
                for (int k = 0; k < count; k++) {
                    // Every kind-11 port gets the same rate for a given step, because the rate
                    // depends only on the hour and the day.
                    weights[portsByKind[11][k]][step] = Simulation.getEvChargingRate(hourOfDay, day);
                }
            }
        }
        PortInfo[] ports = ShipRegistry.registry;
        int[] kindCounts = ShipRegistry.portCounts;
        int[][] kindPorts = ShipRegistry.portsByKind;
        double timeStep = Simulation.timeStep;
        ParamSet[] paramSets = Simulation2.parameterSets;
        ShipRegistry.portDefaults[11] = paramSets[24].values[0].value;
        int stepCount = Simulation.stepCount;
        CurveCoefficients[] curves2 = Simulation.curves;
        CurveCoefficients[] curves3 = Simulation.curves;
        // These accumulators are only added to further down (kinds 4, 8 and 9, and the hydrogen
        // setup), so they must be zeroed first or a repeated run would stack on the previous
        // totals.
        Simulation.batteryTotal = 0.0;
        Simulation.hydrogenTotal = 0.0;
        Simulation.coalScale = 1.0;
        Simulation.gasScale = 1.0;
        Simulation.auxiliaryLoad = 0.0;
        double[] baseValues = Simulation.baseValues;
        for (int item = 0; item < ShipRegistry.shipCount; item++) {
            PortInfo port = ports[item];
            double amount = port.amount;
            ParamValue[] efficiencies = paramSets[9].values;
            int kind = port.kind;
            // The percentage stored for this kind in parameter set 9 becomes a multiplier, so 5
            // gives 0.95.
            double factor = 1.0 - efficiencies[kind].value * 0.01;
            double[] itemValues = Simulation.itemValues;
            switch (kind) {
                case 0:
                    // Kind 0 also applies the item's own lossPercent. For example, loss 10, factor
                    // 0.95, base 2 and amount 500 give 0.9 * 0.95 * 2 * 500 / 1000 = 0.855.
                    itemValues[item] = (1.0 - port.lossPercent / 100.0) * (factor * baseValues[item]) * amount / 1000.0;
                    break;
                case 2:
                case 3:
                    itemValues[item] = factor * baseValues[item] * amount / 1000.0;
                    break;
                case 4: {
                    // Unlike kinds 2 and 3, kind 4 is not divided by 1000. It also adds value *
                    // 0.001 / base² to auxiliaryLoad, so base 2, factor 1 and amount 1000 add 2000
                    // * 0.001 / 4 = 0.5.
                    double value = itemValues[item] = factor * baseValues[item] * amount;
                    double base = baseValues[item];
                    Simulation.auxiliaryLoad = value * 0.001 / (base * base) + Simulation.auxiliaryLoad;
                    break;
                }
                case 8: {
                    // Kinds 8 and 9 ignore baseValues, and their values are summed across all
                    // items of the kind to give the storage totals used below.
                    double value = factor * amount;
                    Simulation.batteryTotal += value;
                    itemValues[item] = value;
                    break;
                }
                case 9: {
                    double value = factor * amount;
                    Simulation.hydrogenTotal += value;
                    itemValues[item] = value;
                    break;
                }
                case 10:
                    itemValues[item] = factor * amount / 100.0;
                    break;
                case 11: {
                    ParamValue[] energyParams = paramSets[24].values;
                    // Kind 11 skips the efficiency factor and scales by the ratio of entries 6 and
                    // 1 of parameter set 24.
                    itemValues[item] = amount * energyParams[6].value / (energyParams[1].value * 240.0);
                    break;
                }
                case 12:
                case 13:
                    itemValues[item] = factor * baseValues[item] * amount;
                    break;
                // Kinds without a case keep whatever itemValues already holds for them.
                default:
                    break;
            }
        }
        double hydrogenTotal = Simulation.hydrogenTotal;
        double[] dailyFlows = Simulation.dailyFlows;
        // Hydrogen storage is set up only when the kind-9 total is positive. The first kind-9 item
        // becomes the hydrogen item that later flow lookups use.
        if (hydrogenTotal > 0.0) {
            dailyFlows[0] = 0.0;
            int hydrogenItem = Simulation.hydrogenItem = kindPorts[9][0];
            Simulation.hydrogenStartLevel = hydrogenTotal;
            Simulation.hydrogenEndLevel = hydrogenTotal;
            ParamValue[] hydrogenParams = paramSets[23].values;
            double fracA = Simulation.fracA = hydrogenParams[2].value * 0.01;
            double fracB = hydrogenParams[3].value * 0.01;
            Simulation.fracB = fracB;
            // With a percentage of 1 and timeStep 0.5, the loss rate is 0.5 / 72000 per step.
            double hydrogenLossRate = Simulation.hydrogenLossRate = hydrogenParams[4].value * timeStep / 72000.0;
            // Dividing by fracB scales the total up, so a total of 100 with fracB 0.5 gives a
            // maximum input of 200 and a capacity of 100 * 48 / 0.5 = 9600.
            double maxHydrogenInput = Simulation.maxHydrogenInput = hydrogenTotal / fracB;
            Simulation.hydrogenCapacity = hydrogenTotal * 48.0 / fracB;
            Simulation.auxiliaryLoad = maxHydrogenInput * hydrogenLossRate / (fracA * baseValues[hydrogenItem]) + Simulation.auxiliaryLoad;
        } else if (kindCounts[9] > 0) {
            for (int step = 0; step < Simulation.stepCount; step++) {
                Simulation.hydrogenLevels[step] = 0.0;
            }
        }
        double batteryTotal = Simulation.batteryTotal;
        if (batteryTotal > 0.0) {
            int batteryItem = Simulation.batteryItem = kindPorts[8][0];
            ParamValue[] batteryParams = paramSets[22].values;
            Simulation.chargeEfficiency = batteryParams[1].value * 0.01;
            Simulation.dischargeEfficiency = batteryParams[2].value * 0.01;
            Simulation.maxChargePower = batteryParams[3].value * batteryTotal;
            // This chained assignment sets maxDischargePower = entry 4 * total, then oFlow =
            // maxDischargePower * 6 * timeStep, and pFlow as the negative of oFlow.
            Simulation.pFlow = -(Simulation.oFlow = (Simulation.maxDischargePower = batteryParams[4].value * batteryTotal) * 6.0 * timeStep);
            Simulation.selfDischargeRate = batteryParams[5].value * timeStep / 72000.0;
            double loss = ports[batteryItem].lossPercent;
            // The loss percentage splits evenly between the bottom and top of the battery. A total
            // of 10000 with loss 20 gives a lower limit of 1000 and an upper limit of 9000.
            double lowerLimit = Simulation.lowerLimit = batteryTotal * 0.005 * loss;
            double upperLimit = (1.0 - loss * 0.005) * batteryTotal;
            Simulation.upperLimit = upperLimit;
            if (lowerLimit > 1000.0) {
                Simulation.lowerLimit = 1000.0;
            }
            // thresholdX is 15% of the total, capped at 3000 but never below lowerLimit. For a
            // total of 10000 it is 1500.
            if ((Simulation.thresholdX = 0.15 * batteryTotal) > 3000.0) {
                Simulation.thresholdX = 3000.0;
            }
            if (Simulation.thresholdX < Simulation.lowerLimit) {
                Simulation.thresholdX = Simulation.lowerLimit;
            }
            // For a total of 10000, thresholdY is 3250, which is under the 6600 cap.
            if ((Simulation.thresholdY = 0.325 * batteryTotal) > 6600.0) {
                Simulation.thresholdY = 6600.0;
            }
            Simulation.initialBatteryLevel = batteryTotal * 0.5;
            // cappedA is 85% of the total, held at or below upperLimit. For a total of 10000 it is
            // 8500, so meanLimit is (9000 + 8500) / 2 = 8750.
            if ((Simulation.cappedA = batteryTotal * 0.85) > upperLimit) {
                Simulation.cappedA = upperLimit;
            }
            Simulation.meanLimit = (upperLimit + Simulation.cappedA) * 0.5;
            Simulation.scaleR = timeStep * 18000.0;
        }
        int firstPort = kindPorts[0][0];
        int steps = Simulation.stepCount;
        int lastStep = steps - 1;
        double stepHours = Simulation.timeStep;
        double auxiliaryLoad = Simulation.auxiliaryLoad;
        // The iteration count drives the branches below: pass 0 clears the allocation, and only
        // pass 1 computes it.
        Simulation.iteration = 0;
        double[][] flows;
        double[][] itemFlows;
        double[][] carryA;
        double[][] carryB;
        double[] extra;
        double[][] carryC;
        double[] surplus;
        double[] batteryLevels;
        double[] hydrogenLevels;
        boolean repeat;
        do {
            flows = Simulation.flows;
            itemFlows = Simulation.portFlow;
            carryA = Simulation.batteryChargeFlow;
            carryB = Simulation.storeChargeByKind;
            extra = Simulation.extra;
            carryC = Simulation.curtailedFlow;
            surplus = Simulation.surplus;
            double[] itemValues = Simulation.itemValues;
            for (int step = 0; step < steps; step++) {
                // Only kinds 0 to 13 are cleared, because flows[14] is an input here; it is read
                // as the cap for kind 10 and as the supply figure.
                for (int k = 0; k < 14; k++) {
                    flows[k][step] = 0.0;
                    carryB[k][step] = 0.0;
                }
                extra[step] = 0.0;
                for (int item = 0; item < shipCount; item++) {
                    carryA[item][step] = 0.0;
                    carryC[item][step] = 0.0;
                }
                for (int k = 0; k < portCounts[0]; k++) {
                    int port = portsByKind[0][k];
                    // Each port's step flow is its scaled value times its weight, and it is also
                    // added into the total for its kind.
                    double flow = itemFlows[port][step] = itemValues[port] * weights[port][step];
                    flows[0][step] += flow;
                }
                for (int k = 0; k < portCounts[2]; k++) {
                    int port = portsByKind[2][k];
                    double flow = itemFlows[port][step] = itemValues[port] * weights[port][step];
                    flows[2][step] += flow;
                }
                for (int k = 0; k < portCounts[3]; k++) {
                    int port = portsByKind[3][k];
                    double flow = itemFlows[port][step] = itemValues[port] * weights[port][step];
                    flows[3][step] += flow;
                }
                for (int k = 0; k < portCounts[4]; k++) {
                    int port = portsByKind[4][k];
                    double flow = itemFlows[port][step] = itemValues[port] * weights[port][step];
                    flows[4][step] += flow;
                }
                for (int k = 0; k < portCounts[10]; k++) {
                    int port = portsByKind[10][k];
                    double[] portFlow = itemFlows[port];
                    // Each kind-10 port is clamped to the range 0 to flows[14][step]. A value of
                    // -3 becomes 0, and 120 with a limit of 100 becomes 100. The cap applies to
                    // each port separately, not to the kind total.
                    if ((portFlow[step] = itemValues[port] * weights[port][step]) < 0.0) {
                        portFlow[step] = 0.0;
                    }
                    double limit = flows[14][step];
                    if (portFlow[step] > limit) {
                        portFlow[step] = limit;
                    }
                    flows[10][step] += portFlow[step];
                }
                for (int k = 0; k < portCounts[11]; k++) {
                    int port = portsByKind[11][k];
                    double flow = itemFlows[port][step] = itemValues[port] * weights[port][step];
                    flows[11][step] += flow;
                }
                // available is the supply plus the auxiliary load, minus the kind-11 and kind-10
                // draws. surplus then also subtracts the other per-kind totals.
                double available = flows[14][step] + auxiliaryLoad - flows[11][step] - flows[10][step];
                Simulation.cellSurplus[step] = available;
                surplus[step] = available - (flows[7][step] + flows[4][step] + flows[2][step] + flows[3][step] + flows[0][step]);
            }
            int count = Simulation.stepCount;
            double dt = Simulation.timeStep;
            double[] demand = Simulation.demand;
            double coalMaxCapacity = Simulation.coalMaxCapacity;
            double peakingReserve = Simulation.peakingReserve;
            double coalScale = Simulation.coalScale;
            double coalSentOut = Simulation.coalSentOut;
            double gasScale = Simulation.gasScale;
            double gasSentOut = Simulation.gasSentOut;
            int iteration = Simulation.iteration;
            double[] allocation = Simulation.allocation;
            // On the first pass the allocation is all zero, so dispatch runs once without any
            // kind-12 output. The pass after that bases the allocation on Simulation.available.
            if (iteration == 0) {
                demand[0] = 0.0;
                for (int n = 0; n < count; n++) {
                    allocation[n] = 0.0;
                }
            } else if (iteration == 1) {
                double reserve = peakingReserve * gasScale * gasSentOut;
                double maxAllocation = coalMaxCapacity * coalScale * coalSentOut;
                double peak = 0.0;
                for (int n = 0; n < count; n++) {
                    // Each step's allocation is what remains after the reserve, clamped between 0
                    // and maxAllocation, and the highest value is kept as the peak.
                    if ((allocation[n] = Simulation.available[n] - reserve) < 0.0) {
                        allocation[n] = 0.0;
                    }
                    if (allocation[n] > maxAllocation) {
                        allocation[n] = maxAllocation;
                    }
                    double value = allocation[n];
                    if (peak < value) {
                        peak = value;
                    }
                }
                double[][] coalUnits = Simulation.coalUnits;
                int[] selected = new int[coalUnits.length];
                // The peak is divided back into unscaled units before unit selection. The selected
                // array marks the chosen units with non-zero entries, and the returned total is
                // stored as factoryTotal and rescaled into capacity.
                double capacity = (Simulation.factoryTotal = Simulation.selectWithinBudget(coalUnits, selected, peak / (coalScale * coalSentOut))) * coalScale * coalSentOut;
                int last = count - 1;
                // limit the change between neighbouring steps in both directions
                double maxRamp = 0.12 * dt * capacity;
                // Both passes only ever raise values. With maxRamp 10, the forward pass turns 50,
                // 20 into 50, 40, and the backward pass turns 20, 50 into 40, 50.
                for (int n = 0; n < last; n++) {
                    double current = allocation[n];
                    if (current - allocation[n + 1] > maxRamp) {
                        allocation[n + 1] = current - maxRamp;
                    }
                }
                for (int n = last; n > 0; n--) {
                    double current = allocation[n];
                    if (current - allocation[n - 1] > maxRamp) {
                        allocation[n - 1] = current - maxRamp;
                    }
                }
                ParamValue[] rampParams = Simulation2.parameterSets[27].values;
                double leadTime = rampParams[0].value;
                double tailTime = rampParams[1].value;
                double gapTime = rampParams[2].value;
                // Times are rounded to whole steps, so with dt 0.5 a lead time of 3 becomes 6
                // steps.
                int leadSteps = (int) Math.round(leadTime / dt);
                int tailSteps = (int) Math.round(tailTime / dt);
                int minGapSteps = (int) Math.round(gapTime / dt);
                // A run counts as a gap only when it lasts at least minGapSteps, so there can be
                // no more than ceil(count / minGapSteps) of them. That bounds the gapStart and
                // gapEnd arrays.
                int maxGaps = (int) Math.ceil((double) count / minGapSteps);
                int[] gapStart = new int[maxGaps];
                int[] gapEnd = new int[maxGaps];
                // These working arrays have a fixed length, so stepCount must not exceed 43922.
                double[] remaining = new double[43922];
                double[] deficit = new double[43922];
                for (int n = 0; n < count; n++) {
                    remaining[n] = allocation[n];
                }
                int[] state = new int[43922];
                double[] excess = new double[43922];
                int option = coalUnits.length;
                // Selected units are handled from the highest index down. Each one removes its
                // size from capacity, so that capacity then means what the remaining lower-index
                // units can cover.
                while (true) {
                    option--;
                    if (option < 0) {
                        break;
                    }
                    if (selected[option] == 0) {
                        continue;
                    }
                    double size = coalUnits[option][2] * coalScale * coalSentOut;
                    double minLoad = 0.6 * size;
                    capacity -= size;
                    for (int n = 0; n < count; n++) {
                        double value = remaining[n];
                        // excess is the part of the remaining allocation that the remaining units
                        // cannot cover, which is the load this unit would have to carry.
                        excess[n] = value >= capacity ? value - capacity : 0.0;
                    }
                    // A unit with size 100 has a minimum load of 60. An excess of 45 marks the
                    // step -1 with a deficit of 15, while 70 marks it 1.
                    for (int n = 0; n < count; n++) {
                        double value = excess[n];
                        if (value >= minLoad) {
                            state[n] = 1;
                        } else {
                            state[n] = -1;
                            deficit[n] = minLoad - value;
                        }
                    }
                    // Starting one short of minGapSteps means an off run at step 0 qualifies at
                    // once. With minGapSteps 4, an off step 0 followed by an on step 1 records a
                    // gap from -3 to 1.
                    int gap = minGapSteps - 1;
                    boolean inGap = true;
                    int gapCount = 0;
                    for (int n = 0; n < count; n++) {
                        // An off run starts only where this unit is below its minimum load and the
                        // remaining units can cover the allocation on their own.
                        if (!inGap) {
                            if (state[n] == -1 && remaining[n] <= capacity) {
                                inGap = true;
                                gap = 1;
                            }
                        } else if (state[n] != 1 && !(remaining[n] > capacity)) {
                            gap++;
                        } else {
                            if (gap >= minGapSteps) {
                                gapStart[gapCount] = n - gap;
                                gapEnd[gapCount] = n;
                                if (++gapCount >= maxGaps) {
                                    break;
                                }
                            }
                            inGap = false;
                            gap = 0;
                        }
                    }
                    // A gap still open at the end is given an end past the horizon, so the lead-in
                    // ramp below is skipped for it.
                    if (inGap && gapCount < maxGaps) {
                        gapStart[gapCount] = count - gap;
                        gapEnd[gapCount] = count + minGapSteps;
                        gapCount++;
                    }
                    for (int g = 0; g < gapCount; g++) {
                        int start = gapStart[g];
                        int end = gapEnd[g];
                        int from;
                        // A gap that begins before step 0 is clipped to start at 0.
                        if (start > 0) {
                            from = start;
                        } else {
                            from = 0;
                        }
                        int to;
                        if (end < count) {
                            to = end;
                        } else {
                            to = last;
                        }
                        for (int n = from; n < to; n++) {
                            state[n] = 0;
                        }
                        // For a gap that ends inside the horizon, the steps before its end ramp up
                        // linearly. With leadSteps 4 and end 10, step 9 gets 3/4 of minLoad and
                        // step 6 gets 0.
                        if (end <= last) {
                            int n = end - leadSteps;
                            if (n < 0) {
                                n = 0;
                            }
                            for (; n < to; n++) {
                                state[n] = 2;
                                deficit[n] = (double) (leadSteps - (end - n)) / leadSteps * minLoad;
                            }
                        }
                        // The first tailSteps steps of a gap ramp down. With tailSteps 4 and start
                        // 10, steps 10 to 13 get 4/4, 3/4, 2/4 and 1/4 of minLoad.
                        int tailEnd = start + tailSteps;
                        if (tailEnd > count) {
                            tailEnd = count;
                        }
                        for (; from < tailEnd; from++) {
                            state[from] = 2;
                            deficit[from] = (double) (tailEnd - from) / tailSteps * minLoad;
                        }
                    }
                    // State 1 means the unit absorbs the excess, leaving only capacity for the
                    // smaller units. State -1 lifts the allocation to the unit's minimum load, and
                    // state 2 adds the ramp amount. State 0 leaves the step unchanged.
                    for (int n = 0; n < count; n++) {
                        int current = state[n];
                        if (current == 1) {
                            remaining[n] = capacity;
                        } else if (current == -1) {
                            allocation[n] += deficit[n];
                            if (remaining[n] > capacity) {
                                remaining[n] = capacity;
                            }
                        } else if (current == 2) {
                            allocation[n] += deficit[n];
                        }
                    }
                }
            }
            for (int n = 0; n < count; n++) {
                Simulation.flows[12][n] = allocation[n];
            }
            // The first kind-12 port takes factoryTotal as its amount, so what dispatch reads
            // reflects the units selected on pass 1.
            if (ShipRegistry.portCounts[12] > 0) {
                int port = ShipRegistry.portsByKind[12][0];
                ShipRegistry.registry[port].amount = Simulation.factoryTotal;
            }
            Simulation.dispatch();
            int nextIteration = Simulation.iteration + 1;
            Simulation.iteration = nextIteration;
            batteryLevels = Simulation.batteryLevels;
            hydrogenLevels = Simulation.hydrogenLevels;
            // No more than 25 passes run, whatever the storage levels do.
            if (nextIteration >= 25) {
                repeat = false;
            } else {
                double battery = Simulation.batteryTotal;
                // With a battery, at least two passes run, so the pass-1 allocation is always
                // made. A further pass follows if the level falls by more than 10% of the total:
                // 10000 total, 5000 at the start and 3900 at the end gives -0.11. Without a
                // battery, only the hydrogen checks can ask for another pass.
                repeat = battery > 0.0 && (nextIteration < 2 || (batteryLevels[lastStep] - batteryLevels[0]) / battery < -0.1);
                if (Simulation.hydrogenTotal > 0.0) {
                    dailyFlows[nextIteration] = 0.0;
                    // A fall across the horizon larger than one maxHydrogenInput forces another
                    // pass.
                    double drift = (hydrogenLevels[lastStep] - hydrogenLevels[0]) / Simulation.maxHydrogenInput;
                    if (drift < -1.0) {
                        repeat = true;
                    } else {
                        for (int n = 0; n < steps; n++) {
                            dailyFlows[Simulation.iteration] += flows[9][n];
                        }
                        // step back to the last earlier iteration with a positive flow
                        int previous = Simulation.iteration;
                        while (--previous > 0 && !(dailyFlows[previous] > 0.0)) {
                        }
                        double current = dailyFlows[Simulation.iteration];
                        double change;
                        if (current > 0.0) {
                            // With 98 on the previous positive pass and 100 now, change is 0.02.
                            // Because dailyFlows[0] is set to 0, the first comparison gives change
                            // 1 whenever the current total is positive. While balanceLimit is
                            // positive, any change beyond ±5e-06 forces another pass.
                            change = 1.0 - dailyFlows[previous] / current;
                        } else {
                            change = 0.0;
                        }
                        if (Simulation.balanceLimit > 0.0 && (change < -5e-06 || change > 5e-06)) {
                            repeat = true;
                        }
                    }
                }
            }
        } while (repeat);
        Simulation.gasCapacity = 0.0;
        Simulation.maxSum = 0.0;
        Simulation.maxStock = 0.0;
        Simulation.maxSurplus = 0.0;
        // Both peak hours start at startHour, so they keep that value if no step has a positive
        // flow.
        Simulation.coalPeakHour = Simulation.gasPeakHour = Simulation.startHour;
        double[] summary = Simulation.summary;
        double[] maxFlows = Simulation.maxFlows;
        for (int k = 0; k < 14; k++) {
            maxFlows[k] = 0.0;
            Simulation.maxSeries[k] = 0.0;
            summary[k] = 0.0;
        }
        maxFlows[14] = 0.0;
        double peakCoal = 0.0;
        for (int n = 0; n < steps; n++) {
            double[][] report = Simulation.dailyValues;
            // Rows 0 to 8 form a running stack in the order 12, 13, 6, 5, 1, 3, 2, 7, 4. For
            // example, flows of 5 for kind 12 and 3 for kind 13 give 5 in row 0 and 8 in row 1.
            double level0 = report[0][n] = flows[12][n];
            double level1 = report[1][n] = level0 + flows[13][n];
            double level2 = report[2][n] = level1 + flows[6][n];
            double level3 = report[3][n] = level2 + flows[5][n];
            double level4 = report[4][n] = level3 + flows[1][n];
            double level5 = report[5][n] = level4 + flows[3][n];
            double level6 = report[6][n] = level5 + flows[2][n];
            double level7 = report[7][n] = level6 + flows[7][n];
            report[8][n] = level7 + flows[4][n];
            double[] supply = report[19];
            double total = supply[n] = flows[14][n] + auxiliaryLoad;
            double[] consumed = flows[10];
            report[20][n] = total - consumed[n];
            double[] stock = report[14];
            // Rows 14 down to 9 subtract kinds 11, 10, 0, 8 and 9 from the supply in turn, with
            // rows 12 and 11 holding the same value.
            double afterExport = stock[n] = supply[n] - flows[11][n];
            double afterConsumption = report[13][n] = afterExport - consumed[n];
            double afterBase = afterConsumption - flows[0][n];
            report[12][n] = afterBase;
            report[11][n] = afterBase;
            double afterBattery = report[10][n] = afterBase - flows[8][n];
            report[9][n] = afterBattery - flows[9][n];
            double[] withBattery = report[15];
            // Rows 15 to 17 start from row 14 and add back storage intake. A battery flow of -20
            // makes row 15 equal to row 14 plus 20, and only positive extra values are added.
            double batteryLevel = withBattery[n] = stock[n];
            if (Simulation.batteryTotal > 0.0) {
                double batteryFlow = itemFlows[Simulation.batteryItem][n];
                if (batteryFlow < 0.0) {
                    withBattery[n] = batteryLevel - batteryFlow;
                }
            }
            double[] withHydrogen = report[16];
            double hydrogenLevel = withHydrogen[n] = withBattery[n];
            if (Simulation.hydrogenTotal > 0.0) {
                double hydrogenFlow = itemFlows[Simulation.hydrogenItem][n];
                if (hydrogenFlow < 0.0) {
                    withHydrogen[n] = hydrogenLevel - hydrogenFlow;
                }
            }
            double[] withExtra = report[17];
            double extraLevel = withExtra[n] = withHydrogen[n];
            double extraFlow = extra[n];
            if (extraFlow > 0.0) {
                withExtra[n] = extraLevel + extraFlow;
            }
            report[21][n] = 0.0;
            report[22][n] = 0.0;
            // Rows 21 and 22 add up only items of kind below 8, and row 22 then also adds the
            // carryB totals for kinds 0 to 7.
            for (int item = 0; item < shipCount; item++) {
                if (registry[item].kind < 8) {
                    report[21][n] += carryC[item][n];
                    double[] totals = report[22];
                    double previousTotal = totals[n];
                    totals[n] = itemFlows[item][n] + carryA[item][n] + previousTotal;
                }
            }
            for (int k = 0; k < 8; k++) {
                report[22][n] += carryB[k][n];
            }
            double[] sums = report[18];
            double sum = report[17][n] + report[21][n];
            sums[n] = sum;
            if (sum > Simulation.maxSum) {
                Simulation.maxSum = sum;
            }
            double stockValue = report[14][n];
            if (stockValue > Simulation.maxStock) {
                Simulation.maxStock = stockValue;
            }
            double surplusValue = surplus[n];
            if (surplusValue > Simulation.maxSurplus) {
                Simulation.maxSurplus = surplusValue;
            }
            // maxFlows covers all 15 rows of flows, including the input row 14.
            for (int k = 0; k <= 14; k++) {
                double flow = flows[k][n];
                if (flow > maxFlows[k]) {
                    maxFlows[k] = flow;
                }
            }
            double gasFlow = flows[13][n];
            // The strict comparison keeps the hour of the earliest step that reaches the highest
            // flow.
            if (gasFlow > Simulation.gasCapacity) {
                Simulation.gasCapacity = gasFlow;
                Simulation.gasPeakHour = hours[n];
            }
            double coalFlow = flows[12][n];
            if (coalFlow > peakCoal) {
                Simulation.coalPeakHour = hours[n];
                peakCoal = coalFlow;
            }
            double seriesAValue = batteryLevels[n];
            double[] maxSeries = Simulation.maxSeries;
            if (seriesAValue > maxSeries[8]) {
                maxSeries[8] = seriesAValue;
            }
            double seriesBValue = hydrogenLevels[n];
            if (seriesBValue > maxSeries[9]) {
                maxSeries[9] = seriesBValue;
            }
            // Only entries 8 and 9 of summary are accumulated, so after the division they hold the
            // mean battery and hydrogen levels and the other entries stay 0.
            summary[8] += batteryLevels[n];
            summary[9] += hydrogenLevels[n];
        }
        for (int k = 0; k < 14; k++) {
            summary[k] = summary[k] / (double) steps;
        }
        // The peak gas flow is divided back into unscaled units before unit selection.
        double scaledPeak = Simulation.gasCapacity /= Simulation.gasSentOut * Simulation.gasScale;
        double[][] gasUnits = Simulation.gasUnits;
        double roundedPeak = Simulation.selectWithinBudget(gasUnits, new int[gasUnits.length], scaledPeak);
        double gasCapacity = Simulation.gasCapacity;
        // If the selected units do not reach the peak, the peak is rounded up to a multiple of
        // 100, so 1234 becomes ceil(12.34) * 100 = 1300.
        if (!(roundedPeak >= gasCapacity)) {
            roundedPeak = Math.ceil(gasCapacity * 0.01) * 100.0;
        }
        Simulation.gasCapacity = roundedPeak;
        Simulation.totalsByCategory[13] = roundedPeak;
        double[] coalFlows = flows[12];
        // The trapezoid rule takes half of each end value plus every interior step, times
        // timeStep. Flows of 2, 4 and 6 with timeStep 0.5 give ((2 + 6) / 2 + 4) * 0.5 = 4.
        Simulation.coalEnergy = (coalFlows[0] + coalFlows[lastStep]) * 0.5;
        double[] gasFlows = flows[13];
        Simulation.gasEnergy = (gasFlows[0] + gasFlows[lastStep]) * 0.5;
        for (int n = 1; n < lastStep; n++) {
            Simulation.coalEnergy += flows[12][n];
            Simulation.gasEnergy += flows[13][n];
        }
        double coalEnergy = Simulation.coalEnergy;
        double currentTimeStep = Simulation.timeStep;
        Simulation.coalEnergy = coalEnergy * currentTimeStep;
        Simulation.gasEnergy *= currentTimeStep;
        // itemPositive uses the same trapezoid rule, but counts only steps where the item's flow
        // is positive.
        for (int item = 0; item < shipCount; item++) {
            double[] itemPositive = Simulation.itemPositive;
            itemPositive[item] = 0.0;
            double[] itemFlow = itemFlows[item];
            double firstFlow = itemFlow[0];
            if (firstFlow > 0.0) {
                itemPositive[item] = firstFlow * 0.5 + 0.0;
            }
            double lastFlow = itemFlow[lastStep];
            if (lastFlow > 0.0) {
                itemPositive[item] = lastFlow * 0.5 + itemPositive[item];
            }
        }
        for (int item = 0; item < shipCount; item++) {
            double[] carryCItem = carryC[item];
            // Despite their names, meanCarryC and meanCarryA end up as trapezoidal integrals
            // multiplied by step hours, not averages.
            Simulation.meanCarryC[item] = (carryCItem[0] + carryCItem[lastStep]) * 0.5;
            double[] carryAItem = carryA[item];
            Simulation.meanCarryA[item] = (carryAItem[0] + carryAItem[lastStep]) * 0.5;
        }
        for (int n = 1; n < lastStep; n++) {
            for (int item = 0; item < shipCount; item++) {
                double flow = itemFlows[item][n];
                if (flow > 0.0) {
                    Simulation.itemPositive[item] += flow;
                }
            }
            for (int item = 0; item < shipCount; item++) {
                Simulation.meanCarryC[item] += carryC[item][n];
                Simulation.meanCarryA[item] += carryA[item][n];
            }
        }
        for (int item = 0; item < ShipRegistry.shipCount; item++) {
            Simulation.itemPositive[item] *= stepHours;
            Simulation.meanCarryC[item] *= stepHours;
            Simulation.meanCarryA[item] *= stepHours;
        }
        Simulation.updateFieldTotals();
        Simulation.computeEconomics();
        // status is set to 1 before the task is posted, so code on the main thread that checks it
        // once the task runs sees the run as finished.
        Simulation.status = 1;
        new Handler(Looper.getMainLooper()).post(new ChartUpdateTask());
    }
}
