/*
 * Base for runnables that block on their own monitor: pause waits until woken or until the timeout
 * passes, a timeout of zero or less waiting without limit, and signal sets signaled before waking
 * one waiter. Interruption ends a pause silently.
 */
package unnamed;

/**
 * Runnable that can be paused and signaled externally.
 */
public abstract class WaitableTask implements Runnable {
    public boolean signaled = false;
    public int priority;
    public long lastRun = 0;

    public WaitableTask(int priority) {
        this.priority = priority;
    }

    public final void signal() {
        signaled = true;
        wake();
    }

    public final synchronized void wake() {
        notify();
    }

    public final synchronized void pause(int timeoutMillis) {
        try {
            if (timeoutMillis <= 0) {
                wait();
            } else {
                wait(timeoutMillis);
            }
        } catch (InterruptedException ie) {
        }
    }

    public abstract void run();
}
