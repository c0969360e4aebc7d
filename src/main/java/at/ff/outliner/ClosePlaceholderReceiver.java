/*
 * Holds the activity it was built with and finishes it on every broadcast it receives, whatever
 * the intent carries; which broadcasts arrive depends only on where it is registered.
 */
package at.ff.outliner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that ActivityPlaceholder registers for at.ff.outliner.ACTION_CLOSE_PLACEHOLDER:
 * it finishes the activity.
 */
public final class ClosePlaceholderReceiver extends BroadcastReceiver {

    private final Activity activity;

    public ClosePlaceholderReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
