/*
 * Builds small outlines in the database, loads each into an ActivityHolder and drives the holder's
 * tree operations directly, with no screen in between. Every check reads the full or visible list
 * back as "level name" strings, the same notation the rows are written in, so one expected list
 * shows both order and depth. The last test drives SnapshotManager, after setting its limit in the
 * default shared preferences.
 */
package at.outliner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tree rules the outline screen rests on: ActivityHolder's moves, paste, delete, collapse, sort, zoom and views, and SnapshotManager's undo. */
@RunWith(RobolectricTestRunner.class)
public class ActivityHolderRulesTest {
    private Context context;

    @Before
    public void setUp() {
        context = Host.start();
    }


    /**
     * Stores an outline named "Rules" from the given rows, then fills a new holder with its items
     * in "rowPos" order. The mode is the number the list-kind extra carries in the screen tests: 3
     * for the tree, 4 for the due view, 6 for the hashtag view.
     */
    private ActivityHolder holder(int mode, String... rows) {
        long id = ActivityListTest.outline(context, "Rules", rows);
        ActivityHolder holder = new ActivityHolder(id, context);
        holder.setFullList(new TreepadDatabase(context).openDatabase().fetchActivities(id, "rowPos"), mode);
        return holder;
    }

    /**
     * The lists are raw, so each element is cast to ActivityItem before its level and name are
     * joined.
     */
    private static List<String> rows(ArrayList list) {
        List<String> rows = new ArrayList<>();
        for (Object o : list) {
            rows.add(((ActivityItem) o).getIntentionPos() + " " + ((ActivityItem) o).getActivityName());
        }
        return rows;
    }

    @Test
    public void outdentMovesTheItemBehindItsLaterSiblingsAndTheFirstChildCannotBeIndented() {
        // A at index 1 is P's first child, with no earlier sibling to go under, so indent fails.
        // Outdent lifts A to level 1 behind B and takes a1 along, from level 3 to 2. Row 0 is
        // already at level 1, so outdent fails there.
        ActivityHolder h = holder(3, "1 P", "2 A", "3 a1", "2 B");
        assertFalse(h.indent(1, true, false));
        assertTrue(h.outdent(1, false));
        assertEquals(List.of("1 P", "2 B", "1 A", "2 a1"), rows(h.getFullList()));
        assertFalse(h.outdent(0, true));
    }

    @Test
    public void moveDownJumpsOverTheWholeNextBranchAndMoveUpComesBack() {
        // moveDown on A skips B together with its child b1, leaving A at index 2; moveUpVisible
        // from there puts it back above B's branch, and the top row cannot move up.
        ActivityHolder h = holder(3, "1 A", "1 B", "2 b1", "1 C");
        assertTrue(h.moveDown(0, false));
        assertEquals(List.of("1 B", "2 b1", "1 A", "1 C"), rows(h.getFullList()));
        assertTrue(h.moveUpVisible(2, false));
        assertEquals(List.of("1 A", "1 B", "2 b1", "1 C"), rows(h.getFullList()));
        assertFalse(h.moveUpVisible(0, true));
    }

    @Test
    public void aPastedSubtreeTakesTheTargetsLevelAfterTheTargetsBranch() {
        // The copied A branch, pasted at B's index, takes B's level after B's last descendant; 3
        // is the index of the pasted root, whose row id is 0 rather than the stored A's.
        ActivityHolder h = holder(3, "1 A", "2 a1", "1 B");
        ArrayList copy = h.getVisibleSubtree(0);
        int pos = h.pasteActivities(2, copy, false, true);
        assertEquals(List.of("1 A", "2 a1", "1 B", "1 A", "2 a1"), rows(h.getFullList()));
        assertEquals(3, pos);
        assertEquals(0, ((ActivityItem) h.getFullList().get(3)).getRowId());
    }

    @Test
    public void deleteRemovesTheBranchAndCollapseHidesIt() {
        ActivityHolder h = holder(3, "1 A", "2 a1", "3 a11", "1 B");
        // collapseToLevel(2) hides a11 only from the visible list; deleting a1 still removes its
        // hidden child from the full list.
        h.collapseToLevel(2);
        assertEquals(List.of("1 A", "2 a1", "1 B"), rows(h.getVisibleList()));
        h.deleteActivity(1, true);
        assertEquals(List.of("1 A", "1 B"), rows(h.getFullList()));
    }

    @Test
    public void sortingChildrenPutsFinishedOnesFirstOrByName() {
        // Index 3 is b, so b is the only finished child: finishedTop moves it first and keeps c
        // before a.
        ActivityHolder h = holder(3, "1 P", "2 c", "2 a", "2 b");
        ((ActivityItem) h.getFullList().get(3)).setFinished(true);
        h.sortSiblings(0, "finishedTop");
        assertEquals(List.of("1 P", "2 b", "2 c", "2 a"), rows(h.getFullList()));
        h.sortSiblings(0, "alpha");
        assertEquals(List.of("1 P", "2 a", "2 b", "2 c"), rows(h.getFullList()));
    }

    @Test
    public void zoomShowsOnlyTheBranchAndNewItemsGoIntoIt() {
        // Zooming into A limits the visible list to its children; createActivity(-2, "after") adds
        // an unnamed level-2 row at the end of A's branch, before B, and outdenting the first row
        // inside the zoom fails.
        ActivityHolder h = holder(3, "1 A", "2 a1", "1 B");
        h.setZoomActivity((ActivityItem) h.getFullList().get(0));
        h.updateVisibleList();
        assertEquals(List.of("2 a1"), rows(h.getVisibleList()));
        h.createActivity(-2, "after");
        assertEquals(List.of("1 A", "2 a1", "2 ", "1 B"), rows(h.getFullList()));
        assertFalse(h.outdent(0, true));

        // With a11 hidden by the collapse, the new row still lands after a11, behind the whole
        // branch rather than the last visible row.
        ActivityHolder collapsed = holder(3, "1 A", "2 a1", "3 a11", "1 B");
        collapsed.setZoomActivity((ActivityItem) collapsed.getFullList().get(0));
        collapsed.collapseToLevel(2);
        collapsed.createActivity(-2, "after");
        assertEquals(List.of("1 A", "2 a1", "3 a11", "2 ", "1 B"), rows(collapsed.getFullList()));
    }

    @Test
    public void theDueViewHidesFinishedItemsAndTheHashtagViewGroupsByTag() {
        // Mode 4 drops the finished A from the visible list.
        ActivityHolder due = holder(4, "1 A", "1 B");
        ((ActivityItem) due.getFullList().get(0)).setFinished(true);
        due.updateVisibleList();
        assertEquals(List.of("1 B"), rows(due.getVisibleList()));

        // Mode 6 rebuilds the full list: a level-1 "#shop" row heads the tagged items at level 2,
        // the untagged "call" is left out, and the group row reports isVisible() false.
        ActivityHolder tags = holder(6, "1 buy #shop", "1 call", "1 milk #shop");
        assertEquals(List.of("1 #shop", "2 buy #shop", "2 milk #shop"), rows(tags.getFullList()));
        assertFalse(((ActivityItem) tags.getFullList().get(0)).isVisible());
    }

    @Test
    public void snapshotsKeepTheNewestAndPopTheChosenOne() {
        // The limit is stored as the string "2", so of three snapshots two titles remain and index
        // 0 returns "y", the older of the newest two. After the pop and deleteRecentSnapshot none
        // are left, a pop then returns null, and an empty list is not snapshotted.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("maxNrOfSnapshots", "2").commit();
        SnapshotManager undo = new SnapshotManager(context);
        ActivityHolder h = holder(3, "1 A");
        for (String name : new String[] {"x", "y", "z"}) {
            ((ActivityItem) h.getFullList().get(0)).setActivityName(name);
            undo.takeSnapshot(h.getFullList(), true, 1);
        }
        assertEquals(2, undo.getSnapshotTitles(context).length);
        assertEquals("y", ((ActivityItem) undo.popSnapshotActivities(0).get(0)).getActivityName());
        undo.deleteRecentSnapshot();
        assertEquals(0, undo.getSnapshotTitles(context).length);
        assertNull(undo.popSnapshotActivities(0));
        assertFalse(undo.takeSnapshot(new ArrayList(), true, 1));
    }
}
