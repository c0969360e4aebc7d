/*
 * Synchronizes locally stored outlines and their activity trees with Google Tasks lists, using the
 * Tasks API client built in the constructor. exportSync first sends deletions queued in the
 * outline's lastSyncInfo2. It then inserts, updates or moves each activity modified since the
 * outline's last sync date. importSync runs exportSync, downloads the whole list and replaces the
 * local activities with a tree rebuilt by addActivityFromTasks. syncTasksList pairs outlines with
 * the account's task lists through the list id kept in syncInfo; an activity's color field holds
 * its linked Google task id. The cachedTasks snapshot, filled lazily by getTaskFromTasks, lets the
 * lookup helpers find server parents and siblings without further requests.
 */
package at.outliner;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import app.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.StringTokenizer;

public class GoogleTasksSync  {

    /**
     * Used for system services, strings and the database, and cast to Activity for runOnUiThread,
     * so paths that show a toast require an Activity context.
     */
    Context context;
    /**
     * Notification objects below are overwritten each time exportSync or importSync builds a
     * notification; they carry no state between calls.
     */
    private NotificationManager notificationManager = null;
    private androidx.core.app.NotificationCompat.Builder notificationBuilder = null;
    private Notification notification = null;
    private PendingIntent pendingIntent = null;
    /**
     * Read once at construction from the default preferences.
     */
    private boolean useGoogleTasksSync = false;

    private SharedPreferences preferences;
    /**
     * Every remote request in this class goes through this client.
     */
    private Tasks tasksService = null;

    private com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential;
    /**
     * Holds the Task objects of one list, sorted by getTasks. It is shared by the lookup helpers
     * and reset only at the start of an export.
     */
    private ArrayList cachedTasks = null;

    GoogleTasksSync(Context context){
        this.context = context;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        useGoogleTasksSync = preferences.getBoolean("useGoogleTasksSync", false);

        // The credential asks only for the Google Tasks scope and retries with exponential
        // backoff. The account name is read once here, so a different account needs a new
        // instance.
        credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
                .usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/tasks"))
                .setBackOff(new com.google.api.client.util.ExponentialBackOff())
                .setSelectedAccountName(AppUtil.getGoogleAccount(context));

        // Android-compatible HTTP transport and the Gson JSON factory that the Tasks client uses
        // for requests and responses.
        com.google.api.client.http.HttpTransport transport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
        com.google.api.client.json.gson.GsonFactory jsonFactory = com.google.api.client.json.gson.GsonFactory.getDefaultInstance();

        tasksService = new Tasks.Builder(transport, jsonFactory, credential)
                .setApplicationName("Outliner")
                .build();
    }

    /**
     * Depth-first build of one branch: finds the task whose id equals thisParent, appends an
     * ActivityItem for it, then recurses into each task whose parent is that id with intentionPos
     * + 1. With the list sorted by getTasks, children are visited in server position order, so a
     * root A with children B then C yields A(1), B(2), C(2) in row order.
     */
    private void addActivityFromTasks(OutlineSettings outline, ArrayList<ActivityItem> activities, ArrayList tasks, String thisParent, int intentionPos) {
        // A null outline shows a toast on the UI thread and adds nothing.
        if (outline == null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "import Google Tasks failed, Outline null.", Toast.LENGTH_LONG).show();
                }
            });
            Log.e("SyncGoogleTasks", "addActivityFromTasks(): import Google Tasks failed, Outline null.");
            return;
        }
        for (int i = 0; i < tasks.size(); i++) {
            // Tasks without an id are skipped; only the task matching thisParent is converted.
            if (((Task)tasks.get(i)).getId() != null && ((Task)tasks.get(i)).getId().equals(thisParent)) {

                ActivityItem activity =new ActivityItem("");

                activity.setOutlineId(outline.getOutlineId());

                // The Google task id is stored in color; exportSync and the collapsed-state
                // matching in importSync rely on this link.
                activity.setColor(((Task)tasks.get(i)).getId());

                activity.setIntentionPos(intentionPos);

                activity.setCollapsed(false);
                activity.setActivityName(((Task)tasks.get(i)).getTitle());
                activity.setActivityNote(((Task)tasks.get(i)).getNotes());
                // Only the completed status sets the finished flag and date; any other status
                // leaves the item's initial values.
                if (((Task)tasks.get(i)).getStatus().equals("completed")) {
                    activity.setFinished(true);
                    activity.setFinishedDate(AppUtil.gtasksToDate(((Task)tasks.get(i)).getCompleted(), null));
                }

                activity.setDueDate(AppUtil.gtasksToDate(((Task)tasks.get(i)).getDue(), null));

                activity.setLastModified( AppUtil.gtasksToDate(((Task)tasks.get(i)).getUpdated(), null));
                // A server update time later than the local clock is clamped to now. Otherwise the
                // activity would keep a lastModified after the lastSyncDt that importSync sets,
                // and the next exportSync would count it as modified.
                if (activity.getLastModified().getTime() > AppUtil.now().getTime()) {
                    Log.i("SyncGoogleTasks", "importSync(), corrected lastModDt: " + activity.getLastModified() + AppUtil.now());
                    activity.setLastModified(AppUtil.now());
                }

                activities.add(activity);

                // add children of current activity here
                for (int i2 = 0; i2 < tasks.size(); i2++) {
                    // Each match rescans the full task list for children, so the work grows with
                    // the square of the list size.
                    if (((Task)tasks.get(i)).getId().equals(((Task)tasks.get(i2)).getParent())) {
                        addActivityFromTasks(outline, activities, tasks, ((Task)tasks.get(i2)).getId(), intentionPos + 1);
                    }
                }
            }
        }
    }


    /**
     * Returns false without a network connection, for a null id or when the delete request throws;
     * true once the request has executed.
     */
    public boolean deleteTaskList(String listId) {
        if (!AppUtil.isNetworkConnected(context)) {
            Log.e("SyncGoogleTasks", "deleteTaskList failed, no network connection");
            return false;
        }

        if (listId == null) {
            Log.e("SyncGoogleTasks", "deleteTaskList failed, taskListId is null");
            return false;
        }

        try {
            Log.i("SyncGoogleTasks", "deleteTaskList: " + listId);
            tasksService.tasklists().delete(listId).execute();
        } catch (Exception e) {
            Log.e("SyncGoogleTasks", "deleteTaskList failed: " + listId, e);
            return false;
        }
        return true;
    }


    /**
     * Runs in order: package and network checks, loading the outline, queued remote deletions,
     * then the upload of modified activities. Any failure makes the result false. lastSyncDt
     * advances only when something changed, everything succeeded and updateLastSyncDt is true.
     */
    public boolean exportSync(long outlineId, boolean updateLastSyncDt, boolean showNotifications) {

        boolean result = true;

        ActivityHolder activityHolder = new ActivityHolder(outlineId, context);

        if (!AppUtil.verifyPackage("at.ff.outliner", context, false)) {
            return false;
        }

        if (!AppUtil.isNetworkConnected(context)) {
                Log.e("SyncGoogleTasks", "exportSync failed, no network connection");
                return false;
            }

        TreepadDatabase treepadDatabase = new TreepadDatabase(context);
        treepadDatabase.openDatabase();
        OutlineSettings outline = treepadDatabase.getOutline(outlineId);
        Log.i("SyncGoogleTasks", "exportSync() ... " + outline.getOutlineId() + outline.getLastSyncDt());

        // syncInfo is the task list id that every request below addresses; without it nothing can
        // be sent.
        if (outline.getSyncInfo() == null) {
            Log.e("SyncGoogleTasks", "exportSync failed, outline.getSyncInfo() == null");
            return false;
        }

        // Activities are loaded in rowPos order; findParent and findPreviousSibling below work on
        // indexes into this list.
        activityHolder.setFullList(treepadDatabase.fetchActivities(outlineId, "rowPos"), 3);

        // Notifications use the outline id cast to int as their id, so each new one replaces the
        // previous one for the same outline.
        notificationManager.cancel((int)outline.getOutlineId());
        AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_SYNC", (int)outline.getOutlineId(),
                context.getString(R.string.googleTasksUpload), context.getString(R.string.googleTasksUpload), true, false, -1);
        if (showNotifications) {
            AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_SYNC", (int)outline.getOutlineId(),
                    context.getString(R.string.googleTasksUpload), context.getString(R.string.googleTasksUpload), true, false, -1);
        }

        boolean dirty = false;

        // delete tasks (if any)
        int errorCount = 0;
        int deletedTasks = 0;
        // lastSyncInfo2 holds comma-separated ids of remote tasks that were deleted locally and
        // are still to be deleted on the server.
        if (outline.getLastSyncInfo2() != null && outline.getLastSyncInfo2().length() > 0) {

            StringTokenizer tokenizer = new StringTokenizer(outline.getLastSyncInfo2(), ",");

            // The queue is cleared before deleting; ids that are not deleted are added back in the
            // catch block and are retried on the next export.
            outline.setLastSyncInfo2(null); // remove all deleted tasks ids

            String deletedTaskId = null;
            while(tokenizer.hasMoreTokens()) {
                try {
                    deletedTaskId = tokenizer.nextToken();
                    tasksService.tasks().delete(outline.getSyncInfo(), deletedTaskId).execute();
                    deletedTasks++;
                    Log.i("SyncGoogleTasks", "deletedTaskId: " + deletedTaskId);

                } catch (Exception e) {
                    result = false;
                    Log.e("SyncGoogleTasks", "delete task failed: ", e);
                    // The failing id and every remaining token are queued again, while errorCount
                    // counts only the remaining ones. For "a,b,c" with b failing: a is deleted
                    // (deletedTasks 1), b and c are queued again, errorCount is 1 and the loop
                    // stops.
                    outline.addDeletedRemoteId(deletedTaskId);
                    while(tokenizer.hasMoreTokens()) {
                        // we need to add the current as well.. so put this after the deletedTaskId
                        outline.addDeletedRemoteId(tokenizer.nextToken());
                        errorCount++;
                    }
                    Log.i("SyncGoogleTasks", "not yet deleted tasks (LastSyncInfo2): " + outline.getLastSyncInfo2());
                    break;
                }
            }
            Log.i("SyncGoogleTasks", "deletedTasks: " + deletedTasks);
            // Set whenever the queue was non-empty, even if every delete failed.
            dirty = true;
        }



        // upload modified activities from the local database to Google Tasks
        if (outline.getLastSyncDt() == null) {
            Log.i("SyncGoogleTasks", "exportSync(): This seems to be a new Outline failed syncing");
            // With Date(0) every activity with a lastModified counts as modified, so the first
            // export uploads the whole outline.
            outline.setLastSyncDt(new Date(0));
        }

        // Resetting the cache makes the first modified activity fetch one fresh snapshot of the
        // list; all later lookups in this loop use that snapshot.
        cachedTasks = null;
        // Index of the last activity moved in this loop; -2 keeps the index test in the move
        // condition false until a move happens.
        int lastMovedIndex = -2;

        int insertedTasks = 0;
        int updatedTasks = 0;
        int movedTasks = 0;
        // setColor writes a new task id into the same object held in the full list, so an activity
        // inserted earlier in this loop can supply parentId or previousId for later activities.
        for (int i = 0; i < activityHolder.getFullList().size(); i++) {

            ActivityItem activity = (ActivityItem) activityHolder.getFullList().get(i);

            // sync only activities that are dirty since last sync
            if ((outline.getLastSyncDt() == null
                    || activity.getLastModified() == null
                    || activity.getLastModified().getTime() > outline.getLastSyncDt().getTime())) {

                if (cachedTasks == null) {
                    try {
                        cachedTasks = getTasks(outline.getSyncInfo());
                        Log.i("SyncGoogleTasks", "exportSync(): tasks retrieved ");
                    } catch (IOException e) {
                        // Counts the activities not yet handled, the current one included: with 10
                        // activities and a failure at index 3, errorCount is 7.
                        errorCount = activityHolder.getFullList().size() - i;
                        Log.e("SyncGoogleTasks", "getTasks() failed: ", e);
                        result = false;
                        break;
                    } catch (java.lang.IllegalArgumentException e) {
                        errorCount = activityHolder.getFullList().size() - i;
                        Log.e("SyncGoogleTasks", "getTasks() failed1: ", e);
                        result = false;
                        break;
                    } catch (Exception e) {
                        errorCount = activityHolder.getFullList().size() - i;
                        Log.e("SyncGoogleTasks", "getTasks() failed2: ", e);
                        result = false;
                        break;
                    }
                }

                String parentId = null;
                // A negative index means no parent. A parent with no color also leaves parentId
                // null, so the task is sent at top level.
                int foundParentIndex = activityHolder.findParent(i);
                if (foundParentIndex >= 0) {
                    parentId = ((ActivityItem) activityHolder.getFullList().get(foundParentIndex)).getColor();
                }

                String previousId = null;
                // With previousId null, no previous parameter is sent; the Tasks API then places
                // the task first among its siblings.
                int foundPreviousIndex = activityHolder.findPreviousSibling(i);
                if (foundPreviousIndex >= 0) {
                    previousId = ((ActivityItem) activityHolder.getFullList().get(foundPreviousIndex)).getColor();
                }

                Task task = null;
                com.google.api.client.googleapis.json.GoogleJsonResponseException apiErrorException = null;

                // An empty or missing color means the activity has never been uploaded.
                if (activity.getColor()==null || activity.getColor().length() == 0) {  // new task => not yet linked with Google
                    task = new Task();

                } else {
                    // linked with Google LOAD Task from Google

                    try {
                        String color = activity.getColor();
                        // Looks the task up in the snapshot first; the direct get below covers
                        // tasks missing from it.
                        task = getTaskFromTasks(outline.getSyncInfo(), color);
                        if ( task == null ) {
                            Log.e("SyncGoogleTasks", "task from getTaskFromTasks() is null");
                            task = tasksService.tasks().get(outline.getSyncInfo(), activity.getColor()).execute();  // try to retrieve the task
                            if (task == null) {
                                Log.e("SyncGoogleTasks", "task from tasks().get() is null " + activity.getActivityName() + " " + activity.getColor());
                                continue;
                            }
                        }
                    } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
                        // GoogleJsonResponseException is a subclass of IOException, so it must be
                        // caught first. An error response skips only this activity; its
                        // lastModified is unchanged, so it stays pending for the next export.
                        apiErrorException = e;
                    } catch (IOException e) {
                        // Any other I/O error ends the loop for all remaining activities.
                        errorCount = activityHolder.getFullList().size() - i;
                        result = false;
                        Log.e("SyncGoogleTasks", "getTaskFromTasks() failed: ", e);
                        break;
                    }

                    if (apiErrorException != null) {
                        Log.e("SyncGoogleTasks", "getTaskFromTasks() failed1: " +  activity.getActivityName() + " " + activity.getColor(), apiErrorException);
                        continue;
                    }
                }
                // Title, notes, status, completion and due date are overwritten with the local
                // values.
                task.setTitle(activity.getActivityName());
                task.setNotes(activity.getActivityNote());
                if (activity.isFinished()) {
                    task.setStatus("completed");
                    task.setCompleted(AppUtil.dateToGtasks(activity.getFinishedDate(), false));
                } else {
                    task.setStatus("needsAction");
                    task.setCompleted(null);
                }
                task.setDue(AppUtil.dateToGtasks(activity.getDueDate(), false));

                // persist updated or new created task
                if (activity.getColor()==null || activity.getColor().length() == 0) {  // new task

                    try {
                        // Parent and previous sibling are passed as insert parameters, so a new
                        // task is created directly at its outline position.
                        Tasks.TasksOperations.Insert insert = tasksService.tasks().insert(outline.getSyncInfo(), task);
                        if (parentId != null) {
                          insert.setParent(parentId);
                        }

                        if (previousId != null) {
                            insert.setPrevious(previousId);
                        }
                        // The server returns the created task; its id links the activity from now
                        // on.
                        task = insert.execute();
                        activity.setColor(task.getId());
                        // Setting lastModified to lastSyncDt makes it no later than the sync date,
                        // so the activity is not uploaded again unless edited.
                        activity.setLastModified(outline.getLastSyncDt());
                        treepadDatabase.updateActivity(activity);
                        insertedTasks++;
                        dirty = true;
                        Log.i("SyncGoogleTasks", "insertedActivity: " + activity.getActivityName() + " / " + activity.getLastModified() + " / " + task.getId());

                        if (showNotifications) {
                            AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_SYNC", (int)outline.getOutlineId(),
                                    context.getString(R.string.googleTasksUpload), activity.getActivityName(), true, false, -1);
                        }
                    } catch (Exception e) {
                        errorCount = activityHolder.getFullList().size() - i;
                        Log.e("SyncGoogleTasks", "insert task failed1: ", e);
                        result = false;
                        break;
                    }
                } else { // existing Task

                    try {
                        // The update sends the task fields; the task's position in the tree is
                        // handled by the move request below.
                        task = tasksService.tasks().update(outline.getSyncInfo(), activity.getColor(), task).execute();
                        updatedTasks++;
                        Log.i("SyncGoogleTasks", "updatedActivity: " + activity.getActivityName() + " / " + activity.getLastModified() + " / " +task.getId());

                        if (showNotifications) {
                            // The progress notification opens an empty Intent and replaces earlier
                            // ones under the outline id.
                            notificationBuilder = new androidx.core.app.NotificationCompat.Builder(context,
                                    "NOTIFICATION_CHANNEL_ID_SYNC");

                            // Creates an Intent for the Activity
                            pendingIntent = PendingIntent.getActivity(context, 0,
                                new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                            notification = notificationBuilder.setContentIntent(pendingIntent)
                                    .setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
                                    .setTicker(context.getString(R.string.googleTasksUpload)).setAutoCancel(true)
                                    .setContentTitle(context.getString(R.string.googleTasksUpload))
                                    .setContentText(activity.getActivityName())
                                    .build();

                            // Builds the notification and issues it.
                            notificationManager.notify((int)outline.getOutlineId(), notification);
                        }

                        try {
                            Tasks.TasksOperations.Move move = tasksService.tasks().move(outline.getSyncInfo(), activity.getColor());
                            if (parentId != null) {
                                move.setParent(parentId);
                            }
                            if (previousId != null) {
                                move.setPrevious(previousId);
                            }
                            // Both ids come from the pre-loop snapshot, not from the server's
                            // current state.
                            String cachedPreviousId = getPreviousSiblingTaskId(outline.getSyncInfo(), task.getId());
                            String cachedParentId = getParentTaskId(outline.getSyncInfo(), task.getId());
                            // Moves only when the cached server position differs from the wanted
                            // parent or previous sibling. It also moves when the previous
                            // sibling's index is at or before the last moved activity. The cache
                            // holds the order fetched before this loop and does not reflect moves
                            // or inserts made in it. lastMovedIndex starts at -2, so that second
                            // test is false until the first move.
                            if ((previousId!=null && !previousId.equals(cachedPreviousId) || previousId == null && cachedPreviousId != null
                                || parentId!=null && !parentId.equals(cachedParentId) || parentId == null && cachedParentId != null)
                                || (activityHolder.findPreviousSibling(i) >= 0 && lastMovedIndex >= activityHolder.findPreviousSibling(i))
                                ) {
                                // Example of the index test: after a move at i = 2, lastMovedIndex
                                // is 2, so an activity at i = 4 whose previous sibling is at index
                                // 2 is moved even when the snapshot already shows the wanted
                                // position.
                                task = move.execute();
                                Log.i("SyncGoogleTasks", "movedActivity "
                                    + activity.getActivityName()
                                    + " parentTaskId: "
                                    + parentId
                                    + " previousSiblingTaskId: "
                                    + previousId);
                                movedTasks++;
                                lastMovedIndex = i;
                            }
                            // The timestamp is reset only after the move step succeeds or is not
                            // needed, so a failed move leaves the activity pending.
                            activity.setLastModified(outline.getLastSyncDt());
                            treepadDatabase.updateActivity(activity);
                        } catch (IOException e) {
                            errorCount = activityHolder.getFullList().size() - i;
                            Log.e("SyncGoogleTasks", "move task failed1: ", e);
                            Log.e("SyncGoogleTasks", "failed movedActivity1 "
                                + activity.getActivityName()
                                + " parentTaskId: "
                                + parentId
                                + " previousSiblingTaskId: "
                                + previousId);
                            // The update itself has already been applied on the server; only its
                            // position is still out of date.
                            dirty = true;
                            result = false;
                            break;
                        }
                    } catch (IOException e) {
                        // task is non-null here because the update is only reached after a task
                        // was loaded.
                        errorCount = activityHolder.getFullList().size() - i;
                        Log.e("SyncGoogleTasks", "update task failed1: ", e);
                        Log.i("SyncGoogleTasks", "failed updatedActivity1: " + activity.getActivityName() + " / " +task.getId());
                        result = false;
                        break;
                    }
                }
                // Reached only by activities that were inserted or updated; the continue paths
                // skip it.
                dirty = true;
            }
        }

        Log.i("SyncGoogleTasks", "insertedTasks: " + insertedTasks);
        Log.i("SyncGoogleTasks", "updatedTasks : " + updatedTasks);
        Log.i("SyncGoogleTasks", "movedTasks : " + movedTasks);
        Log.i("SyncGoogleTasks", "updatesLeft  : " + errorCount);

        // importSync passes false here and sets lastSyncDt itself after downloading.
        if (dirty && result && updateLastSyncDt) {
            outline.setLastSyncDt(AppUtil.now());
        }

        // The outline is always saved, which keeps the rebuilt deletion queue and any Date(0) sync
        // date even when the upload failed.
        treepadDatabase.updateOutline(outline);

        if (result && showNotifications) {
            AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_SYNC", (int)outline.getOutlineId(),
                    context.getString(R.string.googleTasksUploadSuccessful), context.getString(R.string.googleTasksUploadSuccessful), true, true, -1);
        }

        // The failure notification reports deleted/inserted/updated/remaining counts on the error
        // channel, with the outline id as its last argument.
        if (result == false) {
            String toastMessage = context.getString(R.string.googleTasksUpdatesLeft) + " "
                    + deletedTasks + "/"
                    + insertedTasks + "/"
                    + updatedTasks + "/"
                    + errorCount + " \n"
                    + context.getString(R.string.googleTasksTryAgainLater);

            AppUtil.showNotification(context, "NOTIFICATION_CHANNEL_ID_ERROR", (int)outline.getOutlineId(),
                    context.getString(R.string.googleTasksUploadFailed), toastMessage, true, false, (int)outline.getOutlineId());
        }
        return result;
    }

    /**
     * Answers from the cached snapshot: the task's parent id, or null for a top-level task or an
     * id not in the snapshot.
     */
    public String getParentTaskId(String taskListId, String taskId) throws IOException {
        if (cachedTasks ==  null) {
            // The returned task is discarded; the call only fills cachedTasks, and an IOException
            // from it propagates.
            getTaskFromTasks(taskListId, taskId); // fills the task cache
        }
        if (cachedTasks !=  null) {
            Task task = getTaskFromTasks(taskListId, taskId);
            if (task != null) {
                return task.getParent();
            }
        }
        return null;
    }

    /**
     * Relies on the sort in getTasks, which places siblings next to each other in position order.
     * Returns null when the task is missing or first among its siblings.
     */
    public String getPreviousSiblingTaskId(String taskListId, String taskId) throws IOException {
        if (cachedTasks ==  null) {
            getTaskFromTasks(taskListId, taskId); // fills the task cache
        }
        if (cachedTasks !=  null) {
            for (int i = 0; i < cachedTasks.size(); i++) {
                if (((Task)cachedTasks.get(i)).getId().equals(taskId)) {
                    Task task = (Task) cachedTasks.get(i);
                    // walk backwards to the nearest task with the same parent
                    if (i > 0) {
                        // Because of the sort in getTasks, the nearest earlier task with the same
                        // parent is the previous sibling. A task first among its siblings gets
                        // null.
                        for (int i2 = i - 1; i2 >= 0; i2--) {
                            // Compares parents with null counted as equal, so top-level tasks are
                            // siblings of each other.
                            if (task.getParent() == null ? ((Task) cachedTasks.get(i2)).getParent() == null
                                    : task.getParent().equals(((Task) cachedTasks.get(i2)).getParent())) {
                                return ((Task) cachedTasks.get(i2)).getId(); // found sibling, return
                            }
                        }
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Fills the cache on first use, then scans it linearly for the id. Once the cache is set,
     * taskListId is not consulted, so the snapshot stays tied to one list until cachedTasks is
     * reset. If getTasks throws, the cache stays null and the next call retries.
     */
    public Task getTaskFromTasks(String taskListId, String taskId) throws IOException {
        if (cachedTasks ==  null) {
            cachedTasks = getTasks(taskListId);
            Log.i("SyncGoogleTasks", "getTaskFromTasks(): tasks retrieved ");
        }

        for (int i = 0; i < (cachedTasks.size()); i++) {
            if ( ((Task)cachedTasks.get(i)).getId().equals(taskId)) {
                return (Task)cachedTasks.get(i);
            }
        }
        return null;
    }


    /**
     * Collects every task list of the account by requesting pages of up to 100 until no next-page
     * token is returned.
     */
    public ArrayList<TaskList> getTasksList() throws IOException {
        ArrayList<TaskList> result = new ArrayList<TaskList>();
        Tasks.Tasklists.List listTaskLists = tasksService.tasklists().list();
        listTaskLists.setMaxResults(Long.valueOf(100));
        TaskLists filteredTasksList = listTaskLists.execute();

        // A page without items ends the loop, so an account without lists gives an empty result.
        while (filteredTasksList != null && filteredTasksList.getItems() != null) {
            result.addAll(filteredTasksList.getItems());
            if (filteredTasksList.getNextPageToken() == null) {
                break;
            }
            listTaskLists.setPageToken(filteredTasksList.getNextPageToken());
            filteredTasksList = listTaskLists.execute();
        }

        Log.i("SyncGoogleTasks", "getTasksList(): " + result.size());
        return result;
    }

    /**
     * Downloads every task of the list in pages of up to 100, then sorts them so each parent's
     * children form one consecutive run in position order.
     */
    public ArrayList getTasks(String taskListId) throws IOException {
        ArrayList<Task> result = new ArrayList();

        Tasks.TasksOperations.List listTask = tasksService.tasks().list(taskListId);
        listTask.setMaxResults(Long.valueOf(100));
        // Asks the server to include hidden tasks as well.
        listTask.setShowHidden(true);
        com.google.api.services.tasks.model.Tasks filteredTasks = listTask.execute();

        while (filteredTasks != null && filteredTasks.getItems() != null) {
            result.addAll(filteredTasks.getItems());
            if (filteredTasks.getNextPageToken() == null) {
                break;
            }
            listTask.setPageToken(filteredTasks.getNextPageToken());
            filteredTasks = listTask.execute();
       }

        // order by parent id, then by position
        Collections.sort(result, new Comparator<Task>() {
            // The sort key is the parent id (empty for top level) followed by the position string,
            // so tasks with the same parent share a prefix. Parent X with positions 001 and 002
            // gives keys X001 and X002, sorted in position order; top-level keys have no prefix.
            public int compare(Task first, Task second) {
                String firstKey = first.getParent();
                if (firstKey == null) {
                    firstKey = "";
                }
                String secondKey = second.getParent();
                if (secondKey == null) {
                    secondKey = "";
                }
                firstKey = firstKey + first.getPosition();
                secondKey = secondKey + second.getPosition();
                return firstKey.compareTo(secondKey);
            }
        });


        Log.i("SyncGoogleTasks", "getTasks(): " + taskListId + " size: " + result.size());
        return result;
    }

    /**
     * Uploads local changes first, then replaces the outline's activities with the downloaded
     * list. Returns false on a failed check, a failed export or a failed download.
     */
    public boolean importSync(long outlineId) throws com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException {

        ArrayList<ActivityItem> newActivities = new ArrayList<ActivityItem>();

        if (!AppUtil.verifyPackage("at.ff.outliner", context, false)) {
            return false;
        }

        if (!AppUtil.isNetworkConnected(context)) {
            Log.e("SyncGoogleTasks", "importSync failed, no network connection");
            return false;
        }

        // there could be new local changes that need to be uploaded first
        if (!exportSync(outlineId, false, true)) {
            Log.e("SyncGoogleTasks", "importSync(): exportSync failed");
            return false;
        }

        Log.i("SyncGoogleTasks", "importSync ... ");

        TreepadDatabase treepadDatabase = new TreepadDatabase(context);
        treepadDatabase.openDatabase();
        // The outline is reloaded because exportSync has saved its own copy with updated sync
        // fields.
        OutlineSettings outline = treepadDatabase.getOutline(outlineId);

        // download all tasks of the task list
        ArrayList tasks = null;
        try {
            tasks = getTasks(outline.getSyncInfo());
        } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e) {
            // Rethrown so the caller receives the auth exception; it is a subclass of IOException
            // and must be caught before the general handler below.
            throw e;
        } catch (IOException e) {
            notificationBuilder = new androidx.core.app.NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_SYNC");

            // Creates an Intent for the Activity
            Intent intent = new Intent(context, ActivityList.class );
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("outline_id", outline.getOutlineId());

            // The request code is the outline id, so each outline keeps its own pending intent,
            // which opens ActivityList for that outline.
            pendingIntent = PendingIntent.getActivity(context,
                    (int)outline.getOutlineId(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notification = notificationBuilder.setContentIntent(pendingIntent).
                    setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
                    .setTicker(context.getString(R.string.googleTasksDownloadFailed))
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.googleTasksDownloadFailed))
                    .setContentText(context.getString(R.string.googleTasksDownloadFailed))
                    .build();

            // Builds the notification and issues it.
            notificationManager.notify((int) outline.getOutlineId(), notification);
            Log.e("SyncGoogleTasks", "getTasks failed: ", e);
            return false;
        }

        // The current activities are kept only to carry their collapsed state over to the new
        // ones.
        ArrayList<ActivityItem> oldActivities = treepadDatabase.fetchActivities(outlineId, "rowPos");

        for (int i = 0; i < tasks.size(); i++) {
            Task task = (Task) tasks.get(i);
            // Only top-level tasks that are not flagged deleted start a branch here; their
            // children are added by the recursion.
            if (task.getDeleted() == null || task.getDeleted() == false ) {
                if (task.getParent() == null) {
                    addActivityFromTasks(outline, newActivities, tasks, task.getId(), 1);
                }
            }
        }

        // carry over the collapsed state of the existing activities
        for (int i = 0; i < newActivities.size(); i++) {
            for (int j = 0; j < oldActivities.size(); j++) {
                // Activities are matched by Google task id; newly downloaded items take the
                // collapsed state of the local item with the same id.
                if (newActivities.get(i).getColor().equals(oldActivities.get(j).getColor())) {
                    newActivities.get(i).setCollapsed(oldActivities.get(j).isCollapsed());
                }
            }
        }


        // Every local activity of the outline is replaced by the downloaded tree.
        treepadDatabase.replaceAllActivities(outlineId, newActivities);

        // Items built by addActivityFromTasks have lastModified no later than their build time, so
        // none of them count as modified on the next export.
        outline.setLastSyncDt(AppUtil.now());
        treepadDatabase.updateOutline(outline);


        return true;
    }


    /**
     * Matches outlines marked for Google Tasks with the account's task lists in two passes.
     * Returns true only when outlines were added or deleted, not for renames. API errors propagate
     * as IOException.
     */
    public boolean syncTasksList() throws IOException {

        boolean outlinesUpdated = false;

        if (!AppUtil.isNetworkConnected(context)) {
            Log.e("SyncGoogleTasks", "syncTasksList failed, no network connection");
            return false;
        }

        TreepadDatabase treepadDatabase = new TreepadDatabase(context);
        treepadDatabase.openDatabase();

        // fetch outlines where sync'd with google tasks
        ArrayList outlines = treepadDatabase.fetchOutlines(null, "syncFl = 'googleTasks'", "alphabetic");

        ArrayList taskLists = getTasksList();

        // add Outline for any Tasks List unknown
        for (int i = 0; i < taskLists.size(); i++) {
            boolean found = false;
            for (int j = 0; j < outlines.size(); j++) {
                // An outline and a list are paired when the outline's syncInfo equals the list id.
                if ( ((OutlineSettings)outlines.get(j)).getSyncInfo() != null && ((TaskList)taskLists.get(i)).getId().equals(((OutlineSettings)outlines.get(j)).getSyncInfo())) {
                    found=true;
                    if (!((OutlineSettings)outlines.get(j)).getOutlineName().contentEquals(((TaskList)taskLists.get(i)).getTitle())) { // but name changed - take always the later change
                        // If the outline was last modified more than 10000 ms ago, the server
                        // title is taken; otherwise the local name is pushed. Renamed 4 s ago:
                        // 4000 ≤ 10000, so the local name is sent; renamed 60 s ago: 60000 >
                        // 10000, so the list title is taken.
                        if ((AppUtil.now().getTime() - ((OutlineSettings) outlines.get(j)).getLastModDt().getTime()) > 10000) {
                            // change to outliner
                            String taskListTitle = ((TaskList)taskLists.get(i)).getTitle();
                            ((OutlineSettings) outlines.get(j)).setOutlineName(taskListTitle);
                            ((OutlineSettings) outlines.get(j)).setLastModDt(AppUtil.now());
                            treepadDatabase.updateOutline((OutlineSettings) outlines.get(j));
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, context.getString(R.string.googleTasksOutlineNameUpdatedFrom) + " " + taskListTitle, Toast.LENGTH_LONG).show();
                                    Toast.makeText(context, context.getString(R.string.googleTasksOutlineNameUpdatedFrom) + " " + taskListTitle, Toast.LENGTH_LONG).show();
                                }
                            });
                            Log.i("SyncGoogleTasks", "OutlineName updated from GoogleTasks: " + taskListTitle);
                        } else { // change to google tasks
                            String outlineName = ((OutlineSettings) outlines.get(j)).getOutlineName();
                            ((TaskList)taskLists.get(i)).setTitle(outlineName);

                            // Sends the changed title with an update request for the list.
                            tasksService.tasklists().update(((TaskList)taskLists.get(i)).getId(), ((TaskList)taskLists.get(i))).execute();
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, context.getString(R.string.googleTasksOutlineNameUpdatedTo) + " " + outlineName, Toast.LENGTH_LONG).show();
                                    Toast.makeText(context, context.getString(R.string.googleTasksOutlineNameUpdatedTo) + " " + outlineName, Toast.LENGTH_LONG).show();
                                }
                            });
                            Log.i("SyncGoogleTasks", "OutlineName updated to GoogleTasks: " + outlineName);
                        }
                    }
                    // Stops at the first matching outline for this list.
                    break;
                }
            }
            if (!found) {
                // A list with no matching outline gets a new linked outline; its tasks are not
                // downloaded here.
                OutlineSettings outline = new OutlineSettings();
                outline.setSyncFl("googleTasks");
                outline.setSyncInfo(((TaskList)taskLists.get(i)).getId());
                outline.setOutlineName(((TaskList)taskLists.get(i)).getTitle());
                outline.setAutoFinishBranch(true);
                treepadDatabase.insertOutline(outline);

                Log.i("SyncGoogleTasks", "Outline added from GoogleTasks " + outline.getOutlineName());
                outlinesUpdated = true;
            }
        }

        // create Tasks lists for unlinked outlines, delete outlines whose Tasks list was deleted
        for (int j = 0; j < outlines.size(); j++) {
            if (((OutlineSettings)outlines.get(j)).getSyncInfo() == null || ((OutlineSettings)outlines.get(j)).getSyncInfo().length() == 0) {
                TaskList outlineToAdd = new TaskList();
                outlineToAdd.setTitle(((OutlineSettings)outlines.get(j)).getOutlineName());
                // The created list's id is stored in syncInfo, which links the outline for later
                // exports.
                TaskList createdTaskList = tasksService.tasklists().insert(outlineToAdd).execute();
                ((OutlineSettings)outlines.get(j)).setSyncInfo(createdTaskList.getId());
                treepadDatabase.updateOutline(((OutlineSettings)outlines.get(j)));
                Log.i("SyncGoogleTasks", "New Outline created in GoogleTasks " + ((OutlineSettings)outlines.get(j)).getOutlineName());
            } else {
                boolean found = false;
                for (int i = 0; i < taskLists.size(); i++) {
                    if (((OutlineSettings)outlines.get(j)).getSyncInfo() != null && ((TaskList) taskLists.get(i)).getId().equals(((OutlineSettings) outlines.get(j)).getSyncInfo())) {
                        found = true;
                        break;
                    }
                }
                // getTasksList loads all pages, so a syncInfo that matches no list id means the
                // list is not in this account, and the outline is deleted locally.
                if (!found) {
                    Log.i("SyncGoogleTasks", "Outline not existing in GoogleTasks deleted from Outliner " + ((OutlineSettings)outlines.get(j)).getOutlineName());
                    treepadDatabase.deleteOutline(((OutlineSettings)outlines.get(j)).getOutlineId());
                    outlinesUpdated = true;
                }
            }
        }
        return outlinesUpdated;
    }
}
