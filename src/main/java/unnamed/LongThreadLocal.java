/*
 * Per-thread value that starts as a boxed Long zero on each thread's first get.
 */
package unnamed;

public final class LongThreadLocal extends ThreadLocal {
    @Override
    public final Object initialValue() {
        return 0L;
    }
}
