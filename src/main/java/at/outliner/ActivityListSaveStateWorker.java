package at.outliner;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import at.ff.outliner.widget.WidgetCompactProvider;

/**
 * this ActivityListSaveStateWorker saves the state of the pending ActivityList
 * in the background.
 */
public class ActivityListSaveStateWorker extends Worker {
	
	ActivityList activity;
	Context context;
	boolean deleteActivities, finishWhenDone;
	
	/**
	 * Hand-off slot: the ActivityList to save must be stored here before the work is enqueued,
	 * because the constructor reads it.
	 */
	static ActivityList pendingActivity;
	
	/**
	 * ActivityListSaveStateWorker
	 *
	 * @param context a context
	 * @param workerParams the params
	 */
	public ActivityListSaveStateWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		this.context = context;
		this.deleteActivities = workerParams.getInputData().getBoolean("deleteActivities", false);
		this.finishWhenDone = workerParams.getInputData().getBoolean("doFinish", false);
		// Captured at construction, so a later change of pendingActivity does not affect this run.
		this.activity = pendingActivity;
	}
	
	@Override
	public Result doWork() {
		// Do the work here - save the activity
		boolean result;
		Log.i("outliner.ActivityListST", "saveStateWorker enqueued for outline_id = "+activity.outlineId);
		
		// Saves for all outlines run one at a time under the shared class lock.
		synchronized (ActivityList.classLock) {
			Log.i("outliner.ActivityListST", "saveStateWorker started for outline_id = "+activity.outlineId);
			result = activity.saveState(this.deleteActivities);
		}
		if (result) {
			Log.i("outliner.ActivityListST", "saveStateWorker finished successfully for outline_id = "+activity.outlineId);
			if (activity.hideCompleted) {
				Log.i("outliner.ActivityListST", "doWork() update widgets from workManager");
				// Widget updates are posted to the activity's UI thread, not run on the worker
				// thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						WidgetCompactProvider.sendDataChanged(getApplicationContext());
					}
				});
				activity.hideCompleted = false;
			}
			if (finishWhenDone) {
				Log.i("outliner.ActivityListST", "saveStateWorker finished activity for outline_id = "+activity.outlineId);
				activity.finish();
			}
			// Cleared on success and on failure, so the next enqueue must set it again; a value
			// that a later enqueue set stays for its worker.
			if (pendingActivity == activity) pendingActivity = null;
			return Result.success();
		} else {
			Log.e("outliner.ActivityListST", "saveStateWorker failed for outline_id = "+activity.outlineId);
			if (pendingActivity == activity) pendingActivity = null;
			return Result.failure();
		}
	}
	
	
}
