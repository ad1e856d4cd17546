package unnamed;

/**
 * Has no members; it only marks CallbackHolder uses as deprecated.
 */
@Deprecated
public interface DeprecatedCallback extends CallbackHolder {
}
