/*
 * Creates three Android HandlerThreads with thread priorities 0, -1 and -2, where a lower value is
 * scheduled more favourably, and starts all of them in the constructor.
 */
package analytics;

import android.os.HandlerThread;

public final class PriorityThreads {

    public final HandlerThread defaultThread = new HandlerThread("PriorityHandlerThread", 0);
    public final HandlerThread urgentThread = new HandlerThread("PriorityHandlerThread-1", -1);
    public final HandlerThread criticalThread = new HandlerThread("PriorityHandlerThread-2", -2);

    public int priority;

    public PriorityThreads() {
        defaultThread.start();
        urgentThread.start();
        criticalThread.start();
    }

    /**
     * Sets priority back to zero and returns this instance so the call can be chained.
     */
    public final PriorityThreads reset() {
        priority = 0;
        return this;
    }


}
