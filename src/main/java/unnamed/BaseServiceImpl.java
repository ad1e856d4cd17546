/*
 * Final concrete subclass of BaseService that adds no members of its own.
 */
package unnamed;

public final class BaseServiceImpl extends BaseService {
}
