/*
 * Tests TreepadDatabase directly, with a new database for each test from the statically imported
 * context() and db(). The tests cover saving outline settings, the manual and alphabetic sort
 * orders, duplicating and deleting outlines, the hashtag filter of fetchVisibleOutlines, due
 * counts, and the tutorial import. Items are added through insertItem, and names() turns a list
 * into a comma string for exact comparisons.
 */
package at.outliner;

import static at.outliner.OutlineUi.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of TreepadDatabase that the outline list rests on. */
@RunWith(RobolectricTestRunner.class)
public class OutlineDatabaseTest {
    /**
     * One day in milliseconds, as a long so that products such as 3 * DAY stay long.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private TreepadDatabase db;

    @Before
    public void freshDatabase() {
        context();
        db = db();
    }

    /**
     * Every name is followed by a comma, so an empty list gives "" and expectations end with a
     * comma.
     */
    private static String names(ArrayList<OutlineSettings> list) {
        StringBuilder b = new StringBuilder();
        for (OutlineSettings o : list) b.append(o.getOutlineName()).append(',');
        return b.toString();
    }

    private long outline(String name, String note, int sortNr) {
        OutlineSettings o = new OutlineSettings();
        o.setOutlineName(name);
        o.setOutlineNote(note);
        o.setSortNr(sortNr);
        return db.insertOutline(o);
    }

    @Test
    public void insertedOutlineIsUpdatedButAnUnsavedOneIsNot() {
        long id = outline("A", "note", 0);
        OutlineSettings o = db.getOutline(id);
        o.setOutlineName("B");
        o.setShowDueDat(true);
        // An update that finds the saved row returns true. An outline that was never inserted has
        // no row to change, so it returns false.
        assertTrue(db.updateOutline(o));
        assertEquals("B", db.getOutline(id).getOutlineName());
        assertTrue(db.getOutline(id).isShowDueDat());

        OutlineSettings unsaved = new OutlineSettings();
        unsaved.setOutlineName("C");
        assertFalse(db.updateOutline(unsaved));
        // No outline exists under the next id, so getOutline returns null and not an empty object.
        assertNull(db.getOutline(id + 1));
    }

    @Test
    public void manualOrderFollowsSortNumbersThenNamesAndOtherOrdersByName() {
        long c = outline("c", "", 1);
        outline("b", "", 2);
        long a = outline("a", "", 2);
        // In manual order c comes first with sortNr 1, and the tie between a and b at 2 is broken
        // by name. Alphabetic order ignores sortNr.
        assertEquals("c,a,b,", names(db.fetchVisibleOutlines(null, "manual", "")));
        assertEquals("a,b,c,", names(db.fetchVisibleOutlines(null, "alphabetic", "")));

        ArrayList<OutlineSettings> list = db.fetchVisibleOutlines(null, "manual", "");
        list.get(0).setSortNr(5);
        list.get(1).setSortNr(0);
        // c now has 5 and a has 0, while b keeps 2, so manual order becomes a, b, c.
        assertTrue(db.updateOutlineSortNr(list));
        assertEquals(5, db.getOutline(c).getSortNr());
        assertEquals(0, db.getOutline(a).getSortNr());
        assertEquals("a,b,c,", names(db.fetchVisibleOutlines(null, "manual", "")));
    }

    @Test
    public void duplicateCopiesItemsUnderANewNameWithoutSyncOrInboxState() {
        long id = outline("Trip", "", 0);
        OutlineSettings o = db.getOutline(id);
        o.setSyncFl("googleTasks");
        o.setSyncInfo("list-1");
        o.setInbox(true);
        db.updateOutline(o);
        insertItem(id, 1, "passport", false, null);
        insertItem(id, 2, "tickets", true, null);

        // The copy gets the name with " (1)" appended, no sync info and no inbox flag, but all
        // items in their order. The original keeps its own settings and items.
        long copy = db.duplicateOutline(id);
        OutlineSettings c = db.getOutline(copy);
        assertEquals("Trip (1)", c.getOutlineName());
        assertNull(c.getSyncInfo());
        assertFalse(c.isInbox());
        assertEquals(2, db.countActivities(copy, "all"));
        assertEquals("tickets", db.fetchActivities(copy, "rowPos").get(1).getActivityName());
        assertEquals(2, db.countActivities(id, "all"));
        assertEquals("list-1", db.getOutline(id).getSyncInfo());
    }

    @Test
    public void deleteRemovesTheOutlineAndOnlyItsItems() {
        long gone = outline("Gone", "", 0);
        long kept = outline("Kept", "", 0);
        insertItem(gone, 1, "x", false, null);
        insertItem(kept, 1, "y", false, null);
        assertTrue(db.deleteOutline(gone));
        assertNull(db.getOutline(gone));
        // Counting by a deleted id gives 0, and the other outline keeps its item.
        assertEquals(0, db.countActivities(gone, "all"));
        assertEquals(1, db.countActivities(kept, "all"));
    }

    @Test
    public void hashtagFilterKeepsOutlinesWithAListedTagOrWithoutAnyAndHiddenOnesStayOut() {
        outline("Shop #home", "", 0);
        outline("Report", "for #work", 0);
        outline("Notes", "", 0);
        long hidden = outline("Secret #home", "", 0);
        OutlineSettings h = db.getOutline(hidden);
        h.setOpenFl("hide");
        db.updateOutline(h);

        // The hidden outline stays out under every filter. An empty filter shows all three visible
        // outlines.
        assertEquals("Notes,Report,Shop #home,", names(db.fetchVisibleOutlines(null, "alphabetic", "")));
        // Each tag in the filter ends with a space. A tag can appear in the name or the note
        // (Report carries it in the note). An outline with no tag at all shows only under "-".
        assertEquals("Report,Shop #home,", names(db.fetchVisibleOutlines(null, "alphabetic", "#work #home ")));
        assertEquals("Report,", names(db.fetchVisibleOutlines(null, "alphabetic", "#work ")));
        // Without the trailing space, "#work" matches no outline.
        assertEquals("", names(db.fetchVisibleOutlines(null, "alphabetic", "#work")));
        assertEquals("Notes,", names(db.fetchVisibleOutlines(null, "alphabetic", "-")));

        ArrayList<OutlineSettings> shown = new ArrayList<>();
        // The list that is passed in gets filled and is returned as the same object.
        assertSame(shown, db.fetchVisibleOutlines(shown, "alphabetic", ""));
        assertEquals(3, shown.size());
    }

    @Test
    public void dueCountLeavesOutFinishedAndFutureItems() {
        long id = outline("Due", "", 0);
        long now = System.currentTimeMillis();
        insertItem(id, 1, "no date", false, null);
        insertItem(id, 2, "today", false, new Date(now));
        insertItem(id, 3, "overdue", false, new Date(now - 3 * DAY));
        insertItem(id, 4, "later", false, new Date(now + 3 * DAY));
        insertItem(id, 5, "done", true, new Date(now - DAY));
        assertEquals(5, db.countActivities(id, "all"));
        // Three count as due: the item with no date, today's and the overdue one. The later item
        // and the finished one are left out.
        assertEquals(3, db.countActivities(id, "due"));
        assertEquals(0, db.countActivities(id + 1, "all"));
    }

    @Test
    public void tutorialReplacesAnOldTutorialButNeverTheUsersFirstOutline() {
        // The tutorial takes outline 1. A second import after adding a scribble restores the same
        // item count, so the old tutorial's items are replaced.
        db.importTutorial();
        int items = db.countActivities(1, "all");
        assertTrue(items > 0);
        insertItem(1, 99, "scribble", false, null);
        db.importTutorial();
        assertEquals(items, db.countActivities(1, "all"));

        OutlineSettings mine = db.getOutline(1);
        mine.setOutlineName("Mine");
        db.updateOutline(mine);
        // Once outline 1 has been renamed, the import leaves its name and items as they are.
        db.importTutorial();
        assertEquals("Mine", db.getOutline(1).getOutlineName());
        assertEquals(items, db.countActivities(1, "all"));
    }
}
