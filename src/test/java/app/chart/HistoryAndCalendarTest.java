/*
 * Covers two areas: the undo history when it overflows, and the calendar conversion between hours
 * and dates. The history test starts the real activity, waits until its first run leaves mode 0,
 * and then saves 120 snapshots whose fields encode their number n. It checks that only the last
 * 100 are kept, oldest first. The calendar test converts dates to hours and back, and checks the
 * day-of-year and hour differences across February, year ends and leap years.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenvora.reperth.ReperthActivity;

/** The undo history at its limit, and the calendar at month and leap-year edges. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndCalendarTest {

    @Test
    public void historyPastNinetyNineSnapshotsDropsTheOldestAndKeepsTheOrder() throws Exception {
        new Simulation2(0); // a fresh history
        Robolectric.buildActivity(ReperthActivity.class).setup();
        // Polls for up to 6000 rounds of 20 ms, running main-looper tasks each time, until the
        // first model run has finished.
        for (int i = 0; i < 6000 && KeypadController.mode != 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, KeypadController.mode);
        final ChartView panel = KeypadController.panels[0];
        // Each pass writes n into the window start, the page index (n % 9) and the first weight,
        // so each slot records which save made it.
        for (int n = 1; n <= 120; n++) {
            panel.windowStart = n;
            panel.modeIndex = n % 9;
            KeypadController.weights[0] = n;
            Simulation2.saveState(0, 0);
        }
        // Index and end both stop at 99: 120 saves into 100 slots push out saves 1 to 20.
        assertEquals(99, Simulation2.historyIndex);
        assertEquals(99, Simulation2.historyEnd);
        for (int i = 0; i <= 99; i++) { // snapshots 1 to 20 are gone, 21 to 120 remain in order
            final ChartState slot = Simulation2.snapshots[i];
            assertEquals(21 + i, slot.windowStarts[0], 0);
            assertEquals((21 + i) % 9, slot.modeIndices[0]);
            assertEquals(21 + i, slot.weights[0], 0);
        }
        // Clears the history again so later tests do not inherit these 100 snapshots.
        new Simulation2(0);
    }

    @Test
    public void calendarRoundTripsAtMonthAndLeapYearEdges() {
        // Hour zero is midnight at the start of 1 January 2000.
        assertEquals(0, CalendarDate.toHours(2000, 1, 1, 0), 0);
        // Each row holds year, month, day and expected day of year, and the rows straddle 29
        // February and each year end.
        final int[][] dates = {{2000, 2, 29, 60}, {2000, 12, 31, 366}, {2001, 1, 1, 1}, {2028, 2, 28, 59}, {2028, 2, 29, 60},
            {2028, 3, 1, 61}, {2028, 12, 31, 366}, {2029, 1, 1, 1}, {2030, 1, 31, 31}, {2030, 2, 1, 32}, {2030, 2, 28, 59},
            {2030, 3, 1, 60}, {2030, 11, 30, 334}, {2030, 12, 1, 335}, {2030, 12, 31, 365}, {2031, 1, 1, 1}};
        for (int[] d : dates) {
            // Hour 23 is the last hour of the day, so the round trip still has to land on the same
            // date.
            final double hours = CalendarDate.toHours(d[0], d[1], d[2], 23);
            final CalendarDate date = new CalendarDate(hours);
            final String at = d[0] + "-" + d[1] + "-" + d[2];
            assertEquals(at, d[0], date.year);
            assertEquals(at, d[1], date.month);
            assertEquals(at, d[2], date.dayOfMonth);
            assertEquals(at, d[3], CalendarDate.dayOfYear(hours));
        }
        // 28 February to 1 March spans two days in leap year 2028 (48 h) and one day in 2030 (24
        // h).
        assertEquals(48, CalendarDate.toHours(2028, 3, 1, 0) - CalendarDate.toHours(2028, 2, 28, 0), 0);
        assertEquals(24, CalendarDate.toHours(2030, 3, 1, 0) - CalendarDate.toHours(2030, 2, 28, 0), 0);
        assertEquals(366 * 24, CalendarDate.toHours(2029, 1, 1, 0) - CalendarDate.toHours(2028, 1, 1, 0), 0);
        assertEquals(365 * 24, CalendarDate.toHours(2031, 1, 1, 0) - CalendarDate.toHours(2030, 1, 1, 0), 0);
    }
}
