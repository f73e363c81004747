/*
 * Holds one public static counter that any code can read or write.
 */
package app.referrer;

public final class CounterState {
    /**
     * Starts at zero, Java's default for an int field, until assigned.
     */
    public static int count;
}
