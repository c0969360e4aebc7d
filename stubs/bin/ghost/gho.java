// Stand-in for the protection layer's class the Application calls, which is not served: it does nothing, so the app can start.
package bin.ghost;

public final class gho {

    public static void z(boolean flag) {
    }
}
