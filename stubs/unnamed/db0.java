// Stand-in for the protection layer's class the Application calls, which is not served: it does nothing, so the app can start.
package unnamed;

import android.app.Application;

public final class db0 {

    public static void n(Application application) {
    }
}
