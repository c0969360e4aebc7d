/*
 * Shows a themed screen with a toolbar and, once started, listens through LocalBroadcastManager
 * for the at.ff.outliner.ACTION_CLOSE_PLACEHOLDER action using a ClosePlaceholderReceiver built
 * from this activity.
 */
package at.ff.outliner;

import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppUtil;
import at.outliner.R;

/**
 * Placeholder Activity.
 * <p>
 * Listens for the close-placeholder broadcast while started.
 */
public class ActivityPlaceholder extends AppCompatActivity
{
    public ClosePlaceholderReceiver receiver;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme string returned here is reused below to style the status and navigation bars.
        String theme = AppUtil.applyTheme(this);
        setContentView(R.layout.activity_placeholder);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        AppUtil.applyStatusAndNavigationBar(theme, this, toolbar);

        // Built once per instance so onStart registers and onDestroy unregisters the same receiver
        // object.
        receiver = new ClosePlaceholderReceiver(this);
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter("at.ff.outliner.ACTION_CLOSE_PLACEHOLDER");
        // LocalBroadcastManager only delivers broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes are only logged.
        Log.i("ActivityPlaceholder", "onWindowFocusChanged() ActivityPlaceholder hasFocus: " + hasFocus);
    }

}
