package unnamed;

/**
 * Has no members; it only marks ConnectionCallbacks uses as deprecated.
 */
@Deprecated
public interface DeprecatedCallback extends ConnectionCallbacks {
}
