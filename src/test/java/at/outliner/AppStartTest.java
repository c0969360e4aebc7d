/*
 * Finds the app's launcher activity through the package manager, as the system would from the
 * manifest, opens it, and checks that on first start it is OutlineList showing a single outline
 * named "Tutorial".
 */
package at.outliner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsTheTutorialOutlineImportedOnFirstStart() throws Exception {
        Context context = Host.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Activity activity = Host.open(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher);

        assertTrue(activity instanceof OutlineList);
        ListView list = activity.findViewById(R.id.outlineList);
        assertEquals(1, list.getAdapter().getCount());
        // getView with a null convertView builds the first row straight from the adapter, so no
        // layout pass is needed to read its name.
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.outlineName);
        assertEquals("Tutorial", name.getText().toString());
    }
}
