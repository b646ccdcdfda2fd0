package app.text;

/**
 * Holds three ints. The constructor ignores its second argument.
 */
public final class TripleInts {
	public final int first, second, third;
	/**
	 * b is discarded; second takes c.
	 */
	public TripleInts(int a, int b, int c, int d) {
		first = a;
		second = c;
		third = d;
	}
}
