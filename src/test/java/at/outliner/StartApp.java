/*
 * Boots the app for a look rather than a check, with WorkManager and the two local servers started
 * first. The launcher activity is found through the package manager instead of being named, then
 * built, made visible, and the main looper run so posted work shows. The decor view is drawn into
 * a bitmap the size of the laid-out window and saved as PNG, and every shown, non-empty TextView
 * in the view tree is printed depth first.
 */
package at.outliner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the Android host's part under Robolectric and no more. Robolectric creates the
 * manifest's Application; WorkManager is initialised as the manifest's InitializationProvider would;
 * the MAIN/LAUNCHER activity is started, its window drawn to target/start.png and its texts printed.
 * Run with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManager.initialize(context, new Configuration.Builder().build());
        local.GoogleTasksServer.start(); // the Google Tasks host, on this machine
        local.DropboxServer.start(new java.io.File("target/dropbox"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Takes the first activity in this package answering MAIN/LAUNCHER; an empty answer throws
        // IndexOutOfBoundsException.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> main = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Width and height come from the laid-out decor view; a zero in either makes createBitmap
        // throw IllegalArgumentException, so visible() above must have laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + main.getName() + ", window drawn to target/start.png; it shows:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Recurses depth first in child order; isShown skips views hidden themselves or under a
        // hidden parent, and empty texts are left out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
