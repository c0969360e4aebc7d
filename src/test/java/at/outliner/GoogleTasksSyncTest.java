package at.outliner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import app.util.AppUtil;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import local.GoogleTasksServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Google Tasks: linking an account and syncing task lists and tasks, against the local Tasks server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTasksSyncTest {
    static final String ACCOUNT = "user@example.com";
    static final String SCOPE = "oauth2: https://www.googleapis.com/auth/tasks";

    Context context;
    GoogleTasksServer server;
    /** The user's other Tasks client (as the Google Tasks app would be), to see and change the server's data. */
    Tasks google;
    TreepadDatabase db;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        context = Host.start();
        server = GoogleTasksServer.start();
        google = new Tasks.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer other-client")).build();
        db = new TreepadDatabase(context).openDatabase();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The state a user has after turning the sync on: an account on the device that granted the tasks scope. */
    void linked() {
        Account account = new Account(ACCOUNT, "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        AccountManager.get(context).setAuthToken(account, SCOPE, "token-1");
        shadowOf((Application) context).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AppUtil.saveGoogleAccount(context, ACCOUNT);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("useGoogleTasksSync", true).commit();
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Host.idle();
        }
        Host.idle();
    }

    OutlineSettings outlineNamed(String name) {
        for (OutlineSettings o : db.fetchOutlines(null, "syncFl = 'googleTasks'", "alphabetic")) {
            if (o.getOutlineName().equals(name)) {
                return o;
            }
        }
        return null;
    }

    List<String> listTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        List<TaskList> items = google.tasklists().list().execute().getItems();
        for (TaskList l : items) {
            titles.add(l.getTitle());
        }
        return titles;
    }

    TaskList newList(String title) throws Exception {
        return google.tasklists().insert(new TaskList().setTitle(title)).execute();
    }

    @Test
    public void outlineListSyncsTheTaskListsOnResume() throws Exception {
        linked();
        TaskList groceries = newList("Groceries");
        TaskList gone = newList("Gone");
        OutlineSettings goneOutline = new OutlineSettings();
        goneOutline.setSyncFl("googleTasks");
        goneOutline.setSyncInfo(gone.getId());
        goneOutline.setOutlineName("Gone");
        db.insertOutline(goneOutline);
        OutlineSettings unlinked = new OutlineSettings();
        unlinked.setSyncFl("googleTasks");
        unlinked.setOutlineName("Work");
        db.insertOutline(unlinked);
        google.tasklists().delete(gone.getId()).execute();

        Host.open(OutlineList.class, new Intent(context, OutlineList.class));
        waitFor(() -> outlineNamed("Groceries") != null && outlineNamed("Work").getSyncInfo() != null);

        assertEquals(groceries.getId(), outlineNamed("Groceries").getSyncInfo());
        assertNull(outlineNamed("Gone"));
        assertTrue(listTitles().contains("Work"));
        assertEquals(outlineNamed("Work").getSyncInfo(), google.tasklists().list().execute().getItems().get(1).getId());
    }
}
