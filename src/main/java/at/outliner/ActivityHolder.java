/*
 * Keeps an outline of ActivityItem rows as one flat list in which order plus each item's
 * intentionPos depth encodes the tree: an item's children are the deeper items that directly
 * follow it. fullList holds every row, and updateVisibleList rebuilds visibleList from it by
 * skipping collapsed subtrees, rows outside the zoomed subtree and, in today mode, rows that are
 * not due. Each rebuild stores every item's fullList index in its rowPos, and toFullIndex uses it
 * to turn visible positions into full ones. Edits such as add, delete, move, indent, outdent and
 * paste change fullList and then rebuild, so visible indices held before an edit are stale after
 * it. The sync type of the outline loaded in the constructor turns on extra bookkeeping: priority
 * colors and deleted sync ids for bonsai types, deleted remote ids for googleTasks, and generated
 * color ids for treeline.
 */
package at.outliner;

import android.content.Context;
import android.util.Log;

import com.onegravity.rteditor.converter.ConverterHtmlToText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import android.util.Pair;
import app.util.AppUtil;

/**
 * Holds one outline's items and answers tree queries (siblings, parent, subtree, children) by
 * scanning depths in either the full or the visible list.
 */
public class ActivityHolder {

    // visibleList is decorator for fullList
    private ArrayList visibleList = new ArrayList();
    /**
     * Every item of the outline in display order; depth values are kept so that no item is more
     * than one level deeper than the item before it, and updateVisibleList repairs any larger
     * jump.
     */
    private ArrayList fullList= new ArrayList();

    /**
     * Used for localized group header texts and to open the database when deletions are recorded.
     */
    private Context context;

    // item view visible list
    // 3 = log view and it can't be grouped
    // 4 = today view and it can't be grouped
    // 5 = group by due date
    // 6 = group by tag
    private Integer listMode=3;

    // if in Zoom mode then we zoom into subtree
    private ActivityItem zoomActivity = null;

    /**
     * Row id of the outline; it is reused to reload its settings and is stamped as the outline id
     * on new and pasted items.
     */
    private long listId;
    /**
     * Outline settings whose getSyncType() selects the sync-specific bookkeeping in almost every
     * edit method, so it must be loaded before any of them runs.
     */
    private OutlineSettings taskList;

    /**
     * Loads the outline settings right away, so each later call to getSyncType() reads from an
     * object that already exists.
     */
    public ActivityHolder(long listIdIn, Context contextIn) {
        listId=listIdIn;
        // The database is opened only to read the settings; fullList stays empty until setFullList
        // supplies items.
        TreepadDatabase db = new TreepadDatabase(contextIn);
        db.openDatabase();
        taskList = db.getOutline(listId);
        context = contextIn;
    }

    /*
     * Activities will be shown grouped by tag in list.
     * Activities that have no tag will not be shown.
     */
    private void groupByTag() {
        // Rebuilds fullList as a flat list of tag header rows, each followed by the items carrying
        // that tag.
        ArrayList newFullList = new ArrayList();
        ArrayList<ActivityItem> activities = new ArrayList<ActivityItem>();
        ArrayList<Pair> tagsPairList = new ArrayList<Pair>();

        // collect tags grouped by tag (Pair class must be used for this)
        for (int i = 0; i < fullList.size(); i++) {
            ActivityItem activity = (ActivityItem) fullList.get(i);
            // Every item is set to depth 2 so the items sit level with each other below their
            // header, and the tree scans treat them as siblings.
            activity.setIntentionPos(2); // flatten
            ArrayList<String> foundTags;

            // Tags are taken from the name and note joined by a space; an item with two tags is
            // added twice, once per tag, and an item without tags appears nowhere in the new list.
            foundTags = AppUtil.extractTags(activity.getActivityName() + " "
                    + activity.getActivityNote());
            if (foundTags.size() != 0) {
                for (int j = 0; j < foundTags.size(); j++) {
                    // Each pair holds the same ActivityItem object, so an item listed under
                    // several tags is one shared instance.
                    tagsPairList.add(new Pair(foundTags.get(j), activity));
                }
            }
        }

        // sort by tag
        Collections.sort(tagsPairList, new Comparator() {
            // Orders pairs by tag using case-sensitive String.compareTo and breaks ties by
            // activity name; for example (work, B), (home, A), (work, A) sort to home A, work A,
            // work B.
            public int compare(Object first, Object second)
            {
                Pair p1 = (Pair) first;
                Pair p2 = (Pair) second;
                int compRes = ((String)p1.first).compareTo((String)p2.first);
                if (compRes == 0) {
                    // sort by activity name if tags are the same
                    return ((ActivityItem) p1.second).getActivityName().compareTo(
                            ((ActivityItem) p2.second).getActivityName());
                }
                return compRes;
            }
        });

        // add tags to fullList
        String currentTag = "";
        // Walks the sorted pairs and inserts a header row before the first pair of each run of
        // equal tags.
        for (int i = 0; i < tagsPairList.size(); i++) {
            String tag = (String) ((Pair) tagsPairList.get(i)).first;
            if (!tag.equals(currentTag)) {
                ActivityItem newActivity = new ActivityItem(tag);
                // Header rows are created hidden and collapsed, which sets them apart from the
                // item rows that follow.
                newActivity.setVisible(false);
                newActivity.setCollapsed(true);
                newFullList.add(newActivity);
                currentTag = tag;
            }
            newFullList.add(tagsPairList.get(i).second);
        }

        // fullList is replaced, so the list that was passed to setFullList no longer backs the
        // holder in this mode.
        fullList = newFullList;
    }

    /*
     *  Activities will be shown grouped by due date. Let groupType
     *  be: overdue, today, tomorrow, nextdays, sometime
     */
    private void groupByDueDate() {
        // Rebuilds fullList into date buckets with a header row per bucket: overdue, today,
        // tomorrow, the next seven days and later.
        ArrayList newFullList = new ArrayList();
        ActivityItem tmpActivity;
        String groupType = "nogroup";
        String tmp;
        Date today;
        Calendar cal = Calendar.getInstance();

        // Tomorrow and the date a week ahead are both derived from the same "now" by adding whole
        // calendar days.
        today = AppUtil.now();
        cal.setTime(today);
        cal.add(Calendar.DATE, 1);
        Date tomorrow = cal.getTime();
        cal.setTime(today);
        cal.add(Calendar.DATE, 7);
        Date in1week = cal.getTime();

        // A header is added whenever an item's bucket differs from the previous item's bucket, so
        // input that is not sorted by due date produces repeated headers.
        for (int i = 0; i < fullList.size(); i++) {
            ActivityItem activity = (ActivityItem) fullList.get(i);
            // Items are flattened to depth 2 before the filtering below, so skipped items are
            // flattened as well.
            activity.setIntentionPos(2); // flatten
            // Items without a due date and finished items are left out of the grouped list
            // entirely.
            if (activity.getDueDate() == null) {
                continue;
            }
            if (activity.isFinished()) {
                continue;
            }

            // Dates are compared as ISO-formatted strings, so only the calendar day counts and the
            // time of day is ignored.
            if (AppUtil.isoDateFormat.format(activity.getDueDate()).compareTo(
                    AppUtil.isoDateFormat.format(today)) < 0
                    && !groupType.equals(new String("overdue"))) {
                tmpActivity = new ActivityItem(context.getString(R.string.overdue));
                tmpActivity.setVisible(false);
                tmpActivity.setCollapsed(false);
                newFullList.add(tmpActivity);
                groupType = "overdue";
            }
            if (AppUtil.isoDateFormat.format(activity.getDueDate()).compareTo(
                    AppUtil.isoDateFormat.format(today)) == 0
                    && !groupType.equals(new String("today"))) {
                tmpActivity = new ActivityItem(context.getString(R.string.today));
                tmpActivity.setVisible(false);
                tmpActivity.setCollapsed(false);
                newFullList.add(tmpActivity);
                groupType = "today";
            }
            if (AppUtil.isoDateFormat.format(activity.getDueDate()).compareTo(
                    AppUtil.isoDateFormat.format(tomorrow)) == 0
                    && !groupType.equals(new String("tomorrow"))) {
                tmpActivity = new ActivityItem(context.getString(R.string.tomorrow));
                tmpActivity.setVisible(false);
                tmpActivity.setCollapsed(false);
                newFullList.add(tmpActivity);
                groupType = "tomorrow";
            }
            // The next-days bucket covers days after tomorrow up to and including the seventh day;
            // an item due in 3 days lands here, and so does one due exactly 7 days ahead, while
            // one due in 8 days goes to the later bucket.
            if (AppUtil.isoDateFormat.format(activity.getDueDate()).compareTo(
                    AppUtil.isoDateFormat.format(in1week)) <= 0
                    && AppUtil.isoDateFormat.format(activity.getDueDate()).compareTo(
                    AppUtil.isoDateFormat.format(tomorrow)) > 0
                    && !groupType.equals(new String("nextdays"))) {
                tmpActivity = new ActivityItem(context.getString(R.string.nextdays) + " (7)");
                tmpActivity.setVisible(false);
                tmpActivity.setCollapsed(false);
                newFullList.add(tmpActivity);
                groupType = "nextdays";
            }
            // This is the only bucket whose header starts collapsed; the other headers start
            // expanded.
            if (AppUtil.isoDateFormat.format(activity.getDueDate()).compareTo(
                    AppUtil.isoDateFormat.format(in1week)) > 0 && !groupType.equals(new String("sometime"))) {
                tmpActivity = new ActivityItem(context.getString(R.string.sometime));
                tmpActivity.setVisible(false);
                tmpActivity.setCollapsed(true);
                newFullList.add(tmpActivity);
                groupType = "sometime";
            }
            // The item itself always follows any header added for it in this pass.
            newFullList.add(activity);
        }
        fullList = newFullList;
    }

    // argument and return value are from fullList
    public int findNextSibling(int posFull) {
        // Scans forward from a fullList position: deeper items are skipped as its own descendants,
        // a shallower item ends the search, and the first item of equal depth is the result. With
        // depths [1,2,2,1], position 0 gives 3, position 1 gives 2 and position 2 gives -1.
        int nextChildPos = -1;
        int intentionPos = ((ActivityItem) fullList.get(posFull)).getIntentionPos();

        for (int i = posFull + 1; i < fullList.size(); i++) {
            if (((ActivityItem) fullList.get(i)).getIntentionPos() > intentionPos) {
                // it's a child, not a sibling
                continue;
            }
            if (((ActivityItem) fullList.get(i)).getIntentionPos() < intentionPos) {
                // it's a new parent, there will be no more sibling
                break;
            }
            if (((ActivityItem) fullList.get(i)).getIntentionPos() == intentionPos) {
                // it's my sibling
                nextChildPos = i;
                break;
            }
        }

        return nextChildPos;
    }

    // argument and return value are from visibleList
    // respects folded view when searching siblings
    public int findNextSiblingVisible(int posVis) {
        // Same scan as findNextSibling but over visibleList, so items hidden inside collapsed
        // subtrees or filtered out are never returned, and the result is a visible index.
        int nextChildPos = -1;
        int intentionPos = ((ActivityItem) visibleList.get(posVis)).getIntentionPos();

        for (int i = posVis + 1; i < visibleList.size(); i++) {
            if (((ActivityItem) visibleList.get(i)).getIntentionPos() > intentionPos) {
                // it's a child, not a sibling
                continue;
            }
            if (((ActivityItem) visibleList.get(i)).getIntentionPos() < intentionPos) {
                // it's a new parent, there will be no more sibling
                break;
            }
            if (((ActivityItem) visibleList.get(i)).getIntentionPos() == intentionPos) {
                // it's my sibling
                nextChildPos = i;
                break;
            }
        }

        return nextChildPos;
    }

    /**
     * Returns the nearest earlier item that is shallower, which is the parent; with depths
     * [1,2,3,2], position 2 gives 1 and position 3 gives 0. Top-level items give -1.
     */
    public int findParent(int posFull) {
        int parentPos = -1;
        int intentionPos = ((ActivityItem) fullList.get(posFull)).getIntentionPos();

        // Scans backwards from the item above and stops at the first shallower item, which is the
        // parent.
        for (int i = posFull - 1; i >= 0; i--) {
            if (((ActivityItem) fullList.get(i)).getIntentionPos() < intentionPos) {
                parentPos = i;
                break;
            }
        }
        return parentPos;
    }

    // argument and return value are from fullList
    public int findPreviousSibling(int posFull) {
        // Backward scan: deeper items belong to earlier siblings' subtrees and are skipped, a
        // shallower item is the parent and ends the search with -1.
        int previousPos = -1;
        int intentionPos = ((ActivityItem) fullList.get(posFull)).getIntentionPos();

        // The scan moves toward the start of the list, so the first equal-depth item found is the
        // closest earlier sibling.
        for (int i = posFull - 1; i >= 0; i--) {
            if (((ActivityItem) fullList.get(i)).getIntentionPos() > intentionPos) {
                continue;
            }
            if (((ActivityItem) fullList.get(i)).getIntentionPos() < intentionPos) {
                break;
            }
            if (((ActivityItem) fullList.get(i)).getIntentionPos() == intentionPos) {
                previousPos = i;
                break;
            }
        }

        return previousPos;
    }

    // argument and return value are from visibleList
    public int findPreviousSiblingVisible(int posVis) {
        // Visible-list version of findPreviousSibling; items hidden by collapse or filtering are
        // not considered.
        int previousPos = -1;
        int intentionPos = ((ActivityItem) visibleList.get(posVis)).getIntentionPos();

        for (int i = posVis - 1; i >= 0; i--) {
            if (((ActivityItem) visibleList.get(i)).getIntentionPos() > intentionPos) {
                continue;
            }
            if (((ActivityItem) visibleList.get(i)).getIntentionPos() < intentionPos) {
                break;
            }
            if (((ActivityItem) visibleList.get(i)).getIntentionPos() == intentionPos) {
                previousPos = i;
                break;
            }
        }

        return previousPos;
    }

    // arguments is position in visible list, returns are from fulllist
    public ArrayList getVisibleSubtree(int positionVis) {
        // Returns the item and its whole fullList subtree, including children hidden by collapse,
        // even though the start is given as a visible index.
        return getSubtree(toFullIndex(positionVis));
    }

    // provide fullList position and return fullList items for subtree
    public ArrayList getSubtree(int positionFull) {
        // Collects the inclusive range from the position up to getSubtreeEnd; the entries are the
        // same objects held in fullList, so changing them changes the outline.
        ArrayList array = new ArrayList();
        int endPos = getSubtreeEnd(positionFull);
        // For a leaf item the end equals the start, so the result holds only the item itself.
        for (int i = positionFull; i <= endPos; i++) {
            array.add(fullList.get(i));
        }
        return array;
    }

    /**
     * Returns the live visibleList, which is cleared and refilled on every rebuild.
     */
    public ArrayList<ActivityItem> getVisibleList() {
        return visibleList;
    }

    /**
     * The zoom item, or null when the whole outline is shown; updateVisibleList clears it when the
     * item is no longer found in fullList.
     */
    public ActivityItem getZoomActivity() {
        return zoomActivity;
    }

    /**
     * Maps the visible index to fullList and answers false when the index is out of range;
     * children hidden by collapse still count.
     */
    public boolean hasChildrenVisible(int posVis) {
        int posFull;
        try {
            posFull = toFullIndex(posVis);
        } catch (IndexOutOfBoundsException e) {
            Log.e("outliner.ActivityHolder", "activityHolder.deleteActivity(): Deleting "
                            + "failed with wrong positionInVisibleList", e);
            return false;
        }
        return hasChildren(posFull);
    }

    // fullList is input, not visibleList
    public boolean hasChildren(int posFull) {
        int intentionPos;

        // The last item has no following item and so no children.
        if (posFull >= fullList.size() - 1) {
            return false; //we're the last
        }

        // An item has children exactly when the next item in fullList is deeper than it.
        intentionPos = ((ActivityItem) fullList.get(posFull)).getIntentionPos();
        return (posFull < fullList.size() - 1)
                && ((ActivityItem) fullList.get(posFull + 1)).getIntentionPos() > intentionPos;
    }

    /**
     * Moves the item at a visible position one level up, together with its subtree, placing it
     * after its old parent's remaining children; with check set it only reports whether the move
     * is allowed.
     */
    public boolean outdent(int position, boolean check) {
        int activityInsertPos;

        int posFull = toFullIndex(position);
        // While zoomed, the new depth must stay deeper than the zoom item; with the zoom item at
        // depth 1, an item at depth 2 is refused.
        int intentionPos = ((ActivityItem) fullList.get(posFull)).getIntentionPos();

        // do not outdent out of zoom
        if (getZoomActivity() != null && intentionPos - 1 <= getZoomActivity().getIntentionPos()) {
            return false;
        }
        // The first item and any top-level item cannot be outdented.
        if (posFull <= 0 || intentionPos <= 1) {
            return false;
        }

        // Returning before any change lets the caller ask whether outdent is allowed.
        if (check) {
            return true;
        }

        ((ActivityItem) fullList.get(posFull)).setIntentionPos(intentionPos - 1);
        ((ActivityItem) fullList.get(posFull)).setLastModified(AppUtil.now());

        // Finds the index just past the run of following items at depth at least the old depth,
        // which covers the item's own subtree and its later siblings with theirs; it stays 0 when
        // no such item follows, and then only the depth changes in place.
        activityInsertPos = 0;
        for (int i = posFull + 1; i < fullList.size()
                && ((ActivityItem) fullList.get(i)).getIntentionPos() >= intentionPos; i++) {
            activityInsertPos = i + 1;
        }

        // Worked trace: with depths [P1, A2, C3, B2, X1] and A outdented, the insert index is 4
        // and the result is [P1, B2, A1, C2, X1].
        if (activityInsertPos > 0) {
            ActivityItem activity = (ActivityItem) fullList.get(posFull);
            activity.setLastModified(AppUtil.now());

            if (taskList.getSyncType().matches(new String("bonsai.*"))) {
                activity.setPriorityColor(0);
            }

            // Inserting past the original before removing it keeps the insertion point valid,
            // since only items before it shift down.
            fullList.add(activityInsertPos, activity);
            fullList.remove(posFull);

            // After the removal the item's first child sits at the old position, so each child in
            // turn is lifted one level and moved behind the item, keeping the children in their
            // order.
            while (posFull < fullList.size()
                    && ((ActivityItem) fullList.get(posFull)).getIntentionPos() > intentionPos) {
                activity = (ActivityItem) fullList.get(posFull);
                activity.setIntentionPos(activity.getIntentionPos() - 1);
                if (taskList.getSyncType().matches(new String("bonsai.*"))) {
                    activity.setPriorityColor(0);
                }

                fullList.add(activityInsertPos, activity);
                fullList.remove(posFull);
            }
        }

        updateVisibleList();
        return true;
    }

    /*
     * Indent activity and subtree if not hitting prio intentionPos.
     * "check" determines if we only want to check if we're allowed to move, but not do it.
     */
    public boolean indent(int posVis, boolean check, boolean checkProhibt) {
        // Makes the item at a visible position a child of its previous visible sibling, together
        // with its subtree; with check set it only reports whether this is possible.
        ActivityItem tmpAct;
        ArrayList tmpList;
        int posFull = -1;
        try {
            posFull = toFullIndex(posVis);
            tmpAct = (ActivityItem) fullList.get(posFull);
        } catch (Exception e) {
            Log.e("outliner.ActivityHolder", "rightActivity() error: " + posFull, e);
            return false;
        }
        int intentionPos = tmpAct.getIntentionPos();
        // For googleTasks with the restriction enabled, only top-level items without children may
        // be indented, which keeps depths at 2 or less.
        if (checkProhibt && this.taskList.getSyncType().equals("googleTasks")) {
            // only indent if no childs and not intention > 1
            if (tmpAct.getIntentionPos() >= 2 || hasChildrenVisible(posVis)) {
                return false;
            }
        }

        // The previous visible sibling is mapped to fullList, and the full-list sibling that
        // follows it is taken; when no hidden sibling lies between them, this equals the item's
        // own position.
        int previousPos = findPreviousSiblingVisible(posVis);
        if (previousPos > -1) {
            // next sibling of the previous sibling in fullList
            previousPos = findNextSibling(toFullIndex(previousPos));
        }

        // Indenting needs an item before this one that is not shallower, and a previous sibling
        // that can become the parent.
        if (posFull > 0 && !(intentionPos < 0)
                && !(((ActivityItem) fullList.get(posFull - 1)).getIntentionPos() < intentionPos) && !(previousPos <= -1)) {
            if (check) {
                return true;
            }

            // if not immediately after me, move subtree to become suceeding sibling
            // visible subtree is moved
            if (previousPos != posFull) {
                // When a hidden sibling lies between, the item's full subtree is taken out and
                // reinserted right after the previous visible sibling's subtree, so that sibling
                // becomes the new parent.
                tmpList = new ArrayList();
                tmpList = getVisibleSubtree(posVis);
                deleteActivity(posVis, true);
                for (int i = 0; i < tmpList.size(); i++) {
                    fullList.add(previousPos + i, tmpList.get(i));
                }
                if (this.taskList.getSyncType().matches(new String("bonsai.*"))) {
                    for (int i = previousPos; i < fullList.size(); i++) {
                        ((ActivityItem) fullList.get(i)).setPriorityColor(2);
                    }
                }
                posFull = previousPos;
            }

            // indent
            ((ActivityItem) fullList.get(posFull)).setIntentionPos(intentionPos + 1);
            ((ActivityItem) fullList.get(posFull)).setLastModified(AppUtil.now());
            if (this.taskList.getSyncType().matches(new String("bonsai.*"))) {
                tmpAct.setPriorityColor(1);
            }

            // The item's subtree is scanned by its old depth and each member goes one level
            // deeper, keeping relative depths.
            for (int i = posFull + 1; i < fullList.size()
                    && ((ActivityItem) fullList.get(i)).getIntentionPos() > intentionPos; i++) {
                ((ActivityItem) fullList.get(i)).setIntentionPos(((ActivityItem) fullList.get(i)).getIntentionPos() + 1);
                if (this.taskList.getSyncType().matches(new String("bonsai.*"))) {
                    ((ActivityItem) fullList.get(i)).setPriorityColor(1);
                }
            }

            // The nearest shallower item above is the new parent; it is expanded so the indented
            // item stays visible.
            if (posFull > 0) {
                int childIntentionPos = ((ActivityItem) fullList.get(posFull)).getIntentionPos();
                for (int i = posFull - 1; i >= 0; i--) {
                    if (((ActivityItem) fullList.get(i)).getIntentionPos() < childIntentionPos) {
                        ((ActivityItem) fullList.get(i)).setCollapsed(false);
                        break;
                    }
                }
            }

            updateVisibleList();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Replaces the fullList entry behind a visible position and rebuilds, so visibleList refers to
     * the new object.
     */
    public void replaceActivity(int posVis, ActivityItem activity) {
        int posFull = toFullIndex(posVis);
        fullList.set(posFull, activity);
        updateVisibleList();
    }

    /*
     * This method does not change list size by adding or deleting.
     * It only works for fast note updating.
     */
    public void setVisibleActivity(int posVis, ActivityItem activity) {
        // Only the visibleList slot is replaced; fullList keeps whatever object it held, and no
        // rebuild is done.
        visibleList.set(posVis, activity);
    }

    /**
     * Adopts the given list as fullList and sets the list mode; modes 5 and 6 first regroup it
     * into a new list with header rows, and all modes then rebuild visibleList.
     */
    public void setFullList(ArrayList list, Integer viewMode) {
        Log.i("outliner.ActivityHolder", "setFullList " + viewMode);
        this.fullList = list;
        listMode = viewMode;
        switch (viewMode) {
            case 3: // log view
                updateVisibleList();
                break;
            case 4: // today view
                updateVisibleList();
                break;
            case 5: //group by due date
                groupByDueDate();
                updateVisibleList();
                break;
            case 6: //group by tag
                groupByTag();
                updateVisibleList();
                break;
            default: // normal view
                updateVisibleList();
                break;
        }
    }

    public void setZoomActivity(ActivityItem activity) {
        zoomActivity = activity;
    }

    /**
     * The start argument is used as a fullList position of the parent whose direct children are
     * sorted; each outer pass walks adjacent sibling pairs and moves the second above the first
     * when out of order, one pass per child.
     */
    public void sortSiblings(int startVis, String selectedMenuTitle) {

        int visLenght;
        visLenght = getChildren(startVis).size();
        int current;
        int next;
        ActivityItem start;
        ActivityItem stop;

        // The loop runs only when the parent has children, so the position after it is always the
        // first child.
        for (int childCount = 1; childCount <= visLenght; childCount++) {
            current = startVis + 1;
            next = findNextSibling(current);
            while (next >= 0 && current >= 0) {
                start = (ActivityItem) fullList.get(current);
                stop = (ActivityItem) fullList.get(next);
                // Alpha mode compares names ignoring case and moves named items above items whose
                // name is null; names C, A, B become A, C, B and then A, B, C within the first
                // pass.
                if (selectedMenuTitle.equals("alpha") && stop.getActivityName() != null
                        && (start.getActivityName() == null || stop.getActivityName()
                        .compareToIgnoreCase(start.getActivityName()) < 0)) {
                    moveUp(next, false);
                }
                // In due-date mode an unfinished dated item moves above one that is undated,
                // finished or due later, so unfinished dated items end up first in date order.
                if (selectedMenuTitle.equals("dueDat") && stop.getDueDate() != null
                        && (start.getDueDate() == null || start.isFinished()
                        || stop.getDueDate().compareTo(start.getDueDate()) < 0)
                        && !stop.isFinished()) {
                    moveUp(next, false);
                }
                // These two modes move finished items above or below unfinished ones and leave the
                // order within each group as it was.
                if (selectedMenuTitle.equals("finishedTop") && !start.isFinished()
                        && stop.isFinished()) {
                    moveUp(next, false);
                }
                if (selectedMenuTitle.equals("finishedBottom") && start.isFinished()
                        && !stop.isFinished()) {
                    moveUp(next, false);
                }
                // After a swap the earlier slot holds the moved item, so the next sibling of that
                // slot is the larger item, which keeps moving toward the end as in a bubble sort.
                current = findNextSibling(current);
                next = findNextSibling(current);
            }
        }
    }

    /*
     * Toggle collapsed attribute of an activity that has children.
     */
    public void toggleCollapsed(int posVis) {
        // Flips the collapsed flag only for items that have children and then rebuilds; childless
        // items are left as they are.
        int posFull;

        ActivityItem tmpActivity;

        posFull = toFullIndex(posVis);

        if (!hasChildrenVisible(posVis)) {
            return;
        }
        tmpActivity = (ActivityItem) fullList.get(posFull);
        ((ActivityItem) fullList.get(posFull)).setCollapsed(!tmpActivity.isCollapsed());
        updateVisibleList();
    }

    /*
     * Set all activities to "not finished"
     */
    public void resetFinished() {
        // Every finished item is reopened, its finish date cleared and its modification time
        // refreshed; unfinished items are not touched.
        for (int i = 0; i < fullList.size(); i++) {
            if (((ActivityItem) fullList.get(i)).isFinished() == true) {
                ((ActivityItem) fullList.get(i)).setFinished(false);
                ((ActivityItem) fullList.get(i)).setFinishedDate(null);
                ((ActivityItem) fullList.get(i)).setLastModified(AppUtil.now());
                if (taskList.getSyncType().matches(new String("bonsai.*"))) {
                    ((ActivityItem) fullList.get(i)).setPriorityColor(5);
                }
            }
        }
        updateVisibleList();
    }

    /**
     * Moves the item at a visible position and its full subtree directly above its previous
     * visible sibling, which may skip hidden siblings between them; check only tests whether this
     * is possible.
     */
    public boolean moveUpVisible(int posVis, boolean check) {
        int posFull;
        int tmpPos;
        ArrayList tmpList;

        if (posVis < 0) {
            return false;
        }
        // The first item of fullList cannot move up.
        posFull = toFullIndex(posVis);
        if (posFull > 0) {
            tmpPos = findPreviousSiblingVisible(posVis);
            if (tmpPos < 0) {
                return false; // we're the first of our kind
            }
            posFull = toFullIndex(tmpPos);
            if (posFull <= fullList.size()) {
                if (check) {
                    return true;
                }
                tmpList = new ArrayList();
                tmpList = getVisibleSubtree(posVis);
                // The previous sibling lies before the removed range, so its fullList index stays
                // valid for the reinsertion.
                deleteActivity(posVis, false);
                for (int i = 0; i < tmpList.size(); i++) {
                    // Only the moved head item gets a new modification time; its descendants keep
                    // theirs.
                    if (i == 0) {
                        ((ActivityItem) tmpList.get(i)).setLastModified(AppUtil.now());
                    }
                    fullList.add(posFull + i, tmpList.get(i));
                }
                if (taskList.getSyncType().matches(new String("bonsai.*"))) {
                    for (int i = posFull; i < fullList.size(); i++) {
                        ((ActivityItem) fullList.get(i)).setPriorityColor(2);
                    }
                }
                updateVisibleList();
                return true;
            }
        }

        return false;
    }

    /**
     * fullList version of moveUpVisible: the subtree is moved above the previous fullList sibling,
     * hidden ones included; sortSiblings uses it to swap neighbours.
     */
    public boolean moveUp(int posFull, boolean check) {
        int tmpPos;
        ArrayList tmpList;

        if (posFull > 0) {
            tmpPos = findPreviousSibling(posFull);
            if (tmpPos < 0) {
                return false; // we're the first of our kind
            }
            if (tmpPos <= fullList.size()) {
                if (check) {
                    return true;
                }
                tmpList = new ArrayList();
                // The subtree is copied before deletion because deleteFromFullList removes the
                // item and all its descendants.
                tmpList = getSubtree(posFull);
                deleteFromFullList(posFull, false);

                for (int i = 0; i < tmpList.size(); i++) {
                    if (i == 0) {
                        ((ActivityItem) tmpList.get(i)).setLastModified(AppUtil.now());
                    }
                    fullList.add(tmpPos + i, tmpList.get(i));
                }

                if (taskList.getSyncType().matches(new String("bonsai.*"))) {
                    for (int i = tmpPos; i < fullList.size(); i++) {
                        ((ActivityItem) fullList.get(i)).setPriorityColor(2);
                    }
                }

                updateVisibleList();
                return true;
            }
        }

        return false;
    }

    /**
     * Converts the note text of every item in the given list, which need not be fullList, in one
     * of three modes, and returns whether any note changed.
     */
    public boolean convertNotes(ArrayList fullListIn, String convertType) {
        int i;
        boolean changed = false;
        String tmpNoteIn;
        String tmpNoteOut;
        boolean oneListChange;
        // All converted items share one modification time, one second after now.
        Date tmpCrDate = AppUtil.now();
        tmpCrDate.setSeconds(tmpCrDate.getSeconds() + 1); // note is changed 1 second in future

        for (i = 0; i < fullListIn.size(); i++) {
            oneListChange = false;
            ActivityItem activity = (ActivityItem)fullListIn.get(i);
            tmpNoteIn = activity.getActivityNote();
            // Items with a null or empty note are skipped and never count as changed.
            if (tmpNoteIn == null || tmpNoteIn.length() <= 0) {
                continue;
            }
            if (convertType.equals("html_to_txt")) {
                tmpNoteOut = ConverterHtmlToText.convert(tmpNoteIn);
                activity.setActivityNote(tmpNoteOut);
                activity.setLastModified(tmpCrDate);
                if (taskList.getSyncType().matches(new String("bonsai.*"))) {
                    activity.setPriorityColor(4);
                }
                oneListChange = true;
            } else if (convertType.equals("txt_to_html")) {
                // Finding "<br/" in any note stops the whole loop, so that item and all remaining
                // items keep their notes.
                if (tmpNoteIn.contains("<br/")) {
                    break; // it seems conversion has already taken place
                }
                tmpNoteOut = AppUtil.escapeHtml(tmpNoteIn, false, true, true, true);
                activity.setActivityNote(tmpNoteOut);
                activity.setLastModified(tmpCrDate);
                if (taskList.getSyncType().matches(new String("bonsai.*"))) {
                    activity.setPriorityColor(4);
                }
                oneListChange = true;
            } else if (convertType.equals("import_sync")) {
                // Import mode rewrites every note but marks only those whose text really changed.
                tmpNoteOut = AppUtil.escapeHtml(tmpNoteIn, false, false, true, true);
                activity.setActivityNote(tmpNoteOut);
                if (!tmpNoteIn.equals(activity.getActivityNote())) {
                    activity.setLastModified(tmpCrDate);
                    if (taskList.getSyncType().matches(new String("bonsai.*"))) {
                        activity.setPriorityColor(4);
                    }
                    oneListChange = true;
                }
            }
            if (oneListChange == true) {
                changed = true;
                oneListChange = false;
            }
        }

        Log.i("outliner.ActivityHolder", "updateActivityNotesInListForRichTextChange() "
                        + convertType + " " + changed);

        return changed;
    }

    /*
     * Add one activity
     */
    public int addActivity(int sibbeningPos, ActivityItem activity, String beforeAfter) {
        // Inserts an existing item at a position derived from a visible index; below -1 means
        // append, -1 means top, and otherwise it goes before or after the visible item. Returns
        // the fullList index where it landed.
        int resultPos = sibbeningPos;

        // Add at end of list or at end of zoomActivity subtree
        if (sibbeningPos < -1) {
            // When zoomed, appending targets the end of the zoomed subtree and the new item
            // becomes a direct child of the zoom item.
            if (getZoomActivity() != null) {
                // after last visible item of zoomActivity
                if (getVisibleList().size() == 0) {
                    // With nothing visible in the zoom, the item goes right after the zoom item
                    // itself.
                    resultPos = findIndexOfId(getZoomActivity().getRowId()) + 1;
                } else {
                    // Otherwise it goes after the last visible item, then past that item's hidden
                    // descendants that are deeper than the zoom item's child level.
                    resultPos = toFullIndex(getVisibleList().size() - 1) + 1;
                    // behind the hidden children of a collapsed last item, which stay its own
                    while (resultPos < fullList.size() && ((ActivityItem) fullList.get(resultPos)).getIntentionPos() > getZoomActivity().getIntentionPos() + 1) {
                        resultPos++;
                    }
                }
                activity.setIntentionPos(getZoomActivity().getIntentionPos() + 1);

                if (resultPos < getFullList().size()) {
                    fullList.add(resultPos, activity);
                } else {
                    // at end of list
                    fullList.add(activity);
                    resultPos = fullList.size() - 1;
                }
            } else {
                // at end of list
                fullList.add(activity);
                resultPos = fullList.size() - 1;
            }
        } else if (sibbeningPos == -1) { // add at beginning of list or zoom activity
            // add at top of zoomActivity
            if (getZoomActivity() != null) {
                // When zoomed, inserting on top places the item right after the zoom item as its
                // first child.
                resultPos = findIndexOfId(getZoomActivity().getRowId()) + 1;
                activity.setIntentionPos(getZoomActivity().getIntentionPos() + 1);
                fullList.add(resultPos, activity);
            } else {
                // else add at beginning of list
                fullList.add(0, activity);
                resultPos = 0;
            }
        } else if (sibbeningPos >= 0 && beforeAfter.equals("before")) {
            // Inserting before takes the fullList slot of the visible item, which moves that item
            // and everything after it down by one.
            resultPos = toFullIndex(sibbeningPos);
            fullList.add(resultPos, activity);
        } else {
            // add after
            resultPos = toFullIndex(sibbeningPos);
            // insert even if there're no sibbeningPos, e.g. if collapsed
            do {
                // Steps past the reference item and every following item deeper than the new item,
                // so the new item lands after the reference's whole subtree, hidden children
                // included. With depths [A1, B2, C2, D1], adding a depth-1 item after A puts it at
                // index 3.
                resultPos++;
            } while (resultPos < fullList.size()
                    && ((ActivityItem) fullList.get(resultPos)).getIntentionPos() > activity.getIntentionPos());
            fullList.add(resultPos, activity);
        }

        // for Bonsai mark new and moved items
        if (taskList.getSyncType().matches(new String("bonsai.*"))) {
            ((ActivityItem) fullList.get(resultPos)).setPriorityColor(7);
            // For bonsai types the new item and every item after it get priority color marks.
            for (int i = resultPos; i < fullList.size(); i++) {
                ((ActivityItem) fullList.get(i)).setPriorityColor(3);
            }
        }

        // for Treeline give new activity a color
        if (taskList.getSyncType().matches(new String("treeline.*")) == true
                && ((ActivityItem) fullList.get(resultPos)).getColor() == null) {
            // A treeline item without a color gets a random UUID with its dashes removed, 32 hex
            // characters; findIndexOf later uses this color to match items.
            String genColor = UUID.randomUUID().toString();
            genColor = genColor.replaceAll("-", "");
            ((ActivityItem) fullList.get(resultPos)).setColor(genColor);
        }
        updateVisibleList();

        return resultPos;
    }

    /*
     *  Create one activity and add it to position in visibleList.
     *  This method already adds to fullList and returns fullList index.
     *  posVis is the position inside visibleList where new activity
     *  will be added.
     *  If posVis = -2, then add at end, of list.
     *  If posVis = -1, then add on top.
     */
    public int createActivity(int posVis, String beforeAfter) {
        // Builds an empty item and places it through addActivity; the return value is a fullList
        // index.
        int posFull;
        ActivityItem newActivity;

        newActivity = new ActivityItem(new String(""));

        // The creation time of day is set to midnight through the created-date getter.
        newActivity.getCreatedDate().setHours(0);
        newActivity.getCreatedDate().setMinutes(0);
        newActivity.getCreatedDate().setSeconds(0);

        // Add at end of list or at top of zoomActivity
        if (posVis < -1) {
            // New items at the end or on top start at depth 1; under zoom, addActivity changes
            // this to the zoom item's child depth.
            newActivity.setOutlineId(listId);
            newActivity.setIntentionPos(1);
            return addActivity(posVis, newActivity, beforeAfter);
        }
        if (posVis == -1) { // add at beginning of list or zoom activity
            newActivity.setOutlineId(listId);
            newActivity.setIntentionPos(1);
            return addActivity(posVis, newActivity, beforeAfter);
        }
        // add before or after

        posFull = toFullIndex(posVis);
        // Before or after an existing item, the new item copies that item's outline id and depth,
        // so it becomes its sibling.
        ActivityItem tmpActivity = (ActivityItem) fullList.get(posFull);
        newActivity.setOutlineId(tmpActivity.getOutlineId());
        newActivity.setIntentionPos(tmpActivity.getIntentionPos());

        return addActivity(posVis, newActivity, beforeAfter);
    }

    /*
     * Make clones of activities.
     */
    public int pasteActivities(int posVis, ArrayList al, boolean pasteAsChild, boolean isSubtree) {
        // Inserts clones of the given items after the anchor's subtree and returns the index of
        // the first one; on an empty outline or position -1 the given list itself becomes fullList
        // without cloning.
        int posFull = 0;
        int indentPosAct = 1;
        int indentPosPrev = 0;

        // ListView is empty
        if (posVis == -1 || getFullList().size() == 0) {
            fullList = al;
        } else {
            // With nothing visible, the anchor is the zoom item when appending under zoom,
            // otherwise the last item of fullList.
            if (getVisibleList().size() == 0) {
                // Position on top of zoomItem
                if (posVis == -2 && getZoomActivity() != null) {
                    posFull = findIndexOfId(getZoomActivity().getRowId());
                } else {
                    // add at the end of list
                    posFull = getFullList().size() - 1;
                }
            } else {
                posFull = toFullIndex(posVis);
            }
            ActivityItem tmpActivity = (ActivityItem) fullList.get(posFull);
            indentPosAct = tmpActivity.getIntentionPos();
            // The depth offset maps the first pasted item onto the anchor's depth when pasting as
            // a subtree; for example an anchor at depth 2 and pasted depths [3,4,3] give [2,3,2].
            // Otherwise the offset is zero and depths are kept.
            indentPosPrev = ((ActivityItem) al.get(0)).getIntentionPos();
            indentPosAct = isSubtree ? indentPosAct : indentPosPrev;
            // set posFull to end of subtree
            do {
                // The insertion point moves past the anchor's subtree, so pasted items follow all
                // of the anchor's descendants.
                posFull++;
            } while (posFull < fullList.size()
                    && ((ActivityItem) fullList.get(posFull)).getIntentionPos() > tmpActivity.getIntentionPos());
            ActivityItem newActivity;
            for (int i = 0; i < al.size(); i++) {
                try {
                    // A clone failure stops pasting and returns -1; clones inserted so far stay in
                    // fullList and the visible list is not rebuilt.
                    newActivity = ((ActivityItem) al.get(i)).clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    return -1;
                }
                // Pasting as child keeps row and sync ids and refreshes only the first item's
                // time; a normal paste clears ids, color and reminder so the copies count as new
                // rows.
                if (pasteAsChild) {
                    if (i == 0) {
                        newActivity.setLastModified(AppUtil.now());
                    }
                } else {
                    newActivity.setRowId(0);
                    newActivity.setLastModified(AppUtil.now());
                    newActivity.setSyncId(0);
                    if (!pasteAsChild) {
                        newActivity.setColor(null);
                        newActivity.setReminderDate(null);
                    }
                }
                // Every pasted item is moved into this holder's outline.
                newActivity.setOutlineId(listId);
                newActivity.setIntentionPos(newActivity.getIntentionPos() - indentPosPrev
                        + indentPosAct);
                fullList.add(posFull + i, newActivity);
            }
        }

        // for Bonsai mark pasted and following items
        if (taskList.getSyncType().matches(new String("bonsai.*"))) {
            // For bonsai types the pasted range and the items after it get priority color marks,
            // with different values depending on the paste mode.
            for (int i = posFull; i < al.size() + posFull; i++) {
                if (pasteAsChild) {
                    ((ActivityItem) fullList.get(i)).setPriorityColor(2);
                    ((ActivityItem) fullList.get(i)).setPriorityColor(3);
                } else {
                    ((ActivityItem) fullList.get(i)).setPriorityColor(7);
                }
            }
            for (int i = al.size() + posFull; i < fullList.size(); i++) {
                if (pasteAsChild) {
                    ((ActivityItem) fullList.get(i)).setPriorityColor(2);
                }
                ((ActivityItem) fullList.get(i)).setPriorityColor(3);
            }
        }
        updateVisibleList();

        return posFull;
    }

    /**
     * Sets the same collapsed flag on the item and its full subtree, including descendants hidden
     * at the time.
     */
    public void setSubtreeCollapsed(int positionVis, boolean collapsed) {
        ArrayList list;
        list = getVisibleSubtree(positionVis);
        for (int i = 0; i < list.size(); i++) {
            ((ActivityItem) list.get(i)).setCollapsed(collapsed);
        }
        updateVisibleList();
    }

    /**
     * Rebuilds visibleList from fullList; every edit calls it, and toFullIndex depends on the
     * rowPos values it writes.
     */
    public void updateVisibleList() {
        int intentionPos;
        DateFormat dateFormat;
        String today;
        int zoomActiviyPositionFull;

        Log.i("outliner.ActivityHolder", "createVisibleList()");

        // Each item's rowPos becomes its fullList index, and any depth more than one below the
        // item before it is lowered to that item's depth plus one.
        for (int i = 0; i < fullList.size(); i++) {
            ((ActivityItem) fullList.get(i)).setRowPos(i);
            // activity has wrong indent relative to parent
            if (i > 0 && ((ActivityItem) fullList.get(i)).getIntentionPos() > ((ActivityItem) fullList.get(i - 1))
                    .getIntentionPos() + 1) {
                ((ActivityItem) fullList.get(i)).setIntentionPos(((ActivityItem) fullList.get(i - 1))
                        .getIntentionPos() + 1);
                // Repairs cascade because they run in order: depths [1,3,4] become [1,2,3].
                Log.e("outliner.ActivityHolder", "intentionPos repaired "
                        + ((ActivityItem) fullList.get(i)).getActivityName());
            }
        }

        // The list is reused and cleared, so references handed out by getVisibleList see the new
        // content.
        visibleList.clear();

        // Dates are compared as yyyyMMdd strings, so due items are matched by calendar day only.
        dateFormat = new SimpleDateFormat("yyyyMMdd");
        today = dateFormat.format(AppUtil.now());

        // position of zoomActivity in fullList
        if (getZoomActivity() != null) {
            // The zoom item is located by row id first, then by sync identity.
            zoomActiviyPositionFull = findIndexOf(getZoomActivity());
        } else {
            zoomActiviyPositionFull = -1;
        }

        // loop whole fullList and add visible items to visibleList
        for (int i = 0;
             i < fullList.size();
             i++) {
            ActivityItem activity = (ActivityItem) fullList.get(i);

            // skip everything outside the zoomed subtree
            if (getZoomActivity() != null) {
                if (zoomActiviyPositionFull >= 0) {
                    // Everything up to and including the zoom item is skipped, and the loop ends
                    // after the zoom item's subtree, so only its descendants are shown.
                    if (i <= zoomActiviyPositionFull) {
                        continue;
                    } else  if (i > getSubtreeEnd(zoomActiviyPositionFull)) {
                        break;
                    }
                } else {
                    // A zoom item that is no longer in fullList is dropped, and the rest of the
                    // list is shown in full.
                    Log.i("outliner.ActivityHolder", "createVisibleList(), setZoomIntoSubtreeActivity(null)");
                    setZoomActivity(null);
                }
            }

            // check for due date
            if (listMode == 4) {
                // Add activities to visible_list if
                // - either have no date and are not finished
                // - or have date before or equal to today and are not finished
                boolean fits = false;
                // Today mode shows unfinished items that are undated or due today or earlier.
                boolean finished = activity.isFinished();
                Date reminderDateTime = activity.getDueDate();

                if (finished == false
                        && reminderDateTime == null) {
                    visibleList.add(activity);
                    fits = true;
                }
                if (finished == false
                        && reminderDateTime != null
                        && dateFormat.format(reminderDateTime).compareTo(today) <= 0) {
                    visibleList.add(activity);
                    fits = true;
                }
                // skip the subtree of collapsed or not fitting items
                if (activity.isCollapsed()
                        || fits == false) {
                    // An item that is collapsed or does not fit hides its entire subtree; the
                    // index is moved to the last deeper item so the outer loop resumes after it.
                    intentionPos = activity.getIntentionPos();
                    for (int j = i + 1;
                         j <= fullList.size() - 1
                                 && ((ActivityItem) fullList.get(j)).getIntentionPos() > intentionPos;
                         j++) {
                        i = j;
                    }
                }
            } else {
                // either all Activities enter visible_list or
                // only that ones from top level if subtree is collapsed
                visibleList.add(activity);
                // In the other modes every reached item is shown, and only collapsed items hide
                // their descendants.
                if (activity.isCollapsed() == true) {
                    intentionPos = activity.getIntentionPos();

                    // ignore items in collapsed subtree by advancing index
                    for (int j = i + 1;
                         j <= fullList.size() - 1
                                 && ((ActivityItem) fullList.get(j)).getIntentionPos() > intentionPos;
                         j++) {
                        i = j;
                    }
                }
            } //if todayview or notTodayView
        }
    }

    /*
     * Delete activity and its subtree from list. Works also on collapsed list.
     */
    public void deleteActivity(int posVis, boolean setModified) {
        // Deletes the item at a visible position with its subtree; an invalid index is logged and
        // nothing changes.
        int posFull;
        try {
            posFull = toFullIndex(posVis);
            deleteFromFullList(posFull, setModified);
        } catch (IndexOutOfBoundsException e) {
            Log.e("outliner.ActivityHolder", "activityHolder.deleteActivity(): Deleting "
                            + "failed with wrong positionInVisibleList", e);
            return;
        }
    }

    /**
     * Removes the item at a fullList position and every following deeper item; with setModified
     * set, the removed ids are recorded in the outline settings for bonsai and googleTasks sync.
     */
    public void deleteFromFullList(int posFull, boolean setModified) {
        int intentionPos = ((ActivityItem) fullList.get(posFull)).getIntentionPos();

        if (fullList.size() > 0) {
            // The stored row is read again, so what a sync wrote to it since this holder was made
            // is kept when the deleted ids are written below.
            if (setModified) taskList = new TreepadDatabase(context).openDatabase().getOutline(listId);
            // on Bonsai org store forever id of deleted item for sync
            if (setModified && taskList.getSyncType().matches(new String("bonsai.*"))) {
                // Bonsai types record the sync id of each removed item and mark the items from
                // this position onward.
                taskList.addDeletedSyncId(((ActivityItem) fullList.get(posFull)).syncId);
                for (int i = posFull; i < fullList.size(); i++) {
                    ((ActivityItem) fullList.get(i)).setPriorityColor(2);
                }
            }
            // For googleTasks the item's color holds its remote id, and that id is recorded as
            // deleted.
            if (setModified && taskList.getSyncType().matches(new String("googleTasks"))) {
                taskList.addDeletedRemoteId( ((ActivityItem) fullList.get(posFull)).getColor() );
            }

            Log.i("outliner.ActivityHolder", "deleteActivityInFullList() " + posFull);
            fullList.remove(posFull);

            if (posFull < fullList.size()) {
                // After the removal the descendants move up into the same index one by one, so
                // removing at that index clears the subtree until a non-deeper item appears.
                while (posFull < fullList.size()
                        && ((ActivityItem) fullList.get(posFull)).getIntentionPos() > intentionPos) {
                    // on Bonsai org store forever id of deleted item for sync
                    if (setModified && taskList.getSyncType().matches(new String("bonsai.*"))) {
                        taskList.addDeletedSyncId(((ActivityItem) fullList.get(posFull)).syncId);
                    }
                    if (setModified && taskList.getSyncType().matches(new String("googleTasks"))) {
                        taskList.addDeletedRemoteId( ((ActivityItem) fullList.get(posFull)).getColor() );
                    }

                    fullList.remove(posFull);
                }
            }
            // The outline settings are written back only for the two sync types that recorded ids.
            if (setModified && (taskList.getSyncType().matches(new String("bonsai.*"))
                    || taskList.getSyncType().matches(new String("googleTasks")))) {
                TreepadDatabase db;
                db = new TreepadDatabase(context);
                db.openDatabase();
                db.updateOutline(taskList);
            }
            updateVisibleList();
        }
    }

    /*
     * Delete all finished activities.
     */
    public void deleteFinishedActivities() {
        // Walks from the end so that removals never shift indices still to be visited; a finished
        // parent is removed with its whole subtree, unfinished children included.
        for (int i = fullList.size() - 1; i >= 0; i--) {
            if (((ActivityItem) fullList.get(i)).isFinished() == true) {
                deleteFromFullList(i, true);
            }
        }
    }

    /*
     * Move activity and subtree one position down.
     */
    public boolean moveDown(int posVis, boolean check) {
        // Moves the item at a visible position and its subtree below the next visible sibling and
        // that sibling's subtree; check only tests whether this is possible.
        int activityInsertPos, intentionPos;
        ActivityItem tmpActivity;
        int posFull;

        posFull = toFullIndex(posVis);

        intentionPos = ((ActivityItem) fullList.get(posFull)).getIntentionPos();

        if (posFull < fullList.size() - 1) {
            // Without a next visible sibling the item is already last among its visible siblings.
            activityInsertPos = findNextSiblingVisible(posVis);
            if (activityInsertPos < 0) {
                return false;
            }
            activityInsertPos = toFullIndex(activityInsertPos);
            // If the sibling has children, the index advances past its subtree and steps back onto
            // its last descendant.
            if (hasChildren(activityInsertPos)) { // has a lower sibling, moving down is only within siblings, not meta-siblings
                do {
                    activityInsertPos++;
                } while (activityInsertPos < fullList.size()
                        && ((ActivityItem) fullList.get(activityInsertPos)).getIntentionPos() > intentionPos);
                activityInsertPos--;
            }
            // The target becomes the index right after the sibling's subtree; with depths [A1, a2,
            // B1, b2, C1], moving A gives [B1, b2, A1, a2, C1].
            activityInsertPos++;
            if (activityInsertPos <= fullList.size()) {
                if (check) {
                    return true;
                }
                if (taskList.getSyncType().matches(new String("bonsai.*"))) {
                    for (int i = posFull; i < fullList.size(); i++) {
                        ((ActivityItem) fullList.get(i)).setPriorityColor(3);
                    }
                }

                tmpActivity = (ActivityItem) fullList.get(posFull);
                tmpActivity.setLastModified(AppUtil.now());
                // As in outdent, the item is inserted at the target and the original is removed
                // from before it; each descendant that moves up into the old index then follows,
                // keeping its order.
                fullList.add(activityInsertPos, tmpActivity);
                fullList.remove(posFull);

                while (posFull < fullList.size()
                        && ((ActivityItem) fullList.get(posFull)).getIntentionPos() > intentionPos) {
                    tmpActivity = (ActivityItem) fullList.get(posFull);
                    fullList.add(activityInsertPos, tmpActivity);
                    fullList.remove(posFull);
                }

                updateVisibleList();

                return true;
            }
        }

        return false;
    }

    /**
     * Items shallower than the level are expanded and all others are collapsed; level 2 shows
     * top-level items and their children but hides deeper ones.
     */
    public void collapseToLevel(int level) {
        for (int i = 0; i < fullList.size(); i++) {
            if (((ActivityItem) fullList.get(i)).getIntentionPos() < level) {
                ((ActivityItem) fullList.get(i)).setCollapsed(false);
            } else {
                ((ActivityItem) fullList.get(i)).setCollapsed(true);
            }
        }
        updateVisibleList();
    }

    /*
     * If subtree, the whole subtree of posFull gets the finished status of posFull.
     * If finish, every parent with children from posFull upwards becomes finished,
     * unless at least one of its direct children is unfinished.
     */
    public void setFinished(int posFull, boolean subtree, boolean finish) {
        // With subtree set, the item's current finished flag, which the caller must already have
        // set, is copied to all descendants. With finish set, the item and each ancestor that has
        // children is recomputed from its direct children.
        ArrayList tmpList;
        ActivityItem tmpActiv;
        boolean checked;
        checked = ((ActivityItem) getFullList().get(posFull)).isFinished();
        if (subtree) {
            tmpList = getSubtree(posFull);
            for (int i = 0; i < tmpList.size(); i++) {
                tmpActiv = ((ActivityItem) tmpList.get(i));
                // Only items whose flag actually changes get a new modification time.
                if (tmpActiv.isFinished() != checked) {
                    tmpActiv.setLastModified(AppUtil.now());
                    if (taskList.getSyncType().matches(new String("bonsai.*"))) {
                        tmpActiv.setPriorityColor(5);
                    }
                }
                tmpActiv.setFinished(checked);
            }
        }
        if (finish) {
            // The walk starts at the given item itself and climbs through findParent until it
            // passes the top level.
            do {
                tmpActiv = (ActivityItem) fullList.get(posFull);
                // Items without children are skipped, so a leaf's own flag is never changed here.
                if (hasChildren(posFull)) {
                    tmpList = getChildren(posFull);

                    // check finished
                    if (tmpActiv.isFinished() == false) {
                        tmpActiv.setLastModified(AppUtil.now());
                        if (taskList.getSyncType().matches(new String("bonsai.*"))) {
                            tmpActiv.setPriorityColor(5);
                        }
                    }
                    // A parent is first marked finished with a finish date at midnight, then
                    // reopened below if any direct child is unfinished; for a parent with children
                    // X finished and Y unfinished, it ends unfinished.
                    tmpActiv.setFinished(true);
                    tmpActiv.setFinishedDate(AppUtil.now());
                    tmpActiv.getFinishedDate().setHours(0);
                    tmpActiv.getFinishedDate().setMinutes(0);
                    tmpActiv.getFinishedDate().setSeconds(0);

                    // uncheck finished if a child is unfinished
                    for (int i = 0; i < tmpList.size(); i++) {
                        if (((ActivityItem) tmpList.get(i)).isFinished() == false) {
                            if (tmpActiv.isFinished()) {
                                tmpActiv.setLastModified(AppUtil.now());
                                if (taskList.getSyncType().matches(new String("bonsai.*"))) {
                                    tmpActiv.setPriorityColor(5);
                                }
                            }
                            tmpActiv.setFinished(false);
                            tmpActiv.setFinishedDate(null);
                        }
                    }
                }
                // Ancestors are recomputed after their children, so a change at the bottom can
                // carry up to the root.
                posFull = findParent(posFull);
            } while (posFull >= 0);
        }
    }

    /*
     * For Google Tasks all items deeper than level 2 are flattened to level 2.
     * returns true on unsaved update, so caller can save it
     */
    public boolean flattenIntentions(boolean flatten) {
        // Lowers every item deeper than 2 to depth 2 for googleTasks outlines and refreshes their
        // modification time; other sync types and a false argument leave the list unchanged.
        boolean changed = false;
        if (flatten && taskList.getSyncType().equals("googleTasks")) {
            Log.i("outliner.ActivityHolder", "flattenIntentionPos()");
            for (int i = 0; i < getFullList().size(); i++) {
                if (((ActivityItem) getFullList().get(i)).getIntentionPos() > 2) {
                    ((ActivityItem) getFullList().get(i)).setLastModified(AppUtil.now());
                    ((ActivityItem) getFullList().get(i)).setIntentionPos(2);
                    changed = true;
                }
            }
            if (changed) {
                // The rebuild happens only when something changed; the caller is expected to store
                // the changes.
                updateVisibleList();
                Log.i("outliner.ActivityHolder", "flattenIntentionPos(), some levels flattened");
            }
        }
        return changed;
    }

    /**
     * Returns the item behind a visible index; it throws for an out-of-range index.
     */
    public ActivityItem getVisibleActivity(int position) {
        return getVisibleList().get(position);
    }

    /*
     * Return the id of first matching Activity, otherwise -1
     */
    public long findIdByText(String byText) {
        // Case-insensitive substring search over names and notes in fullList order; returns the
        // row id of the first match or -1.
        String tmpActName;
        String tmpActNote;
        for (int i = 0; i < getFullList().size(); i++) {
            tmpActName = ((ActivityItem) getFullList().get(i)).getActivityName();
            tmpActNote = ((ActivityItem) getFullList().get(i)).getActivityNote();
            if ((tmpActName != null
                    && tmpActName.toUpperCase().contains(byText.toUpperCase()))
                    || (tmpActNote != null
                    && tmpActNote.toUpperCase().contains(byText.toUpperCase()))) {
                return ((ActivityItem) getFullList().get(i)).getRowId();
            }
        }
        return -1;
    }

    // visible index of visible list to index of full list
    public int toFullIndex(int index) {
        // Reads the rowPos stored by the last rebuild, so it is correct only until fullList is
        // edited without a rebuild; an out-of-range index throws IndexOutOfBoundsException.
        return getVisibleList().get(index).getRowPos();
    }

    /**
     * Looks up an item by row id and, if that fails, by sync identity: the color for googleTasks
     * and treeline, and the nonzero sync id for bonsai types. Returns -1 for null or no match.
     */
    public int findIndexOf(ActivityItem activity) {
        int posFull;
        if (activity == null) {
            return -1;
        }
        posFull = findIndexOfId(activity.getRowId());
        if (posFull < 0) {
            for (int i = 0; i < fullList.size(); i++) {
                // row id not found, match by remote id of the synced list
                if (taskList.getSyncType().equals("googleTasks")
                        && activity.getColor() != null
                        && activity.getColor().length() > 0
                        && ((ActivityItem) getFullList().get(i)).getColor()
                        .equals(activity.getColor())
                        || taskList.getSyncType().matches("treeline.*")
                        && activity.getColor() != null
                        && activity.getColor().length() > 0
                        && ((ActivityItem) getFullList().get(i)).getColor()
                        .equals(activity.getColor())
                        || taskList.getSyncType().matches("bonsai.*")
                        && activity.getSyncId() != 0
                        && ((ActivityItem) getFullList().get(i)).getSyncId() == activity.getSyncId()) {
                    return i;
                }
            }
        }

        return posFull;
    }

    /**
     * The loop does not stop at a match, so when several items share an id, such as pasted copies
     * reset to 0, the last one is returned.
     */
    public int findIndexOfId(long id) {
        int posFull = -1;
        for (int i = 0; i < fullList.size(); i++) {
            if (((ActivityItem) getFullList().get(i)).getRowId() == id) {
                posFull = i;
            }
        }
        return posFull;
    }

    // fullList index to visible index
    public int toVisibleIndex(int index) {
        // Returns -1 when the fullList position is not currently visible, for example inside a
        // collapsed subtree.
        int visIndex = -1;
        for (int i = 0; i < visibleList.size(); i++) {
            if (getVisibleList().get(i).getRowPos() == index) {
                visIndex = i;
            }
        }
        return visIndex;
    }

    /**
     * Expands every ancestor of the item with the given row id, rebuilds, and returns its visible
     * index; it can still be -1 if zoom or today mode hides the item.
     */
    public int revealActivity(long activityId) {
        int itemPosFull;
        int parentPos;
        itemPosFull = findIndexOfId(activityId);
        if (itemPosFull < 0) {
            return itemPosFull;
        }
        parentPos = findParent(itemPosFull);
        while (parentPos >= 0) {
            ((ActivityItem) getFullList().get(parentPos)).setCollapsed(false);
            parentPos = findParent(parentPos);
        }
        updateVisibleList();

        return toVisibleIndex(itemPosFull);
    }


    // direct children only
    public ArrayList getChildren(int posFull) {
        // Collects the direct children only, stopping at the first item that is not deeper than
        // the parent; position -1 uses depth 0, which returns every top-level item.
        ArrayList array = new ArrayList();
        int parentIntentionPos = 0;

        if (posFull > -1) {
            parentIntentionPos = ((ActivityItem) fullList.get(posFull)).getIntentionPos();
        }
        if (posFull < fullList.size() - 1) {
            for (int i = posFull + 1; i < fullList.size(); i++) {
                // With depths [P1, a2, x3, b2, Q1], the children of P are a and b; x is skipped as
                // a grandchild.
                if (((ActivityItem) fullList.get(i)).getIntentionPos() <= parentIntentionPos) {
                    break;
                } else if (((ActivityItem) fullList.get(i)).getIntentionPos() == parentIntentionPos + 1) {
                    array.add(fullList.get(i));
                }
            }
        }

        return array;
    }

    /**
     * Returns the last fullList index of the item's subtree; a leaf returns its own position, and
     * depths [A1, a2, a3, B1] from 0 give 2.
     */
    public int getSubtreeEnd(int positionFull) {
        int intentionPos = ((ActivityItem) fullList.get(positionFull)).getIntentionPos();
        int i = positionFull;

        do {
            i++;
        } while (i < fullList.size() && ((ActivityItem) fullList.get(i)).getIntentionPos() > intentionPos
                || i < fullList.size() && ((ActivityItem) fullList.get(i)).getIntentionPos() > intentionPos);

        i--;

        return i;
    }

    /**
     * Visible-list version of getSubtreeEnd, counting only descendants currently visible.
     */
    public int getVisibleSubtreeEnd(int positionVis) {
        int intentionPos = ((ActivityItem) visibleList.get(positionVis)).getIntentionPos();
        int i = positionVis;

        do {
            i++;
        } while (i < visibleList.size()
                && ((ActivityItem) visibleList.get(i)).getIntentionPos() > intentionPos || i < visibleList.size()
                && ((ActivityItem) visibleList.get(i)).getIntentionPos() > intentionPos);

        i--;

        return i;
    }

    /*
     * Calculate the progress of a subtree based on checked children.
     * INPUT: Parent item in subtree
     * OUTPUT: Int between 0 and 100
     */
    public int getProgress(int positionFull) {
        // Computes the percentage of finished descendants at all depths below the item, and for a
        // leaf 100 or 0 from its own state; 3 of 4 finished gives 75, and 1 of 3 gives 33 by
        // truncation.
        int done, undone;
        ArrayList list;
        list = getSubtree(positionFull);
        done = 0;
        undone = 0;
        // The subtree list always contains the item itself, so a size of one means it has no
        // descendants.
        if (list.size() == 1) {
            // parent has no children, so percent value results from itself
            done = ((ActivityItem) list.get(0)).isFinished() ? 100 : 0;
            undone = 0;
        } else {
            // The counter named undone counts every descendant, finished or not, and is used as
            // the denominator.
            for (int i = 1; i < list.size(); i++) { // start from 1, so do not count parent
                ActivityItem tmpActiv = ((ActivityItem) list.get(i));
                undone++;
                if (tmpActiv.isFinished()) {
                    done++;
                }
            }
        }
        // The denominator is zero only for a leaf, in which case done already holds 100 or 0.
        if (undone > 0) {
            return (int) (100 * ((double) done / undone));
        }
        else {
            return done;
        }
    }

    /**
     * Returns the live fullList, so edits made through it change the outline but do not rebuild
     * visibleList.
     */
    public ArrayList getFullList() {
        return fullList;
    }
}
