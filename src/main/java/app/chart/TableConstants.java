/*
 * Interface fields that are implicitly public, static and final; indexOrder and binaryFlags have
 * seven entries each.
 */
package app.chart;

public interface TableConstants {
    int[] indexOrder = {0, 7, 3, 2, 4, 5, 6};
    int[] binaryFlags = {0, 1, 0, 0, 0, 1, 1};
    int[] permutationOrder = {13, 6, 5, 1, 3, 2, 7, 4, 8, 9, 0, 10, 11};

    /**
     * Twenty-five values in strictly ascending order.
     */
    double[] hourCounts = {
        1.0, 2.0, 3.0, 4.0, 6.0, 12.0, 24.0, 48.0, 72.0,
        96.0, 120.0, 144.0, 168.0, 336.0, 504.0, 672.0,
        960.0, 1344.0, 2016.0, 2688.0, 3360.0, 4392.0,
        8760.0, 17592.0, 43800.0
    };
}
