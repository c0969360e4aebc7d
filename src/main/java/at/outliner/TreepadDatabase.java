/*
 * Stores outlines and their activity rows in an on-device SQLite database and maps result rows to
 * OutlineSettings and ActivityItem objects. The database handle and its open helper are static, so
 * every instance shares one connection; openDatabase must run before the other methods, and
 * close() clears the handle for all instances. Date columns are read back as epoch milliseconds
 * through strftime expressions and then shifted by the local time-zone offset. Writes that touch
 * several rows (reordering, replacing an outline's activities, deleting, duplicating) run inside
 * transactions, and several entry points retry for up to 20 attempts, one second apart, while the
 * database appears locked.
 */
package at.outliner;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import app.util.AppUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class TreepadDatabase {
    private static final String TAG = "outliner.DbAdapter";

    /**
     * Used to build the open helper, to read the raw tutorial resource and to post toasts; the
     * toast paths cast it to Activity, so it must be an Activity when an upgrade, downgrade or
     * save error occurs.
     */
    private final Context context;
    /**
     * Shared by all instances; it is null until openDatabase runs and again after close(), and any
     * query made then fails with a NullPointerException.
     */
    private static SQLiteDatabase database;
    /**
     * Created lazily by openDatabase and discarded by close(), so the next openDatabase builds a
     * new helper.
     */
    private static DatabaseHelper dbHelper;

    /**
     * Date columns are selected as strftime('%s', col) * 1000 and aliased back to their own names,
     * so cursorToOutline can read them as epoch milliseconds by name. strftime treats the stored
     * text as UTC, which is why the reader later subtracts the local offset.
     */
    private static final String[] outlineColumns = new String[] {
            "_id", "outlineName", "outlineNote",
            "context_id", "quickEdit", "showActivityNote", "showDueDat", "showFinished", "autoFinishBranch",
            "hasLocalContext", "hasCalIntegration", "activityNameTextSize", "activityInfoTextSize",
            "defaultActivityListFl", "lastActivityListFl", "defaultActivityEditFl",
            "autoBackup", "autoBackupRecurrance", "(strftime('%s', lastAutoBackupDt) * 1000) AS lastAutoBackupDt",
            "(strftime('%s', lastManualBackupDt) * 1000) AS lastManualBackupDt",
            "syncFl", "syncId", "syncInfo", "lastSyncInfo1", "lastSyncInfo2",
            "(strftime('%s', lastSyncDt) * 1000) AS lastSyncDt",
            "(strftime('%s', lastModDt) * 1000) AS lastModDt",
            "lastSyncInfo3", "sortNr", "lastVisiblePosition", "colorFl", "colorsLevelForeground",
            "colorsLevelBackground", "colorsPriorityForeground", "colorsPriorityBackground",
            "autocalcNumVal", "autocalcDueDat", "showIcons",
            "showPriority", "showFavorite", "showAddButton", "isInbox", "isRecycleBin", "isTemp", "isRichText", "openFl"
    };

    /**
     * Same projection approach as outlineColumns: each date column becomes epoch milliseconds
     * under its original name. The lastSyncInfo column is the one cursorToActivity maps onto the
     * item's color.
     */
    private static final String[] activityColumns = new String[] {
        "_id", "outline_id",
        "rowPos", "intentionPos", "collapsed", "activityName", "activityNote", "finished",
        "(strftime('%s', dueDat) * 1000) AS dueDat",
        "(strftime('%s', startDat) * 1000) AS startDat",
        "(strftime('%s', finishedDat) * 1000) AS finishedDat",
        "(strftime('%s', createdDat) * 1000) AS createdDat",
        "priority", "context", "activityTypeFl", "syncId", "lastSyncInfo",
        "(strftime('%s', lastSyncDt) * 1000) AS lastSyncDt",
        "(strftime('%s', lastModDt) * 1000) AS lastModDt"
    };

    /**
     * Creates the schema on first open and applies the version-19 column additions. It keeps the
     * context so that failed upgrades can show toasts on the UI thread.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        Context context;
        DatabaseHelper(Context aContext) {
            // The database file is named "outliner" and the schema version is 19; raising this
            // number makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
            super(aContext, "outliner", null, 19);
            context = aContext;
        }
        /**
         * Builds the four tables at their base layout and then reuses the upgrade path for the
         * later columns, so a fresh install ends up with the same schema as an upgraded one.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "Initially create database with version: 19");

            // Each context code may appear only once per outline; inserting a duplicate
            // (outline_id, contextCode) pair fails on the UNIQUE constraint.
            db.execSQL("create table context (" +
                    "_id integer primary key autoincrement, "
                    + "outline_id integer not null, contextCode text, " +
                    "lastModDt TIMESTAMP NOT NULL DEFAULT current_timestamp, " +
                    "UNIQUE (outline_id, contextCode))");

            // This is the base outline layout. The columns from lastSyncInfo3 through openFl that
            // outlineColumns selects are added by onUpgrade, not here.
            db.execSQL("create table outline (" +
                    "_id integer primary key autoincrement, "
                    + "outlineName text, outlineNote text, "
                    + "context_id integer not null default 1, "
                    + "quickEdit boolean not null default 0, "
                    + "showActivityNote boolean not null default 0, "
                    + "showDueDat boolean not null default 0, "
                    + "showFinished boolean not null default 0, "
                    + "autoFinishBranch boolean not null default 0, "
                    + "hasLocalContext boolean not null default 0, "
                    + "hasCalIntegration boolean not null default 0, "
                    + "activityNameTextSize integer not null default 20, "
                    + "activityInfoTextSize integer not null default 12, "
                    + "defaultActivityListFl text not null default 'tree', "
                    + "lastActivityListFl text not null default 'tree', "
                    + "defaultActivityEditFl text not null default 'todo', "
                    + "autoBackup boolean not null default 1, "
                    + "autoBackupRecurrance text, "
                    + "lastAutoBackupDt TIMESTAMP, "
                    + "lastManualBackupDt TIMESTAMP, "
                    + "syncFl text not null default '-', "
                    + "syncId integer, "
                    + "syncInfo text, "
                    + "lastSyncInfo1 text, "
                    + "lastSyncInfo2 text, "
                    + "lastSyncDt TIMESTAMP, "
                    + "lastModDt TIMESTAMP NOT NULL DEFAULT current_timestamp"
                    + ");");

            // The tree shape of an outline is kept per row as rowPos (order) and intentionPos
            // (depth, default 1). createdDat defaults to the current date when an insert omits it.
            db.execSQL("create table activity (" +
                    "_id integer primary key autoincrement, "
                    + "outline_id integer not null, "
                    + "rowPos integer not null, "
                    + "intentionPos integer not null default 1, "
                    + "collapsed boolean not null default 0, "
                    + "activityName text, activityNote text, "
                    + "finished boolean not null default 0, "
                    + "dueDat date, "
                    + "startDat date, "
                    + "finishedDat date, "
                    + "createdDat date not null default current_date, "
                    + "priority integer not null default 2, "
                    + "context text, "
                    + "activityTypeFl text not null default 'todo', "
                    + "calendarId integer, "
                    + "isFloating boolean not null default 0, "
                    + "reminderDt TIMESTAMP, "
                    + "recurrence text, "
                    + "syncId integer, "
                    + "lastSyncInfo text, "
                    + "lastSyncDt TIMESTAMP, "
                    + "lastModDt TIMESTAMP NOT NULL DEFAULT current_timestamp"
                    + ");");
            // Links activities to contexts; each activity may carry a given context at most once.
            db.execSQL("create table activityContext (" +
                    "_id integer primary key autoincrement, "
                    + "outline_id integer not null, "
                    + "activity_id integer not null, "
                    + "context_id integer not null, "
                    + "lastModDt TIMESTAMP NOT NULL DEFAULT current_timestamp, " +
                    "UNIQUE (activity_id, context_id))");

            // Passing 18 as the old version makes the oldVersion < 19 block add every later column
            // to the new outline table; 9999 only has to exceed 18 so the downgrade branch is
            // skipped.
            onUpgrade(db, 18, 9999);

            // default context entry
            ContentValues ctxt_values = new ContentValues();
            // The default context row gets _id 1, the value that outline.context_id defaults to,
            // so new outlines point at this "-" entry.
            ctxt_values.put("_id", "1");
            ctxt_values.put("outline_id", "0");
            ctxt_values.put("contextCode", "-");
            db.insert("context", null, ctxt_values);
        }
        /**
         * Applies each schema step whose version is above oldVersion, in one transaction. Data is
         * only committed when the step list finishes without an SQLException.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.i(TAG, "Upgrading database from version " + oldVersion
                    + " to " + newVersion);
            try {
                // Everything up to endTransaction in the finally block is one unit. If
                // setTransactionSuccessful is never reached, the ALTER statements are rolled back.
                db.beginTransaction();
                // A downgrade changes nothing and never marks the transaction successful; it only
                // logs and shows a toast on the UI thread.
                if (oldVersion > newVersion) {
                    Log.e(TAG, "Downgrading database from version " +
                            oldVersion + " to " + newVersion
                            + ", no downgrade possible");
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "Database downgrade not possible. " +
                                            "Please contact developer via mail: \ndeveloper@mail.example",
                                    Toast.LENGTH_LONG).show();
                            Toast.makeText(context, "Database downgrade not possible. " +
                                            "Please contact developer via mail: \ndeveloper@mail.example",
                                    Toast.LENGTH_LONG).show();
                            Toast.makeText(context, "Database downgrade not possible. " +
                                            "Please contact developer via mail: \ndeveloper@mail.example",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Versions below 18 get only a warning, then fall through to the version-19
                    // step like any other older version.
                    if (oldVersion < 18) {
                        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                                + newVersion + ", which would have destroyed all old data");
                    }
                    // Each added NOT NULL column carries a DEFAULT, because SQLite needs one to
                    // add such a column to a table that may already hold rows; existing outlines
                    // take these defaults (for example, openFl becomes 'open').
                    if (oldVersion < 19) {
                        Log.i(TAG, "Upgrading database from version " + oldVersion);
                        db.execSQL("ALTER TABLE outline ADD COLUMN lastSyncInfo3 TEXT;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN sortNr INTEGER NOT NULL DEFAULT 0;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN lastVisiblePosition INTEGER NOT NULL DEFAULT 0;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN colorFl TEXT NOT NULL DEFAULT '-';");
                        db.execSQL("ALTER TABLE outline ADD COLUMN colorsLevelForeground TEXT;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN colorsLevelBackground TEXT;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN colorsPriorityForeground TEXT;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN colorsPriorityBackground TEXT;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN autocalcNumVal BOOLEAN NOT NULL DEFAULT 0;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN autocalcDueDat BOOLEAN NOT NULL DEFAULT 0;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN showIcons BOOLEAN NOT NULL DEFAULT 0;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN showPriority BOOLEAN NOT NULL DEFAULT 0;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN showFavorite BOOLEAN NOT NULL DEFAULT 0;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN showAddButton BOOLEAN NOT NULL DEFAULT 0;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN isInbox BOOLEAN NOT NULL DEFAULT 0;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN isRecycleBin BOOLEAN NOT NULL DEFAULT 0;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN isTemp BOOLEAN NOT NULL DEFAULT 0;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN isRichText BOOLEAN NOT NULL DEFAULT 0;");
                        db.execSQL("ALTER TABLE outline ADD COLUMN openFl TEXT NOT NULL DEFAULT 'open';");
                    }
                    Log.i(TAG, "database upgrade, commit transaction");
                    // Reached only in the upgrade branch, after every ALTER has succeeded.
                    db.setTransactionSuccessful();
                }
            } catch( SQLException e ) {
                // On failure the transaction ends unmarked, so the partial ALTERs are undone. The
                // old tables and rows stay, but columns that outlineColumns expects may be
                // missing.
                Log.e(TAG, "database upgrade failed due to SQLException, " +
                        "Data is preserved, structure is outdated");
                e.printStackTrace();
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "Database upgrade failed. " +
                                        "Please contact developer via mail: \ndeveloper@mail.example",
                                Toast.LENGTH_LONG).show();
                        Toast.makeText(context, "Database upgrade failed. " +
                                        "Please contact developer via mail: \ndeveloper@mail.example",
                                Toast.LENGTH_LONG).show();
                        Toast.makeText(context, "Database upgrade failed. " +
                                        "Please contact developer via mail: \ndeveloper@mail.example",
                                Toast.LENGTH_LONG).show();
                        Toast.makeText(context, "Database upgrade failed. " +
                                        "Please contact developer via mail: \ndeveloper@mail.example",
                                Toast.LENGTH_LONG).show();
                        Toast.makeText(context, "Database upgrade failed. " +
                                        "Please contact developer via mail: \ndeveloper@mail.example",
                                Toast.LENGTH_LONG).show();
                        Toast.makeText(context, "Database upgrade failed. " +
                                        "Please contact developer via mail: \ndeveloper@mail.example",
                                Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                Log.i(TAG, "database upgrade, end transaction");
                // Runs on every path, including the downgrade and error paths; it commits only if
                // setTransactionSuccessful was called.
                db.endTransaction();
            }

        }

    }

    /**
     * Does not open anything; call openDatabase before any query, or the shared handle may still
     * be null.
     */
    public TreepadDatabase(Context aContext) {
        context = aContext;
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
     */
    public long insertOutline(OutlineSettings outline) {
        ContentValues values = OutlineSettings.toContentValues(outline);
        return database.insert("outline", null, values);
    }

    /**
     * Rejects unsaved outlines (id 0 or negative) without touching the database. Returns true only
     * if a row with that id was changed.
     */
    public boolean updateOutline(OutlineSettings outline) {
        if( outline.getOutlineId() <= 0) return false;

        ContentValues values = OutlineSettings.toContentValues(outline);

        // retry while the database is locked
        int waitForLockedDb = 0;
        // The counter goes 0..19, one update attempt per value with a one-second pause after each
        // SQLException. When it reaches 20, the method throws instead of trying again, so the
        // caller waits about 20 seconds at most.
        while( waitForLockedDb <= 20 ) {
            if (waitForLockedDb == 20) {
                Log.e(TAG, "outlineUpdate(), give up, waited too long for locked database");
                throw new SQLException("waited too long for possibly locked database");
            }
            try {
                Log.i(TAG, "outlineUpdate(), update (id/lastSyncDt/syncInfo): "
                        + outline.getOutlineId() + " " + outline.getLastSyncDt() + " " + outline.getSyncInfo());
                // A successful update returns at once, which ends the retry loop.
                return database.update("outline", values, "_id=" + outline.getOutlineId(), null) > 0;
            } catch (SQLException se) {
                Log.i(TAG, "outlineUpdate(), wait for locked database ...");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                waitForLockedDb += 1;
            }
        }
        return false;
    }

    /**
     * Writes every outline's sortNr in one transaction, so the new order is saved whole or not at
     * all. An empty list commits nothing and returns true.
     */
    public boolean updateOutlineSortNr(ArrayList<OutlineSettings> outlineList) {
        int i;
        try {
            database.beginTransaction();
            for ( i = 0; i < outlineList.size(); i++ ) {
                ContentValues values = new ContentValues();
                values.put("sortNr", outlineList.get(i).getSortNr());
                database.update("outline", values, "_id = " + outlineList.get(i).getOutlineId(), null);
            }
            database.setTransactionSuccessful();
        } catch( SQLException e ) {
            Log.e(TAG, "outlineUpdateSortNr(): SQLException, " +
                    "saving Outline.sortNr failed", e);
            // The finally block still runs endTransaction; with the transaction unmarked, any
            // sortNr already written in this call is rolled back.
            return false;
        } finally {
            database.endTransaction();
        }
        return true;

    }

    /**
     * returns count of Activities depending on given filterString which describes criteria
     * @return  number of matching activities, 0 if none was found or on error
     */
    public int countActivities(long outlineId, String filter) {

        // The outline id and filter are appended straight into the SQL text. A filter other than
        // the two handled below counts every activity in the outline, and a null filter throws on
        // equals.
        String sql = "select count(*) from activity where outline_id="+outlineId;
        // "due" counts unfinished activities that have no due date or whose due date is today or
        // earlier; date() compares the day only and ignores the time part.
        if( filter.equals("due") ) {
            final String since = AppUtil.isoDateFormat.format(AppUtil.now());
            sql += " AND finished = 0"
                    + " AND (dueDat is null"
                        + " OR date(dueDat) <= date('" + since + "'))";
        }
        // Counts only rows nested deeper than level 2; flattenActivityIntentionPos clears exactly
        // this set.
        if( filter.equals("intentionPos2Plus") ) {
            sql += " AND intentionPos > 2";
        }

        long count;
        try{
            // Any failure, including a closed or null database, is logged and reported as 0, so
            // callers cannot tell an error from an empty result.
            count = DatabaseUtils.longForQuery(database, sql, null);
        }catch( Exception e ) {
            Log.e(TAG, "activityCount(): error", e);
            return 0;
        }
        // The long count is narrowed to int.
        return (int) count;
    }

    /**
     * Distinct query on the primary key, so the cursor holds at most one row. The cursor is
     * returned already on that row, and the caller must close it.
     */
    public Cursor fetchActivityCursor(long rowId) {
        Cursor mCursor =
                database.query(true, "activity", activityColumns,
                        "_id=" + rowId, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Loads every activity of one outline as objects in the given order. An outline without rows
     * yields an empty list, and an SQLException yields null.
     */
    public ArrayList<ActivityItem> fetchActivities(long outlineId, String orderBy) {

        ActivityItem act;
        ArrayList<ActivityItem> fullList = new ArrayList<ActivityItem>();
        Cursor cursor = null;
        try {
            cursor = queryActivities("outline_id = " + outlineId, orderBy);
            // moveToFirst is false for an empty result, which skips the do-while so that it never
            // reads a missing row.
            if (cursor.moveToFirst()) {
                do {
                    act = cursorToActivity(cursor);
                    fullList.add(act);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return fullList;
        } catch (SQLException e) {
            Log.e(TAG, "activityFetchAllArrayList(), error with cursor, return fullList = null. Outliner will crash now!!!");
            e.printStackTrace();
            // Callers get null here, not an empty list, and must check for it.
            return null;
        }
    }

    /**
     * Returns null when no activity has this id, because cursorToActivity rejects an empty cursor.
     */
    public ActivityItem getActivity(long rowId) {
        Cursor cursor = fetchActivityCursor(rowId);
        ActivityItem activity = cursorToActivity( cursor );
        cursor.close();
        return activity;
    }

    /**
     * Reads the row the cursor is currently on; it does not move the cursor. A null or empty
     * cursor gives null.
     */
    public ActivityItem cursorToActivity(Cursor cursor) {
        if (cursor == null || cursor.getCount() <= 0) return null;

        ActivityItem activity = new ActivityItem("");
        activity.setRowId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        activity.setOutlineId(cursor.getLong(cursor.getColumnIndexOrThrow("outline_id")));

        activity.setRowPos(cursor.getInt(cursor.getColumnIndexOrThrow("rowPos")));
        activity.setIntentionPos(cursor.getInt(cursor.getColumnIndexOrThrow("intentionPos")));
        activity.setCollapsed(cursor.getInt(cursor.getColumnIndexOrThrow("collapsed")) != 0);
        activity.setActivityName(cursor.getString(cursor.getColumnIndexOrThrow("activityName")));
        activity.setActivityNote(cursor.getString(cursor.getColumnIndexOrThrow("activityNote")));
        activity.setFinished(cursor.getInt(cursor.getColumnIndexOrThrow("finished")) != 0);

        // stored times are shifted back by the local time zone offset
        long offset;
        // The offset is taken at each value's own instant, so daylight-saving changes are honoured
        // per date. Example: a stored 12:00 comes back as 12:00 UTC in milliseconds; in a zone at
        // +2 h the offset is 7,200,000, and subtracting it gives the instant that shows as 12:00
        // local time.
        offset = TimeZone.getDefault().getOffset(cursor.getLong(cursor.getColumnIndexOrThrow("dueDat")));
        activity.setDueDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("dueDat")) - offset));

        offset = TimeZone.getDefault().getOffset(cursor.getLong(cursor.getColumnIndexOrThrow("startDat")));
        activity.setStartDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("startDat")) - offset));

        offset = TimeZone.getDefault().getOffset(cursor.getLong(cursor.getColumnIndexOrThrow("finishedDat")));
        activity.setFinishedDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("finishedDat")) - offset));

        offset = TimeZone.getDefault().getOffset(cursor.getLong(cursor.getColumnIndexOrThrow("createdDat")));
        activity.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("createdDat")) - offset));

        activity.setPriority(cursor.getInt(cursor.getColumnIndexOrThrow("priority")));
        activity.setContext(cursor.getString(cursor.getColumnIndexOrThrow("context")));
        activity.setActivityType(cursor.getString(cursor.getColumnIndexOrThrow("activityTypeFl")));

        activity.setSyncId(cursor.getLong(cursor.getColumnIndexOrThrow("syncId")));
        // The lastSyncInfo column is stored as the item's color; duplicateOutline clears it
        // through setColor(null) together with the other sync fields.
        activity.setColor(cursor.getString(cursor.getColumnIndexOrThrow("lastSyncInfo")));
        offset = TimeZone.getDefault().getOffset(cursor.getLong(cursor.getColumnIndexOrThrow("lastSyncDt")));
        activity.setLastSyncDt(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("lastSyncDt")) - offset));
        offset = TimeZone.getDefault().getOffset(cursor.getLong(cursor.getColumnIndexOrThrow("lastModDt")));
        activity.setLastModified(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("lastModDt")) - offset)
        );

        return activity;

    }

    /**
     * queryFilter and orderBy are passed to SQL unchanged. If the first query throws for any
     * reason, the shared database is reopened and the query runs once more; a second failure
     * reaches the caller.
     */
    public Cursor queryActivities(String queryFilter, String orderBy) {
        try {
            return database.query("activity", activityColumns,
                    queryFilter, null, null, null, orderBy);
        } catch( Exception e ) {
            e.printStackTrace();
            Log.i(TAG, "activityFetchQuery(), IllegalStateException, DB not open, we try to open it ...");
            // openDatabase does nothing when the handle is already open, so the retry only helps
            // when the database was null or closed.
            openDatabase();
            return database.query("activity", activityColumns,
                    queryFilter, null, null, null, orderBy);

        }
    }

    /**
     * Same conversion as fetchActivities but with a caller-supplied WHERE clause: an empty list
     * when nothing matches, null on SQLException.
     */
    public ArrayList<ActivityItem> fetchActivitiesList(String queryFilter, String orderBy) {

        ArrayList<ActivityItem> fullList = new ArrayList<ActivityItem>();
        Cursor cursor;
        try {
            cursor = queryActivities(queryFilter, orderBy);
            if (cursor.moveToFirst()) {
                do {
                    ActivityItem act = cursorToActivity(cursor);
                    fullList.add(act);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return fullList;
        } catch (SQLException e) {
            Log.e(TAG, "activityFetchQueryArrayList(), error with cursor, return fullList = null. Outliner will crash now!!!");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Set the intention position of all activities deeper than 2 to 2 in the given outline
     *
     * @param outlineId    Database id of the outline to update
     * @return true if activities were updated, false otherwise
     */
    public boolean flattenActivityIntentionPos( long outlineId ) {
        // Rejects missing outlines before touching the database.
        if( outlineId <= 0 ) return false;

        Log.i(TAG, "activityFlattenIntentionPos()");
        ContentValues values = new ContentValues();
        values.put("intentionPos", 2);
        // Also stamps lastModDt with the current time in AppUtil.dateTimeFormat, so flattened rows
        // count as modified. The method returns false when no row was deeper than level 2.
        values.put("lastModDt", AppUtil.dateTimeFormat.format(AppUtil.now()));
        return database.update("activity", values, "outline_id = "
                + outlineId + " AND intentionPos > 2", null) > 0;
    }

    /**
     * Collects the unfinished activities that a reminder should mention, ordered by outline and
     * then by row position.
     */
    public ArrayList<ActivityItem> fetchActivitiesToNotify(
            long outlineId, String due) {

        ArrayList<ActivityItem> fullList = new ArrayList<ActivityItem>();

        String queryString = "finished = 0";
        // "-" disables notifications: the empty list is returned without any query.
        if (due.equals("-")) {
            return fullList;
        }
        // A negative outlineId searches every outline; 0 or above restricts the search to that id.
        if (outlineId >= 0) {
            queryString = queryString + " AND outline_id = " + outlineId;
        }
        if (due.equals("notify_due_today")) {
            final String since = AppUtil.isoDateFormat.format(AppUtil.now());
            // Rows without a due date drop out here and in the "past" branch, because date(NULL)
            // compared to anything is not true in SQL. Any other due value keeps every unfinished
            // activity.
            queryString += " AND date(dueDat) = date('" + since + "')";
        }
        if (due.equals("notify_due_past")) {
            final String since = AppUtil.isoDateFormat.format(AppUtil.now());
            queryString += " AND date(dueDat) <= date('" + since + "')";
        }
        fullList = fetchActivitiesList(queryString, "outline_id, rowPos");
        return fullList;
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails; replaceAllActivities treats a
     * negative value as failure.
     */
    public long insertActivity(ActivityItem act) {
        ContentValues values = ActivityItem.toContentValues(act);
        return database.insert("activity", null, values);
    }

    /**
     * Delete all activities from the given outline and re-create with given activity list
     *
     * @param outlineId    Database id of the outline whose activities to replace
     * @param activityList List of Activity objects to put into the outline
     * @return true if the activities were replaced, false on error
     */
    public boolean replaceAllActivities(long outlineId, ArrayList<ActivityItem> activityList) {
        int i;
        int waitForLockedDb;

        if( outlineId <= 0 ) return false;

        waitForLockedDb = 0;
        // Uses the same bounded 20-attempt loop as updateOutline, but only to start the
        // transaction. A closed database is reopened without a pause, while other errors wait one
        // second; both use up an attempt.
        while( waitForLockedDb <= 20 ) {
            if (waitForLockedDb == 20) {
                Log.e(TAG, "give up, waited too long for locked database");
                throw new SQLException("waited too long for possibly locked database");
            }
            try {
                database.beginTransaction();
                Log.i(TAG, "activityReplaceAll, Transaction started");
                // Leaves the loop once a transaction is active; everything after this point runs
                // inside it.
                break;
            } catch (java.lang.IllegalStateException stse) {
                Log.i(TAG, "IllegalStateException: database not open");
                openDatabase();
                waitForLockedDb += 1;
            } catch (Exception e) {
                Log.i(TAG, "activityReplaceAll, wait for locked database ...");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                waitForLockedDb += 1;
            }
        }

        try {
            // The delete and all inserts share the transaction, so a failure leaves the outline's
            // old activities in place.
            int rowsDeleted = database.delete("activity", "outline_id=" + outlineId, null);
            Log.i(TAG, "replaceAll() rows / rows deleted " + activityList.size() + " / " + rowsDeleted);

            for (i = 0; i < activityList.size(); i++) {
                // One failed insert returns false; the finally block then ends the unmarked
                // transaction, and the delete above is rolled back as well.
                if (insertActivity(activityList.get(i)) < 0) {
                    Log.e(TAG, "activity not inserted, saving Outline failed " + activityList.get(i).getRowId() + " " + activityList.get(i).getActivityName());
                    return false;
                }
            }

            database.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "SQLException, saving Outline failed");
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "SQLException, saving Outline failed.", Toast.LENGTH_LONG).show();
                }
            });

            return false;
        } finally {
            // Commits only if setTransactionSuccessful was reached, that is, after the last insert
            // succeeded.
            database.endTransaction();
        }
    }

    /**
     * Clears the sync id and lastSyncInfo of every activity in the outline. Returns false if the
     * outline has no activities or the id is not positive.
     */
    public boolean resetActivitySync( long outlineId ) {
        if( outlineId <= 0 ) return false;

        ContentValues values = new ContentValues();
        values.put("syncId", 0);
        values.putNull("lastSyncInfo");
        return database.update("activity", values, "outline_id = " + outlineId, null) > 0;
    }

    /**
     * Unsaved activities (row id 0 or negative) are rejected. True means the row with that id was
     * changed.
     */
    public boolean updateActivity(ActivityItem act) {
        if( act.getRowId() <= 0) return false;

        ContentValues values = ActivityItem.toContentValues(act);
        return database.update("activity", values, "_id=" + act.getRowId(), null) > 0;
    }

    /**
     * Closes and nulls the shared handle and helper, so every instance must call openDatabase
     * again before its next query.
     */
    public void close() {
        Log.i(TAG, "close database");
        database.close();
        dbHelper.close();
        database = null;
        dbHelper = null;
    }

    /**
     * Rebuilds outline 1 from the bundled tutorial resource, but only if outline 1 is missing or
     * is already named "Tutorial". Any other outline holding id 1 is left untouched.
     */
    public void importTutorial() {
        OutlineSettings outl = getOutline(1);

        //check if the outline or entry with id == 1 is Tutorial
        if(outl != null && (outl.getOutlineName()).compareTo("Tutorial")!=0){
            // nothing is deleted if this is not the Tutorial
            Log.i(TAG, "importTutorial(), this is not the Tutorial, so do not delete!");
            return; // and do not recreate it
        }

        // Removes the old tutorial's link rows, activities and outline row before re-inserting it
        // under the same id.
        deleteOutline(1);
        Log.i(TAG, "importTutorial(), new Tutorial");
        XmlImporter importer = new XmlImporter(context);
        InputStream ins = context.getResources().openRawResource(R.raw.tutorial);
        ContentValues dbValues = new ContentValues();
        // The id is set explicitly so the tutorial always occupies _id 1, which the check at the
        // start of this method relies on.
        dbValues.put("_id", "1");
        dbValues.put("outlineName", "Tutorial");
        dbValues.put("showActivityNote", "1");
        database.insert("outline", null, dbValues);
        ArrayList<ActivityItem> activityList = null;
        try {
            // Items are parsed for outline id 1. After a parse exception the list stays null, and
            // that is what reaches replaceAllActivities.
            activityList = importer.parseOtlXml(1, ins, false, null, false);
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        replaceAllActivities(1, activityList);
    }

    /**
     * Idempotent: if the shared database is already open, it returns at once. Returns this so that
     * construction and opening can be chained.
     */
    public synchronized TreepadDatabase openDatabase() {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
        // Reopens after close() or after the platform has closed the handle. getWritableDatabase
        // may run onCreate or onUpgrade at this point.
        if( database == null || !database.isOpen() ) {
            int waitForLockedDb = 0;
            // Retries SQLException up to 20 times at one-second intervals, then throws; the method
            // is synchronized on this instance while it waits.
            while( waitForLockedDb <= 20 ) {
                if (waitForLockedDb == 20) {
                    Log.e(TAG, "give up, waited too long for locked database");
                    throw new SQLException("waited too long for possibly locked database");
                }
                try {
                    database = dbHelper.getWritableDatabase();
                    Log.i(TAG, "got writable database");
                    break;
                } catch (SQLException se) {
                    Log.i(TAG, "getWritableDatabase(), wait for locked database ...");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    waitForLockedDb += 1;
                }
            }
        }
        return this;
    }

    /**
     * Removes an outline together with its activities and activity-context links in one
     * transaction. Returns true even when no row matched the id, and false only on SQLException,
     * after rolling back.
     */
    public boolean deleteOutline(long id) {
        database.beginTransaction();

        try {
            // Child rows go first, then the outline row; all three deletes commit together or not
            // at all.
            database.delete("activityContext", "outline_id=" + id, null);
            database.delete("activity", "outline_id=" + id, null);
            database.delete("outline", "_id=" + id, null);
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * Make a copy of the given outline and its activities, with sync information reset
     */
    public long duplicateOutline(long outlineId) {
        // Copies the outline's settings, marking the copy with a " (1)" suffix. For example,
        // "Shopping" becomes "Shopping (1)".
        OutlineSettings outl = getOutline(outlineId);
        outl.setOutlineName(outl.getOutlineName() + " (1)");
        // Clears the id and the inbox, recycle-bin and temp flags so the copy is an ordinary new
        // outline; all sync fields are reset so it is not linked to the source's sync state.
        outl.setOutlineId(0);
        outl.setInbox(false);
        outl.setRecycleBin(false);
        outl.setTemp(false);
        outl.setSyncId(0);
        outl.setSyncInfo(null);
        outl.setLastSyncInfo1(null);
        outl.setLastSyncInfo2(null);
        outl.setLastSyncInfo3(null);
        outl.setLastSyncDt(null);
        long duplicatedOutlineId = insertOutline(outl);
        // If the outline insert fails (-1), no activities are copied and -1 is returned.
        if( duplicatedOutlineId > 0 ) {
            // Activities are read in rowPos order and retargeted to the new outline with a zero
            // row id and no sync data, so the tree order carries over.
            ArrayList<ActivityItem> al = fetchActivities(outlineId, "rowPos");
            for( int i = 0; i < al.size(); i++ ) {
                al.get(i).setOutlineId(duplicatedOutlineId);
                al.get(i).setRowId(0);
                al.get(i).setSyncId(0);
                al.get(i).setColor(null);
                al.get(i).setLastSyncDt(null);
            }
            // On failure the half-built copy is deleted so that no empty duplicate is left behind,
            // and -1 signals the error.
            if( !replaceAllActivities(duplicatedOutlineId, al) ) {
                Log.e(TAG, "outlineDuplicate(): something went wrong, we delete the duplicated Outline");
                deleteOutline(duplicatedOutlineId);
                return -1;
            }
        }
        return duplicatedOutlineId;
    }

    /**
     * At most one row, already positioned on it; the caller must close the cursor.
     */
    public Cursor fetchOutlineCursor(long rowId) {
        Cursor mCursor =
                database.query(true, "outline", outlineColumns,
                        "_id=" + rowId, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * "manual" sorts by sortNr with the name as a tie-breaker; every other value, "alphabetic"
     * included, sorts by name only. The returned cursor is already moved to its first row.
     */
    public Cursor queryOutlines(String queryFilter, String sortBy) {
        if( !sortBy.equals("alphabetic") && sortBy.equals("manual") ) {
            sortBy = "sortNr, outlineName";
        } else {
            sortBy = "outlineName";
        }
        Cursor cursor =
                database.query(true, "outline", outlineColumns,
                        queryFilter, null, null, null, sortBy, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Outlines whose openFl is 'hide' are left out; every other openFl value is listed.
     */
    public Cursor queryVisibleOutlines(String orderBy) {
        return queryOutlines( "openFl != 'hide'", orderBy);
    }

    /**
     * Fills the caller's list in place when one is given, so code that holds that list sees the
     * new contents; otherwise it creates a new one. Returns null on SQLException.
     */
    public ArrayList<OutlineSettings> fetchOutlines(ArrayList<OutlineSettings> outlist, String queryFilter, String sortBy) {

        ArrayList<OutlineSettings> fullList;
        if (outlist != null) {
            fullList = outlist;
        } else {
            fullList = new ArrayList<OutlineSettings>();
        }
        // Old entries are dropped first, so the result holds only this query's outlines.
        fullList.clear();
        Cursor cursor;
        try {
            cursor = queryOutlines(queryFilter, sortBy);
            if (cursor.moveToFirst()) {
                do {
                    OutlineSettings outl = cursorToOutline(cursor);
                    fullList.add(outl);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return fullList;
        } catch (SQLException e) {
            Log.e(TAG, "outlineFetchArrayList(), error with cursor, return fullList = null. Outliner will crash now!!!");
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Lists the visible outlines, optionally filtered by tags found in each outline's name and
     * note. Like fetchOutlines, it reuses the given list and returns null on SQLException.
     */
    public ArrayList<OutlineSettings> fetchVisibleOutlines(ArrayList<OutlineSettings> outlist, String sortBy, String tag) {

        ArrayList<OutlineSettings> fullList;
        if (outlist != null) {
            fullList = outlist;
        } else {
            fullList = new ArrayList<OutlineSettings>();
        }
        fullList.clear();
        Cursor cursor;
        try {
            cursor = queryVisibleOutlines(sortBy);
            if (cursor.moveToFirst()) {
                do {
                    OutlineSettings outl = cursorToOutline(cursor);
                    // An empty tag string keeps every visible outline, with no tag extraction at
                    // all.
                    if (tag.length() > 0) {
                        ArrayList<String> matchTags = AppUtil.extractTags(
                                outl.getOutlineName() + " " + outl.getOutlineNote());

                        // Any other non-"-" value is a space-separated set, and an outline is kept
                        // if any one of its tags matches.
                        if (!tag.equals("-")) {
                            for (int ti = 0; ti < matchTags.size(); ti++) {
                                // Each tag is matched with a trailing space as a substring of the
                                // filter. For example, the filter "work home" matches "work" but
                                // not "home", because nothing follows "home"; and "homework " also
                                // contains "work ".
                                if (tag.contains(matchTags.get(ti) + " ")) {
                                    fullList.add(outl);
                                    break;
                                }
                            }
                        } else if (matchTags.size() == 0) {
                            // "-" keeps only outlines with no tags at all.
                            fullList.add(outl);
                        }
                    } else {
                        fullList.add(outl);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return fullList;
        } catch (SQLException e) {
            Log.e(TAG, "outlineFetchArrayListVisible(), error with cursor, return fullList = null. Outliner will crash now!!!");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when no outline has this id, since cursorToOutline rejects an empty cursor.
     */
    public OutlineSettings getOutline(long rowId) {
        Cursor cursor = fetchOutlineCursor(rowId);
        OutlineSettings outline = cursorToOutline(cursor);
        cursor.close();
        return outline;
    }

    /**
     * Reads the cursor's current row into an OutlineSettings; a null or empty cursor gives null.
     */
    public OutlineSettings cursorToOutline(Cursor cursor) {
        // Unlike cursorToActivity, one offset taken at the current time is applied to both outline
        // dates, so a date from the other side of a daylight-saving change is off by that hour.
        long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        if (cursor == null || cursor.getCount() <= 0) return null;

        OutlineSettings outline = new OutlineSettings();
        outline.setOutlineId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        outline.setOutlineName(cursor.getString(cursor.getColumnIndexOrThrow("outlineName")));
        outline.setOutlineNote(cursor.getString(cursor.getColumnIndexOrThrow("outlineNote")));
        outline.setQuickEdit(cursor.getInt(cursor.getColumnIndexOrThrow("quickEdit")) != 0);
        outline.setShowActivityNote(cursor.getInt(cursor.getColumnIndexOrThrow("showActivityNote")) != 0);
        outline.setShowDueDat(cursor.getInt(cursor.getColumnIndexOrThrow("showDueDat")) != 0);
        outline.setShowFinished(cursor.getInt(cursor.getColumnIndexOrThrow("showFinished")) != 0);
        outline.setAutoFinishBranch(cursor.getInt(cursor.getColumnIndexOrThrow("autoFinishBranch")) != 0);
        outline.setDefaultActivityListFl(cursor.getString(cursor.getColumnIndexOrThrow("defaultActivityListFl")));
        outline.setLastActivityListFl(cursor.getString(cursor.getColumnIndexOrThrow("lastActivityListFl")));
        outline.setActivityNameTextSize(cursor.getInt(cursor.getColumnIndexOrThrow("activityNameTextSize")));
        outline.setActivityInfoTextSize(cursor.getInt(cursor.getColumnIndexOrThrow("activityInfoTextSize")));
        outline.setSyncFl(cursor.getString(cursor.getColumnIndexOrThrow("syncFl")));
        outline.setSyncId(cursor.getLong(cursor.getColumnIndexOrThrow("syncId")));
        outline.setSyncInfo(cursor.getString(cursor.getColumnIndexOrThrow("syncInfo")));
        outline.setLastSyncInfo1(cursor.getString(cursor.getColumnIndexOrThrow("lastSyncInfo1")));
        outline.setLastSyncInfo2(cursor.getString(cursor.getColumnIndexOrThrow("lastSyncInfo2")));
        outline.setLastSyncDt(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("lastSyncDt")) - offset));
        outline.setLastModDt(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("lastModDt")) - offset));
        outline.setLastSyncInfo3(cursor.getString(cursor.getColumnIndexOrThrow("lastSyncInfo3")));

        outline.setSortNr(cursor.getInt(cursor.getColumnIndexOrThrow("sortNr")));
        outline.setLastVisiblePosition(cursor.getInt(cursor.getColumnIndexOrThrow("lastVisiblePosition")));
        outline.setColorFl(cursor.getString(cursor.getColumnIndexOrThrow("colorFl")));
        outline.setColorsLevelForeground(cursor.getString(cursor.getColumnIndexOrThrow("colorsLevelForeground")));
        outline.setColorsLevelBackground(cursor.getString(cursor.getColumnIndexOrThrow("colorsLevelBackground")));
        outline.setColorsPriorityForeground(cursor.getString(cursor.getColumnIndexOrThrow("colorsPriorityForeground")));
        outline.setColorsPriorityBackground(cursor.getString(cursor.getColumnIndexOrThrow("colorsPriorityBackground")));
        outline.setAutocalcNumVal(cursor.getInt(cursor.getColumnIndexOrThrow("autocalcNumVal")) != 0);
        outline.setAutocalcDueDat(cursor.getInt(cursor.getColumnIndexOrThrow("autocalcDueDat")) != 0);
        outline.setShowIcons(cursor.getInt(cursor.getColumnIndexOrThrow("showIcons")) != 0);
        outline.setShowPriority(cursor.getInt(cursor.getColumnIndexOrThrow("showPriority")) != 0);
        outline.setShowFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("showFavorite")) != 0);
        outline.setShowAddButton(cursor.getInt(cursor.getColumnIndexOrThrow("showAddButton")) != 0);
        outline.setInbox(cursor.getInt(cursor.getColumnIndexOrThrow("isInbox")) != 0);
        outline.setRecycleBin(cursor.getInt(cursor.getColumnIndexOrThrow("isRecycleBin")) != 0);
        outline.setTemp(cursor.getInt(cursor.getColumnIndexOrThrow("isTemp")) != 0);
        outline.setRichText(cursor.getInt(cursor.getColumnIndexOrThrow("isRichText")) != 0);
        outline.setOpenFl(cursor.getString(cursor.getColumnIndexOrThrow("openFl")));
        return outline;
    }
}
