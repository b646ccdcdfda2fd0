/*
 * Runs the simulation directly, without the activity. model() builds a fresh registry and
 * simulation and stores the simulation in KeypadController. The first test runs SimThread on the
 * test thread and then checks the per-step balance, the storage bounds, the convergence count and
 * the shares. The second test checks that distributing an amount over a category sums back to that
 * amount. The third test checks the charging rate at profile hours and at the hour after each one.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimulationTest {

    /**
     * Builds a new registry and simulation, then puts the simulation in
     * KeypadController.simulation before any test touches the static model.
     */
    private static Simulation model() {
        new ShipRegistry();
        Simulation simulation = new Simulation(null, null);
        KeypadController.simulation = simulation;
        return simulation;
    }

    @Test
    public void runBalancesAndStoresSettle() {
        Simulation simulation = model();
        // Allocates 1000 to category 9 before the run.
        Simulation.distributeAllocation(simulation, 9, 1000.0);
        Simulation.phase = 0;
        // Calling run() directly executes the whole model on this thread, so the static results
        // are ready when it returns.
        new SimThread().run();
        int count = Simulation.stepCount;
        double peak = 0.0;
        for (int n = 0; n < count; n++) {
            // Rows 9 and 8 of dailyValues must agree to 1e-6 at every step, and both stores must
            // stay within their limits.
            assertEquals(Simulation.dailyValues[9][n], Simulation.dailyValues[8][n], 1e-6);
            assertTrue(Simulation.batteryLevels[n] >= Simulation.lowerLimit - 1e-6 && Simulation.batteryLevels[n] <= Simulation.upperLimit + 1e-6);
            assertTrue(Simulation.hydrogenLevels[n] >= -1e-6 && Simulation.hydrogenLevels[n] <= Simulation.hydrogenCapacity + 1e-6);
            peak = Math.max(peak, Simulation.flows[13][n]);
        }
        // the stores carry over between passes, so the repeat test settles
        assertTrue(Simulation.iteration >= 2 && Simulation.iteration < 25);
        assertTrue(Simulation.batteryLevels[count - 1] - Simulation.batteryLevels[0] >= -0.1 * Simulation.batteryTotal);
        assertEquals(Simulation.hydrogenLevels[count - 1], Simulation.hydrogenStartLevel, 1e-9);
        // the peaking units chosen cover the unmet peak
        assertTrue(Simulation.totalsByCategory[13] * Simulation.gasSentOut >= peak - 1e-6);
        assertTrue(Simulation.renewableShare > 0.0 && Simulation.renewableShare + Simulation.coalShare + Simulation.gasShare > 99.999);
        // the kind-12 fleet chosen is the amount of its registry row
        assertEquals(Simulation.factoryTotal, ShipRegistry.registry[ShipRegistry.portsByKind[12][0]].amount, 0.0);
    }

    @Test
    public void categoryTotalSumsBack() {
        Simulation simulation = model();
        // Spreading 3000 over category 4 must sum back to 3000, both through getCategoryTotal and
        // in totalsByCategory.
        Simulation.distributeAllocation(simulation, 4, 3000.0);
        assertEquals(3000.0, Simulation.getCategoryTotal(4), 1e-6);
        assertEquals(3000.0, Simulation.totalsByCategory[4], 1e-6);
        Simulation.distributeAllocation(simulation, 15, 8000.0);
        assertEquals(8000.0, Simulation.getCategoryTotal(15), 1e-6);
    }

    @Test
    public void chargingFollowsProfile() {
        model();
        for (int i = 0; i < 12; i++) {
            // The profile becomes the repeating pattern 0, 1, 2, 0, 1, 2 over 12 entries.
            Simulation.rates[i] = i % 3;
        }
        for (int i = 0; i < 12; i++) {
            // At a profile hour the rate is the negated entry. One hour later it is the negated
            // mean of that entry and the next, wrapping at the end: i = 11 gives (2 + 0) / 2, so
            // -1.
            assertEquals(-Simulation.rates[i], Simulation.getEvChargingRate(Simulation.profileHours[i], 1), 1e-12);
            double between = (Simulation.rates[i] + Simulation.rates[(i + 1) % 12]) / 2.0;
            assertEquals(-between, Simulation.getEvChargingRate(Simulation.profileHours[i] + 1.0, 1), 1e-12);
        }
    }
}
