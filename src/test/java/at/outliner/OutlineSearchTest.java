/*
 * Drives the search flow end to end under Robolectric, with outlines and items written straight
 * into the database before the launcher is started. The launcher's search menu entry is picked,
 * and SearchList is built from an ACTION_SEARCH intent that carries the query. The test then
 * checks the grouped result rows and the title count, the query saved as a recent suggestion, and
 * the result request started by tapping a hit. Finally it checks the refresh after that request
 * returns, and that a second query's rows replace the old ones only once its background task has
 * finished and the main looper has run.
 */
package at.outliner;

import static at.outliner.OutlineUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OutlineSearchTest {

    /**
     * Flattens the whole adapter, including rows not laid out, into one string with every row
     * ending in ';'; rows whose isVisible() is true get two leading spaces. In the expected
     * strings these are the found items, and the unindented rows are the outline headers, e.g.
     * header Home with hit "buy milk" gives "Home;  buy milk;".
     */
    private static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ActivityItem item = (ActivityItem) list.getAdapter().getItem(i);
            b.append(item.isVisible() ? "  " : "").append(item.getActivityName()).append(';');
        }
        return b.toString();
    }

    @Test
    public void searchFindsItemsInEveryOutlineGroupedByOutlineAndOpensTheHit() throws Exception {
        context();
        // One full launcher lifecycle comes before the inserts, so the second launch below starts
        // with the outlines and items already in place.
        launch().pause().stop().destroy();
        long home = insertOutline("Home", "");
        long work = insertOutline("Work", "");
        // "buy milk" and "Milk for the office" both count as hits for "milk", so the match ignores
        // case; "paint" is the item that must be left out.
        insertItem(home, 1, "buy milk", false, null);
        insertItem(home, 2, "paint", false, null);
        insertItem(work, 1, "Milk for the office", false, null);
        ActivityController<OutlineList> launcher = launch();

        menu(launcher.get(), R.string.search);
        // the system's search box hands the typed query to the searchable screen
        Intent search = new Intent(Intent.ACTION_SEARCH).setClassName(launcher.get(), SearchList.class.getName())
                .putExtra(SearchManager.QUERY, "milk");
        // setup() runs create, start, postCreate and resume, and visible() attaches the window so
        // the ListView lays out children, which getChildAt in the tap below needs.
        ActivityController<SearchList> results = org.robolectric.Robolectric.buildActivity(SearchList.class, search).setup().visible();
        Host.idle();
        SearchList screen = results.get();
        ListView list = screen.findViewById(R.id.activityList);
        // Each outline with a hit appears as a header directly followed by its hits, in the order
        // Home then Work.
        assertEquals("Home;  buy milk;Work;  Milk for the office;", rows(list));
        // The count is of hits, not rows: four rows shown but two found items, so the title ends
        // in " 2".
        assertEquals(screen.getString(R.string.activitiesFound) + " 2", screen.getTitle().toString());

        // The query was saved to the recent-suggestions provider, read back through its
        // suggestions table under the provider's AUTHORITY.
        Cursor recent = screen.getContentResolver().query(
                Uri.parse("content://" + SearchListRecentSuggestionsProvider.AUTHORITY + "/suggestions"), null, null, null, null);
        assertTrue(recent.moveToFirst());
        assertEquals("milk", recent.getString(recent.getColumnIndexOrThrow("query")));
        recent.close();

        // Position 3 is the Work hit (0 Home, 1 buy milk, 2 Work, 3 Milk for the office); the tap
        // starts ActivityList for a result with that outline's id, the query and the item's row
        // id.
        list.performItemClick(list.getChildAt(3), 3, 3);
        org.robolectric.shadows.ShadowActivity.IntentForResult hit = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ActivityList.class.getName(), hit.intent.getComponent().getClassName());
        assertEquals(work, hit.intent.getLongExtra("outline_id", -1));
        assertEquals("milk", hit.intent.getStringExtra("searchString"));
        assertEquals(((ActivityItem) list.getAdapter().getItem(3)).getRowId(), hit.intent.getLongExtra("searchedActivityId", -1));

        // This item is added while ActivityList is open; delivering any result for the request
        // makes the list query again, so after idling the new hit follows the old one under Work.
        insertItem(work, 2, "milk again", false, null);
        shadowOf(screen).receiveResult(hit.intent, 2, null);
        Host.idle();
        assertEquals("Home;  buy milk;Work;  Milk for the office;  milk again;", rows(list));

        // a new search: the shown rows stay until its results are handed to the screen
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // The completed-task count taken before the new intent lets the wait loop below spin until
        // the shared AsyncTask pool has finished at least one more task and none is still running.
        long done = tasks.getCompletedTaskCount();
        results.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "paint"));
        while (tasks.getCompletedTaskCount() == done || tasks.getActiveCount() > 0) Thread.sleep(10);
        // The background search has finished, but AsyncTask delivers its result on the main
        // thread, which has not run yet, so the old rows still show.
        assertEquals("Home;  buy milk;Work;  Milk for the office;  milk again;", rows(list));
        Host.idle();
        // After idling only Home and its "paint" item remain; Work has no hit and so no header.
        assertEquals("Home;  paint;", rows(list));
    }
}
