/*
 * Type built from a mode and a float width and height.
 */
package unnamed;

public class SizeSpec {

    public SizeSpec(int mode, float width, float height) {
    }
}
