/*
 * Copies CounterState's static counter into a local variable; no instance is needed.
 */
package app.referrer;

public abstract class CounterReader {
    public static void readCount() {
        int count = CounterState.count;
    }
}
