// Stand-in for the host platform, which no registry serves: only the members this module calls.
package kd.bos.govern.timeout;

/**
 * Keeps one timeout marker for each thread.
 */
public class TimeoutHandleFactory {

    private static final TimeoutHandleFactory INSTANCE = new TimeoutHandleFactory();

    private final ThreadLocal<Boolean> marker = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static TimeoutHandleFactory get() {
        return INSTANCE;
    }

    public boolean getTimeoutMarker() {
        return marker.get();
    }

    public void doTimeoutMarker(boolean value) {
        marker.set(value);
    }
}
