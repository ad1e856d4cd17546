package unnamed;

/**
 * A {@link ThreadLocal} for a {@link Boolean} which defaults to {@link
 * Boolean#FALSE}.
 */
public final class BooleanThreadLocal extends ThreadLocal {

    @Override
    public final Object initialValue() {
        return Boolean.FALSE;
    }
}
