package resources;

public abstract class ResourceIds {
    public static final int resourceId;

    static {
        // Assigned once in the static initializer and final afterwards.
        resourceId = 2131296874;
    }
}
