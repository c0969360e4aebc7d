/*
 * Exposes one integer constant, assigned once in a static initializer.
 */
package resources;

public abstract class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131296874;
    }
}
