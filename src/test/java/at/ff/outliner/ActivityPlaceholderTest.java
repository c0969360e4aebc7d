/*
 * Opens the placeholder screen under Robolectric and checks that its toolbar is present and
 * visible. It then sends the close action through the local broadcast manager and checks that the
 * screen is finishing.
 */
package at.ff.outliner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import at.outliner.Host;
import at.outliner.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityPlaceholderTest {
    @Test
    public void showsItsToolbarAndClosesOnTheCloseBroadcast() {
        Host.start();
        ActivityPlaceholder placeholder = Host.open(ActivityPlaceholder.class, new Intent());
        View toolbar = placeholder.findViewById(R.id.toolbar);
        assertTrue(toolbar instanceof Toolbar);
        assertTrue(toolbar.isShown());
        assertFalse(placeholder.isFinishing());

        // sendBroadcastSync runs the matching registered receivers before it returns, so the
        // finishing check below needs no idle step.
        LocalBroadcastManager.getInstance(placeholder).sendBroadcastSync(new Intent("at.ff.outliner.ACTION_CLOSE_PLACEHOLDER"));

        assertTrue(placeholder.isFinishing());
        assertEquals(2131296837, R.id.toolbar);
    }
}
