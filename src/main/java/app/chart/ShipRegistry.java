/*
 * Fills a static table of 31 PortInfo entries, each built from a kind code and numeric settings,
 * whenever an instance is constructed, then derives per-kind index lists, per-kind counts and
 * per-kind totals of initial amount. Because every table is static, each construction rebuilds
 * them and resets shipCount and currentYear. Until a constructor runs, the tables hold only zeros
 * and nulls.
 */
package app.chart;

public final class ShipRegistry implements TableConstants {
    /**
     * Row k lists, in table order, the indexes of entries whose kind is k; only the first
     * portCounts[k] slots are meaningful, the rest stay 0.
     */
    public static final int[][] portsByKind = new int[31][31];
    public static final PortInfo[] registry = new PortInfo[31];
    public static final int[] portCounts = new int[31];
    /**
     * Sums initialAmount per kind; only kinds 0 to 13 fit, so every entry's kind must stay below
     * 14.
     */
    public static final double[] initialAmounts = new double[14];
    public static final double[] portDefaults = {10000.0, 0.0, 40.0, 132.0, 7000.0, 0.0, 0.0, 0.0, 20000.0, 5000.0, 50.0, 2200000.0, 1600.0, 3191.9};
    public static int shipCount;
    public static int currentYear;

    public ShipRegistry() {
        shipCount = 31;
        currentYear = 2030;
        // Entries 0 to 20 use kind 4; entries 21 to 30 use kinds 0, 2, 3, 3, 8, 9, 10, 11, 12 and
        // 13.
        registry[0] = new PortInfo(4, 117.79, 35.06, 21.6, 21.6, 21.6, 3.0, 0, 2, 1.04, 0.0, 0, 0);
        registry[1] = new PortInfo(4, 117.73, 35.06, 13.8, 13.8, 13.8, 3.0, 0, 3, 1.04, 0.0, 0, 0);
        registry[2] = new PortInfo(4, 115.333, 30.5, 79.2, 79.2, 79.2, 3.0, 0, 5, 1.06, 0.0, 0, 0);
        registry[3] = new PortInfo(4, 114.9262, 28.9405, 89.1, 89.1, 89.1, 3.0, 0, 5, 1.08, 0.0, 0, 0);
        registry[4] = new PortInfo(4, 114.96, 28.95, 55.0, 55.0, 55.0, 3.0, 0, 8, 1.07, 0.0, 0, 0);
        registry[5] = new PortInfo(4, 118.43, 31.55, 222.0, 222.0, 222.0, 2.0, 0, 6, 1.03, 0.0, 0, 0);
        registry[6] = new PortInfo(4, 115.33, 30.41, 130.0, 130.0, 130.0, 2.0, 0, 15, 1.2, 0.0, 0, 0);
        registry[7] = new PortInfo(4, 115.33, 30.41, 180.0, 180.0, 180.0, 2.0, 0, 14, 1.13, 0.0, 0, 0);
        registry[8] = new PortInfo(4, 115.33, 30.41, 214.2, 214.2, 214.2, 2.0, 0, 12, 1.2, 0.0, 0, 0);
        registry[9] = new PortInfo(4, 115.7, 30.67, 0.0, 0.0, 108.0, 3.0, 0, 12, 1.2, 0.0, 0, 0);
        registry[10] = new PortInfo(4, 115.5032, 31.0281, 0.0, 0.0, 104.5, 3.0, 0, 12, 1.2, 0.0, 0, 0);
        registry[11] = new PortInfo(4, 114.56, 28.55, 0.0, 0.0, 104.0, 3.0, 0, 12, 1.0, 0.0, 0, 0);
        registry[12] = new PortInfo(4, 114.9, 28.9, 0.0, 0.0, 400.0, 3.0, 0, 12, 1.2, 0.0, 0, 0);
        registry[13] = new PortInfo(4, 117.2, 33.9, 0.0, 0.0, 130.0, 3.0, 0, 16, 1.0, 0.0, 0, 0);
        registry[14] = new PortInfo(4, 116.6741, 33.5993, 0.0, 0.0, 600.0, 3.0, 0, 17, 1.0, 0.0, 0, 0);
        registry[15] = new PortInfo(4, 115.45, 33.3, 0.0, 0.0, 2000.0, 3.0, 0, 12, 1.2, 0.0, 0, 1);
        registry[16] = new PortInfo(4, 115.5, 32.1, 0.0, 0.0, 500.0, 3.0, 0, 12, 1.2, 0.0, 0, 1);
        registry[17] = new PortInfo(4, 115.5, 33.1, 0.0, 0.0, 555.0, 3.0, 0, 12, 1.2, 0.0, 0, 1);
        registry[18] = new PortInfo(4, 115.3, 33.5, 0.0, 0.0, 3000.0, 3.0, 0, 12, 1.2, 0.0, 0, 1);
        registry[19] = new PortInfo(4, 114.8, 29.5, 0.0, 0.0, 1100.0, 3.0, 0, 12, 1.2, 0.0, 0, 1);
        registry[20] = new PortInfo(4, 113.9, 27.78, 0.0, 0.0, 3000.0, 3.0, 0, 12, 1.2, 0.0, 0, 1);
        registry[21] = new PortInfo(0, 115.87, 31.9, 3000.0, 3000.0, 0.0, 0.0, -1, 0, 1.0, 22.6, 0, 0);
        registry[22] = new PortInfo(2, 115.1, 28.9405, 10.0, 10.0, 10.0, 0.0, 0, 0, 1.0, 20.0, 0, 0);
        registry[23] = new PortInfo(3, 115.1, 28.9405, 30.0, 30.0, 30.0, 0.0, 0, 0, 1.0, 0.0, 1, 0);
        registry[24] = new PortInfo(3, 118.2273, 31.5449, 132.0, 132.0, 132.0, 0.0, 0, 0, 2.0, 0.0, 1, 0);
        registry[25] = new PortInfo(8, 115.87, 31.9, 4300.0, 4300.0, 0.0, 0.0, -1, 0, 1.0, 0.0, 0, 0);
        registry[26] = new PortInfo(9, 115.87, 31.9, 0.0, 0.0, 0.0, 0.0, -1, 0, 1.0, 0.0, 0, 0);
        registry[27] = new PortInfo(10, 115.87, 31.9, 0.0, 0.0, 0.0, 0.0, -1, 0, 1.0, 0.0, 0, 0);
        registry[28] = new PortInfo(11, 115.87, 31.9, 25000.0, 25000.0, 0.0, 0.0, -1, 0, 1.0, 0.0, 0, 0);
        registry[29] = new PortInfo(12, 116.17, 33.3, 0.0, 0.0, 0.0, 0.0, 2, 0, 1.0, 0.0, 0, 0);
        registry[30] = new PortInfo(13, 115.87, 31.9, 0.0, 0.0, 0.0, 0.0, -1, 0, 1.0, 0.0, 0, 0);


        int index;
        // Clears every row and count first, since the tables are static and a repeated
        // construction would otherwise append to the previous lists.
        for (index = 0; index < 31; index++) {
            portCounts[index] = 0;

            for (int slot = 0; slot < 31; slot++) {
                portsByKind[index][slot] = 0;
            }
        }

        // 按类型归类各条目的下标
        for (index = 0; index < shipCount; index++) {
            PortInfo port = registry[index];
            // e.g. entries 23 and 24 both have kind 3, so row 3 becomes [23, 24, 0, …] with count
            // 2; kind 4 collects entries 0 to 20, count 21.
            portsByKind[port.kind][portCounts[port.kind]] = index;
            portCounts[port.kind]++;
        }

        for (index = 0; index < 14; index++) {
            initialAmounts[index] = 0.0;
        }


        for (index = 0; index < shipCount; index++) {
            PortInfo port = registry[index];
            // Amounts accumulate with +=, so the clearing loop above must run first.
            initialAmounts[port.kind] += port.initialAmount;
        }

    }
}
