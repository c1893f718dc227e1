package unnamed;

/** While set, the reason why the device orientation is not applied to camera frames. */
public final class OrientationGate {
    public static volatile Object disabled;
}
