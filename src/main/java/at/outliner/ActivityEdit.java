/*
 * Edits one outline item (name, note, finished flag, due date), loading it either as a clone of
 * ActivityList.globalActivity when the "insertEditFl" extra starts with "global" or from
 * TreepadDatabase by the "_id" row id. onCreate opens the database with retries, loads the item,
 * keeps a cloned snapshot in activitySaved, wires the rich-text editor through RTManager and ends
 * with populateFields filling the views. The button, menu, Ctrl-shortcut and navigation handlers
 * set a result code and the confirmed or discard flag before calling saveState. saveState reads
 * the views back through readFields and compares with the snapshot. It then copies the item back
 * to the global object or updates or inserts the database row. A no-op service runs from onCreate
 * until onDestroy.
 */
package at.outliner;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.RTToolbar;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.RTProxyImpl;
import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.toolbar.RTToolbarImageButton;

import app.util.AppUtil;
import app.util.ClickableSpanMovementMethod;

import java.util.Calendar;
import java.util.Date;
import java.util.IllegalFormatConversionException;
import java.util.TimeZone;

/**
 * Activity for editing an activity
 */
public class ActivityEdit extends AppCompatActivity {
	/**
	 * Service that only logs its creation and destruction; onBind returns null, so it cannot be
	 * bound, and it does no work. onCreate starts it and onDestroy stops it, so it lives as long
	 * as this screen.
	 */
	public static class ActivityEditDummyService extends Service{
		@Override
		public void onCreate() {
			super.onCreate();
			Log.i("outliner.ActivityEdit", "ActivityEditDummyService created");
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			Log.i("outliner.ActivityEdit", "ActivityEditDummyService destroyed");
		}
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// START_NOT_STICKY: the system does not recreate this service on its own after the
			// process is killed.
			return START_NOT_STICKY;
		}
	};

	private SharedPreferences preferences;
	private OutlineSettings outline;
	private RTToolbarImageButton superscriptButton;
	private RTToolbarImageButton subscriptButton;
	private Spinner fontSpinner;
	private RTToolbarImageButton numberButton;
	private RTToolbarImageButton linkButton;
	private RTToolbarImageButton imageButton;
	private RTToolbarImageButton imageCaptureButton;

	private TextView nameLabel;
	private EditText nameText;
	private TextView noteLabel;
	private RTEditText noteEditor;
	private TextView noteReadOnly;
	private CheckBox finishedCheckBox;
	private Button dueDateButton;
	private Button dueDateSetButton;
	private Button okButton;
	private Button okSiblingButton;
	private Button okNextButton;
	private Button okChildButton;
	private Button cancelButton;

	/**
	 * Row id from the "_id" extra; null only when the intent has no extras at all, since
	 * Bundle.getLong yields 0 for a missing key. After an insert in saveState it holds the new row
	 * id.
	 */
	private Long activityId;
	/**
	 * Tested with "global.*" (edit the shared global copy and show the next/sibling/child buttons)
	 * and with ".*edit" (hide the keyboard on resume, keep the global intentionPos); defaults to
	 * "edit".
	 */
	private String insertEditFlag;
	/**
	 * Defaults to "-"; "googleTasks" can hide the child button, and "bonsai.*" makes saveState
	 * force priority color 4.
	 */
	private String syncFlag;
	private TreepadDatabase dbAdapter;
	/**
	 * When true, googleTasks items at intentionPos 2 or deeper get no "ok, child" button.
	 */
	private boolean tasksLevelRestriction = true;
	/**
	 * The item being edited; readFields writes the views into it and saveState persists it.
	 */
	private ActivityItem activity = null;
	/**
	 * Clone taken right after loading; saveState compares it with activity to detect edits.
	 */
	private ActivityItem activitySaved = null;
	/**
	 * Set by cancel; makes saveState return before reading or writing anything.
	 */
	private boolean discard = false;
	/**
	 * Set by every ok variant; makes saveState write even when nothing changed.
	 */
	private boolean confirmed = false;
	/**
	 * Base text size in sp from the "fontSizeActivityEdit" preference; labels and buttons use
	 * fontSize-5 and the note fontSize-2, so the default 20 gives 15 and 18.
	 */
	private int fontSize = 20;
	private boolean restoredFromState = false;

	/**
	 * Whichever of nameText or noteEditor last gained focus; the date/time menu item inserts text
	 * there.
	 */
	private EditText focusedEditText = null;
	/**
	 * Taken from the "searchString" extra and replaced by each search dialog press;
	 * selectSearchMatch only acts while it is non-null.
	 */
	private String searchString = null;
	/**
	 * Starts from the "isRichText" extra but onCreate overwrites it with the outline's own setting
	 * once the outline is loaded.
	 */
	private boolean richText = false;
	private RTApi rtApi = null;
	private RTManager rtManager = null;
	private ViewGroup toolbarContainer = null;
	private RTToolbar rtToolbar = null;

	/**
	 * The order matters: the language is applied before super.onCreate and the theme before
	 * setContentView, so both affect the inflated layout; each early finish() below returns before
	 * populateFields runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtil.applyLanguage(this);
		super.onCreate(savedInstanceState);
		String theme = AppUtil.applyTheme(this);
		setContentView(R.layout.activity_edit);

		AppUtil.applyStatusAndNavigationBar(theme, this, (Toolbar)findViewById(R.id.toolbar));
	
		// dummy service running while editing, stopped in onDestroy()
		Intent activityEditTimerDummyService = new Intent(ActivityEdit.this, ActivityEditDummyService.class);
		// A failure to start the helper service is only logged; editing goes on without it.
		try{
			startService(activityEditTimerDummyService);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		noteEditor = findViewById(R.id.activityNote);
		noteReadOnly = findViewById(R.id.activityNoteReadonly);
		nameLabel = findViewById(R.id.activityNameLabel);
		nameText = findViewById(R.id.activityName);
		noteLabel = findViewById(R.id.activityNoteLabel);

		finishedCheckBox = findViewById(R.id.finished);
		dueDateButton = findViewById(R.id.dueDat);
		dueDateSetButton = findViewById(R.id.dueDatSetButton);

		okButton = findViewById(R.id.ok);
		okSiblingButton = findViewById(R.id.ok_sibling);
		okNextButton = findViewById(R.id.ok_next);
		okChildButton = findViewById(R.id.ok_child);
		cancelButton = findViewById(R.id.cancel);

		// Checking stamps finishedDate as today with hours, minutes and seconds zeroed
		// (milliseconds are left as AppUtil.now() gave them); unchecking clears the date.
		finishedCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox c = (CheckBox) v;
				activity.setFinished(c.isChecked());
				if(activity.isFinished()){
					activity.setFinishedDate(AppUtil.now());
					activity.getFinishedDate().setHours(0);
					activity.getFinishedDate().setMinutes(0);
					activity.getFinishedDate().setSeconds(0);
				}else{
					activity.setFinishedDate(null);
				}
			}
		});
		
		// Consuming ENTER key-down keeps hardware keyboards from adding a line break to the name.
		nameText.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
		    		Log.i("outliner.ActivityEdit", "mActivityNameText, ENTER sent in OnKeyListener");
		    		return true;
		    	}
		    	return false;
		    }
		});

		// Soft keyboards can still insert "\n", so each one is cut out here; the replace fires
		// this watcher again, so "a\nb\n" loses one newline per call until none is left.
		nameText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				try{
					if(s.toString().contains("\n")){  // isMultiline == false still sends an ENTER (from keypad)!
						Log.i("outliner.ActivityEdit", "mActivityNameText, ENTER found in afterTextChanged");
						int i = s.toString().indexOf("\n");
						s.replace(i, i+1, "");
					} 
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			public void onTextChanged (CharSequence s, int start, int before, int count) {
			}
		});
		
		nameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					focusedEditText = nameText;
				}
			}
		});		
		
		noteEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
				    focusedEditText = noteEditor;
				}
			}
		});	

		// The three extras are read separately; a missing "insertEditFl" or "syncFl" falls back to
		// "edit" or "-".
		Bundle extras = getIntent().getExtras();
		activityId = extras != null ? extras.getLong("_id") : null;

		extras = getIntent().getExtras();
		insertEditFlag = extras != null ? extras.getString("insertEditFl") : null;
		if(insertEditFlag == null) insertEditFlag = "edit";

		extras = getIntent().getExtras();
		syncFlag = extras != null ? extras.getString("syncFl") : null;
		if(syncFlag == null) syncFlag = "-";

		richText = getIntent().getExtras() != null ? getIntent().getExtras().getBoolean("isRichText"): false;

		// Without any extras this defaults to true; with extras but no such key, getBoolean gives
		// false.
		tasksLevelRestriction = getIntent().getExtras() != null ? getIntent().getExtras().getBoolean("isTasksLevelRestriction"): true;

		searchString = getIntent().getExtras() != null ? getIntent().getExtras().getString("searchString"): null;

		restoredFromState = false;
		
		/** RTEditor - Setup --> START */
		rtApi = new RTApi(this, new RTProxyImpl(this), new RTMediaFactoryImpl(this, true));
		// Passing savedInstanceState lets RTManager restore its own state; onSaveInstanceState
		// forwards the bundle to it as well.
		rtManager = new RTManager(rtApi, savedInstanceState);

		// removeDialog before showDialog forces onCreateDialog to build a new picker, so it opens
		// on the current due date instead of a cached one.
		dueDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeDialog(0);
				showDialog(0);
			}
		});
		
		// Dialog 1 is the list of preset due dates handled in onCreateDialog.
		dueDateSetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeDialog(1);
				showDialog(1);
			}
		});

		// Result codes tell the caller which button closed the screen: RESULT_OK plain ok, 2 next,
		// 4 sibling, 3 child; the code is set before saveState so saveState can still override it.
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				confirmed = true;
				saveState();
				finish();
			}
		});

		okNextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(2);
				confirmed = true;
				saveState();
				finish();
			}
		});

		okSiblingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(4);
				confirmed = true;
				saveState();
				finish();
			}
		});

		okChildButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(3);
				confirmed = true;
				saveState();
				finish();
			}
		});

		// discard makes saveState return at once, so edits are dropped and nothing is written.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				discard  = true;
				saveState();
				finish();
			}
		});

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string and parsed; a non-numeric value would make the
		// Integer constructor throw NumberFormatException.
		String s = preferences.getString("fontSizeActivityEdit", new Integer(20).toString());
		fontSize = new Integer(s);

		dbAdapter = new TreepadDatabase(this);
		int tries = 0;
		// Retries once a second while the database is locked. Once 15 attempts have failed,
		// the screen finishes without an edit.
		while(tries <= 15){
			// tries runs 0 to 14 for attempts, so at most 15 openDatabase calls with a one-second
			// sleep after each failure.
			if(tries == 15){
				Log.e("outliner.ActivityEdit", "give up, waited too long for locked database ...");
				finish();
				return;
			}
			try {
				dbAdapter.openDatabase();
				Log.i("outliner.ActivityEdit", "database opened");
				// break leaves the loop with the database open; later calls rely on it.
				break;
			} catch (android.database.SQLException e) {
				Log.i("outliner.ActivityEdit", "wait for locked database ...");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			tries += 1;				
		}

		// Global mode edits a clone of ActivityList.globalActivity, so the shared object only
		// changes when saveState copies the result back.
		if(insertEditFlag.matches("global.*")){
			// getting activity
			if(activity == null){
				// A null global or a failed clone lands in the catch, which cancels the edit and
				// closes the screen.
				try {
					activity = ActivityList.globalActivity.clone();
				} catch (Exception e) {
					e.printStackTrace();
					setResult(RESULT_CANCELED);
					discard  = true;
					Log.e("outliner.ActivityEdit", "ActivityList.globalActivity.clone(): outliner possibly killed by OS");
					finish();
					return;
				}
			}
		}else{
			// Outside global mode a row id is required; without one the screen closes as
			// cancelled.
			if(activityId == null){
				setResult(RESULT_CANCELED);
				discard  = true;
				finish();
				return;
			}
			// getActivity's result may be null; the check below closes the screen in that case.
			activity = dbAdapter.getActivity(activityId);
		}

		if(activity == null){
			// activity is null probably because user left outliner and outliner was killed by OS
			Log.e("outliner.ActivityEdit", "onStart(): activity is null after all tries to load it, leaving activityEdit without message");
			finish();
			return;
		}

		if(activity != null){
			// The outline decides rich-text mode, overriding the "isRichText" extra, and its sync
			// flag steers note handling in populateFields.
			outline = dbAdapter.getOutline(activity.getOutlineId());
			richText = outline.isRichText();
		}
		if (richText)
		{
			/** RTEditor - Setup Toolbar --> START */
			if (toolbarContainer == null)
			{
				// The ViewStub is inflated only while toolbarContainer is null and then starts
				// hidden; RTManager gets the container through registerToolbar.
				toolbarContainer = (ViewGroup) ((ViewStub) findViewById(R.id.rte_toolbar_container)).inflate();
				toolbarContainer.setVisibility(View.GONE);
			}
			rtToolbar = findViewById(R.id.rte_toolbar);
			if (rtToolbar != null)
			{
				rtManager.registerToolbar(toolbarContainer, rtToolbar);
			}
			superscriptButton = findViewById(R.id.toolbar_superscript);
			subscriptButton = findViewById(R.id.toolbar_subscript);
			fontSpinner = findViewById(R.id.toolbar_font);
			numberButton = findViewById(R.id.toolbar_number);
			linkButton = findViewById(R.id.toolbar_link);
			imageButton = findViewById(R.id.toolbar_image);
			imageCaptureButton = findViewById(R.id.toolbar_image_capture);
			// These seven toolbar controls are hidden, leaving only the remaining formatting
			// buttons of the toolbar.
			superscriptButton.setVisibility(View.GONE);
			subscriptButton.setVisibility(View.GONE);
			fontSpinner.setVisibility(View.GONE);
			numberButton.setVisibility(View.GONE);
			linkButton.setVisibility(View.GONE);
			imageButton.setVisibility(View.GONE);
			imageCaptureButton.setVisibility(View.GONE);
			/** RTEditor - Setup Toolbar --> END */
		}
		// The note editor is registered in both modes; the flag tells RTManager whether it edits
		// rich text.
		rtManager.registerEditor(noteEditor, richText);

		try {
			// Snapshot of the loaded activity; saveState compares against it to tell whether
			// anything was edited.
			activitySaved = activity.clone();
		} catch (Exception e) {
			Log.e("outliner.ActivityEdit", "onStart(): exception when cloning to activitySaved");
		}

		setTitle(getString(R.string.activity) + " " + activity.getActivityName());

		// Next, sibling and child only make sense when inserting relative to the global item, so
		// the buttons appear only in global mode.
		if(insertEditFlag.matches("global.*")){
			okNextButton.setVisibility(View.VISIBLE);
			okSiblingButton.setVisibility(View.VISIBLE);
			okChildButton.setVisibility(View.VISIBLE);
		}else{
			okNextButton.setVisibility(View.GONE);
			okSiblingButton.setVisibility(View.GONE);
			okChildButton.setVisibility(View.GONE);
		}

		if(tasksLevelRestriction){
			// With googleTasks sync, items at intentionPos 2 or deeper cannot get a child button.
			if( syncFlag.equals("googleTasks") && activity.getIntentionPos() >= 2){
				okChildButton.setVisibility(View.GONE);
			}
		}

		// populateFields runs last because it needs activity, outline, richText and fontSize all
		// set.
		populateFields();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
		case 0:
			// The wrapper lazily builds one Resources copy sharing the real assets, metrics and
			// configuration; only getString with format arguments is changed, and the picker is
			// built on this context.
			ContextWrapper cw = new ContextWrapper(this){
				private Resources resources;
				@Override
				public Resources getResources() {
					Resources res = super.getResources();
					if(resources == null){
						resources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()){
							@Override
							public String getString(int id, Object... formatArgs)
							throws NotFoundException {
								try {
									return super.getString(id, formatArgs);
								} catch (IllegalFormatConversionException ifce) {
									// replace the failing conversion with %s and format again
									Log.e("outliner.ActivityEdit", "DatePickerDialogFix, IllegalFormatConversionException Fixed!", ifce);
									// getConversion returns the failing conversion character; for
									// 'd', every "%d" in the raw string becomes "%s", which
									// formats any argument, and the string is formatted again in
									// the configured locale.
									String fixedFormat = super.getString(id).replaceAll("%" + ifce.getConversion(), "%s");
									return String.format(this.getConfiguration().locale, fixedFormat, formatArgs);
								}
							}
						};
					}
					return resources;
				}
			};

			if(activity.getDueDate() != null){
				// Date.getYear counts from 1900, so 1900 is added; getMonth is already 0-based, as
				// DatePickerDialog expects.
				final int year = activity.getDueDate().getYear() + 1900;
				final int month = activity.getDueDate().getMonth();
				final int day = activity.getDueDate().getDate();
				d = new DatePickerDialog(cw, dateSetListener, year, month, day);
			}else{
				// Without a due date the picker opens on today.
				Date now= AppUtil.now();
				d = new DatePickerDialog(cw, dateSetListener, now.getYear() + 1900, now.getMonth(), now.getDate());
			}
			return d;
		case 1:
			// The order of these eight labels must match cases 0 to 7 of the switch below.
			CharSequence[] items = { 
					getString(R.string.dueDatClear), 
					getString(R.string.today), 
					getString(R.string.tomorrow), 
					getString(R.string.dueDatInOneWeek), 
					getString(R.string.dueDatOneWeekLater), 
					getString(R.string.dueDatOneMonthLater), 
					getString(R.string.dueDatSixMonthsLater), 
					getString(R.string.dueDatOneYearLater)};
			d = new AlertDialog.Builder(ActivityEdit.this)
			.setTitle(R.string.dueDat)
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					// Clears the due date and resets the button label to the plain title.
					case 0:
						activity.setDueDate(null);
						dueDateButton.setText(getString(R.string.dueDat));
						break;
					case 1:
						// new Date(year - 1900, month, day) gives local midnight of today; the
						// zeroed fields keep the stored value at midnight.
						Calendar cal = Calendar.getInstance();
						cal.setTime(AppUtil.now());
						activity.setDueDate(new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DATE)));
						activity.getDueDate().setHours(0);
						activity.getDueDate().setMinutes(0);
						activity.getDueDate().setSeconds(0);
						dueDateButton.setText(getString(R.string.dueDat) + ": " + AppUtil.getDateFormat(getApplicationContext(), AppUtil.DISPLAY_LONG).format(activity.getDueDate()));
						break;
					case 2:
						// Calendar.add rolls over month and year ends, so adding 1 day to a
						// month's last day yields the 1st of the next month.
						Calendar tomorrowCal = Calendar.getInstance();
						tomorrowCal.setTime(AppUtil.now());
						tomorrowCal.add(Calendar.DATE, 1);
						activity.setDueDate(new Date(tomorrowCal.get(Calendar.YEAR) - 1900, tomorrowCal.get(Calendar.MONTH), tomorrowCal.get(Calendar.DATE)));
						activity.getDueDate().setHours(0);
						activity.getDueDate().setMinutes(0);
						activity.getDueDate().setSeconds(0);
						dueDateButton.setText(getString(R.string.dueDat) + ": " + AppUtil.getDateFormat(getApplicationContext(), AppUtil.DISPLAY_LONG).format(activity.getDueDate()));
						break;
					case 3:
						Calendar inOneWeekCal = Calendar.getInstance();
						inOneWeekCal.setTime(AppUtil.now());
						inOneWeekCal.add(Calendar.DATE, 7);
						activity.setDueDate(new Date(inOneWeekCal.get(Calendar.YEAR) - 1900, inOneWeekCal.get(Calendar.MONTH), inOneWeekCal.get(Calendar.DATE)));
						activity.getDueDate().setHours(0);
						activity.getDueDate().setMinutes(0);
						activity.getDueDate().setSeconds(0);
						dueDateButton.setText(getString(R.string.dueDat) + ": " + AppUtil.getDateFormat(getApplicationContext(), AppUtil.DISPLAY_LONG).format(activity.getDueDate()));
						break;
					case 4:
						// Cases 4 to 7 add to the existing due date when one is set, otherwise to
						// today; the time of day is dropped again afterwards.
						Calendar oneWeekLaterCal = Calendar.getInstance();
						oneWeekLaterCal.setTime(AppUtil.now());
						if(activity.getDueDate() != null){
							oneWeekLaterCal.setTimeInMillis(activity.getDueDate().getTime());
						}
						oneWeekLaterCal.add(Calendar.DATE, 7);
						activity.setDueDate(new Date(oneWeekLaterCal.get(Calendar.YEAR) - 1900, oneWeekLaterCal.get(Calendar.MONTH), oneWeekLaterCal.get(Calendar.DATE)));
						activity.getDueDate().setHours(0);
						activity.getDueDate().setMinutes(0);
						activity.getDueDate().setSeconds(0);
						dueDateButton.setText(getString(R.string.dueDat) + ": " + AppUtil.getDateFormat(getApplicationContext(), AppUtil.DISPLAY_LONG).format(activity.getDueDate()));
						break;
					case 5:
						Calendar oneMonthLaterCal = Calendar.getInstance();
						oneMonthLaterCal.setTime(AppUtil.now());
						if(activity.getDueDate() != null){
							oneMonthLaterCal.setTimeInMillis(activity.getDueDate().getTime());
						}
						// Adding months clamps the day, so day 31 plus one month in a 30-day month
						// gives day 30.
						oneMonthLaterCal.add(Calendar.MONTH, 1);
						activity.setDueDate(new Date(oneMonthLaterCal.get(Calendar.YEAR) - 1900, oneMonthLaterCal.get(Calendar.MONTH), oneMonthLaterCal.get(Calendar.DATE)));
						activity.getDueDate().setHours(0);
						activity.getDueDate().setMinutes(0);
						activity.getDueDate().setSeconds(0);
						dueDateButton.setText(getString(R.string.dueDat) + ": " + AppUtil.getDateFormat(getApplicationContext(), AppUtil.DISPLAY_LONG).format(activity.getDueDate()));
						break;
					case 6:
						Calendar sixMonthsLaterCal = Calendar.getInstance();
						sixMonthsLaterCal.setTime(AppUtil.now());
						if(activity.getDueDate() != null){
							sixMonthsLaterCal.setTimeInMillis(activity.getDueDate().getTime());
						}
						sixMonthsLaterCal.add(Calendar.MONTH, 6);
						activity.setDueDate(new Date(sixMonthsLaterCal.get(Calendar.YEAR) - 1900, sixMonthsLaterCal.get(Calendar.MONTH), sixMonthsLaterCal.get(Calendar.DATE)));
						activity.getDueDate().setHours(0);
						activity.getDueDate().setMinutes(0);
						activity.getDueDate().setSeconds(0);
						dueDateButton.setText(getString(R.string.dueDat) + ": " + AppUtil.getDateFormat(getApplicationContext(), AppUtil.DISPLAY_LONG).format(activity.getDueDate()));
						break;
					case 7:
						Calendar oneYearLaterCal = Calendar.getInstance();
						oneYearLaterCal.setTime(AppUtil.now());
						if(activity.getDueDate() != null){
							oneYearLaterCal.setTimeInMillis(activity.getDueDate().getTime());
						}
						// Adding a year to February 29 gives February 28, since Calendar clamps
						// the day.
						oneYearLaterCal.add(Calendar.YEAR, 1);
						activity.setDueDate(new Date(oneYearLaterCal.get(Calendar.YEAR) - 1900, oneYearLaterCal.get(Calendar.MONTH), oneYearLaterCal.get(Calendar.DATE)));
						activity.getDueDate().setHours(0);
						activity.getDueDate().setMinutes(0);
						activity.getDueDate().setSeconds(0);
						dueDateButton.setText(getString(R.string.dueDat) + ": " + AppUtil.getDateFormat(getApplicationContext(), AppUtil.DISPLAY_LONG).format(activity.getDueDate()));
						break;
					}
				}
			}).create();
			return d;
		}
		return null;
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// update Date field
			Calendar selectedDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			selectedDate.set( year, monthOfYear, dayOfMonth, 0,0,0);
			selectedDate.set(Calendar.MILLISECOND, 0);
			long msTime = selectedDate.getTimeInMillis();
			msTime -= TimeZone.getDefault().getOffset(msTime);
			activity.setDueDate(new Date(msTime));
			if(activity.getDueDate() != null){
				dueDateButton.setText(getString(R.string.dueDat) + ": " + AppUtil.getDateFormat(getApplicationContext(), AppUtil.DISPLAY_LONG).format(activity.getDueDate()));
			}else{
				dueDateButton.setText(getString(R.string.dueDat));
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("outliner.ActivityEdit", "onResume");

		AppUtil.applyLanguage(this);

		if(activity == null){
			// activity is null probably because user left outliner and outliner was killed by OS
			Log.e("outliner.ActivityEdit", "onResume(): activity is null when user came back; leaving activityEdit without message");
			finish();
			return;
		}
		
		nameText.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Flags ending in "edit" hide the soft keyboard; other flags open it on the name
				// field at once.
				if(insertEditFlag != null && insertEditFlag.matches(".*edit")){
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					nameText.requestFocus();
				}else{
					nameText.requestFocus();
					InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(nameText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}, 700);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("outliner.ActivityEdit", "onPause");
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.i("outliner.ActivityEdit", "onStart(): enable actionBar/toolBar");
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("outliner.ActivityEdit", "BackButton pressed (NavigationIcon)");
				saveState();
				finish();
			}
		});
		Log.i("outliner.ActivityEdit", "onStart(): activityId: " + activity.getRowId() 
				+ " mInsertEditFl: " + insertEditFlag + " mSyncFl: " + syncFlag 
				+ " isRichText: " + richText);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		(findViewById(R.id.linear_layout_toolbar)).setVisibility(View.VISIBLE);
		TextView titleToolbar = findViewById(R.id.title_toolbar);
		titleToolbar.setVisibility(View.VISIBLE);
		titleToolbar.setText(activity.getActivityName());

		TextView titleDescriptionToolbar = findViewById(R.id.title_descripton_toolbar); 
		titleDescriptionToolbar.setVisibility(View.VISIBLE);
		titleDescriptionToolbar.setText(getString(R.string.activity));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(rtManager != null)
		{
			// RTManager is told to release the editor and toolbar it holds.
			rtManager.onDestroy(true);
		}
		if(!insertEditFlag.matches("global.*") || dbAdapter != null){
			Log.i("outliner.ActivityEdit", "onDestroy()");
		}
		// Stops the helper service started in onCreate.
		Intent activityEditTimerDummyService = new Intent(ActivityEdit.this, ActivityEditDummyService.class);		
		stopService(activityEditTimerDummyService);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		rtManager.onSaveInstanceState(savedInstanceState);

		Log.i("outliner.ActivityEdit", "onSaveInstanceState()");

		readFields();
		savedInstanceState.putSerializable("_id", activityId);
		savedInstanceState.putSerializable("insertEditFl", insertEditFlag);
		savedInstanceState.putSerializable("syncFl", syncFlag);
		savedInstanceState.putSerializable("activity", activity);
		savedInstanceState.putSerializable("isRichText", richText);
		savedInstanceState.putSerializable("isTasksLevelRestriction", tasksLevelRestriction);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i("outliner.ActivityEdit", "onRestoreInstanceState()");

		super.onRestoreInstanceState(savedInstanceState);
		// This flag makes saveState fall through to the database write even in global mode,
		// because the shared global activity cannot be relied on after a restore.
		restoredFromState = true;
		activityId = (Long) savedInstanceState.getSerializable("_id");
		insertEditFlag = (String) savedInstanceState.getSerializable("insertEditFl");
		syncFlag = (String) savedInstanceState.getSerializable("syncFl");
		richText = (Boolean) savedInstanceState.getSerializable("isRichText");
		tasksLevelRestriction = (Boolean) savedInstanceState.getSerializable("isTasksLevelRestriction");

		activity = (ActivityItem) savedInstanceState.getSerializable("activity");
		if(activity != null){
			Log.i("outliner.ActivityEdit", "onRestoreInstanceState: activity from savedInstanceState" + activity.getActivityName());
		}
	}

	private void selectSearchMatch(int pos){
		// Nothing happens while searchString or the note is null; a pos below 0 means "next
		// match", searching from the caret plus 1.
		if(searchString != null && activity.getActivityNote() != null){
			if(pos < 0) pos = noteEditor.getSelectionStart() + 1;
			int searchPos = -1;
			if (richText)
			{
				// Both texts are lowercased, so matching ignores case: in "Foo foo" a search for
				// "FOO" from 0 finds 0, and "next" with the caret at 0 searches from 1 and finds
				// 4.
				searchPos = noteEditor.getText(RTFormat.SPANNED).toLowerCase().indexOf(searchString.toLowerCase(), pos);
			}
			else
			{
				searchPos = noteEditor.getText(RTFormat.PLAIN_TEXT).toLowerCase().indexOf(searchString.toLowerCase(), pos);
			}				
			// Without a match (indexOf gives -1, also when pos is past the end) the caret is left
			// where it was; there is no wrap-around.
			if(searchPos >= 0){
				/** RTEditor - Select match --> START */
				Log.i("outliner.ActivityEdit", "setSelection() after searchDialog at: " + searchPos);
				noteEditor.requestFocus();
				try {
					Spannable spannable = noteEditor.getEditableText();
					// Only the caret is placed at the match start; no range is selected.
					Selection.setSelection(spannable, searchPos);
				} catch (Exception e) {
					Log.e("outliner.ActivityEdit", "Error at setSelection() after searchDialog at: " + searchPos, e);
					e.printStackTrace();
				}
				/** RTEditor - Select match --> END */
			}
		}
	}

	/**
	 * BUTTON1 searches from the start of the note, BUTTON3 from after the caret; both store the
	 * typed text in searchString so the next dialog is pre-filled with it.
	 */
	private void showSearchDialog(){
		Log.i("outliner.ActivityEdit", "searchDialog()");
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(R.string.search_activityNote);
		final EditText searchField = new EditText(this);
		searchField.setSingleLine(true);
		searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action triggers BUTTON3, the "search next" button.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					dialog.getButton(AlertDialog.BUTTON3).callOnClick();
					return true;
				}
				return false;
			}
		});
		dialog.setView(searchField);
		if(searchString != null){
			searchField.setText(searchString);
		}
		dialog.setButton(AlertDialog.BUTTON1, getString(R.string.search), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				searchString = searchField.getText().toString();
				selectSearchMatch(0);
				return;
			}});
		dialog.setButton(AlertDialog.BUTTON3, getString(R.string.search_next), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				searchString = searchField.getText().toString();
				selectSearchMatch(-1);
				return;
			}});
		dialog.show();
	}

	// read values from edit fields
	private void readFields() {
		// An empty name or note is stored as null; rich notes are read as HTML, plain ones as the
		// raw editor text.
		activity.setActivityName(nameText.getText().toString());
		if(activity.activityName.length() == 0)activity.setActivityName(null);
		if (richText)
		{
			activity.setActivityNote(noteEditor.getText(RTFormat.HTML));
		}
		else
		{
			activity.setActivityNote(noteEditor.getText().toString());
		}
		if(activity.activityNote.length() == 0) activity.setActivityNote(null);
		if(finishedCheckBox.isChecked()){
			activity.setFinished(true);
		}else{
			activity.setFinished(false);
		}
	}

	private void populateFields() {
		// Resets the exit flags and makes RESULT_OK the default result.
		discard = false;
		confirmed = false;
		// The default result is RESULT_OK; saveState switches it to RESULT_CANCELED when nothing
		// changed.
		setResult(RESULT_OK);

		// The views are filled only when activityId is non-null.
		if (activityId != null)
		{
			nameLabel.setTextSize(COMPLEX_UNIT_SP, fontSize-5);
			nameText.setText(activity.getActivityName());
			nameText.setTextSize(COMPLEX_UNIT_SP, fontSize);

			noteLabel.setTextSize(COMPLEX_UNIT_SP, fontSize-5);
			// Auto-linking of web, e-mail and map addresses is applied unless the note is rich
			// text that already contains "<a href" anchors.
			if (
					activity.getActivityNote() == null 
					|| !activity.getActivityNote().contains("<a href") 
					|| !richText
					)
			{
				noteEditor.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
				noteEditor.setMovementMethod(ClickableSpanMovementMethod.getInstance());
				noteReadOnly.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
				noteReadOnly.setMovementMethod(ClickableSpanMovementMethod.getInstance());
			}			
			try
			{
				// For plain-text treeline outlines the "<br/>" tags are removed from the note
				// before it is handed to the editor.
				if (activity.getActivityNote() != null)
				{
					/** RTEditor - remove '<br/>' tags for plain-text treeline outlines --> START */
					if (richText || !outline.getSyncFl().matches("treeline.*"))
					{
						noteEditor.setRichTextEditing(richText, activity.getActivityNote());
					}
					else
					{
						
						noteEditor.setRichTextEditing(richText, activity.getActivityNote().replace("<br/>",""));
					}
					/** RTEditor - remove '<br/>' tags for plain-text treeline outlines --> END */

					noteReadOnly.setText(activity.getActivityNote());
				}
				if (
						activity.getActivityNote() == null 
						|| !activity.getActivityNote().contains("<a href") 
						|| !richText
						)
				{
					noteEditor.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
					noteEditor.setMovementMethod(ClickableSpanMovementMethod.getInstance());
					noteReadOnly.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
					noteReadOnly.setMovementMethod(ClickableSpanMovementMethod.getInstance());
				}				
			}
			catch (Exception e)
			{
				Log.e("outliner.ActivityEdit", "populateFields(), setRichTextEditing(): linkify problem???", e);
				noteEditor.setAutoLinkMask(0);  // remove linkify masks
				noteEditor.setRichTextEditing(richText, activity.getActivityNote());
			}
			noteEditor.setTextSize(COMPLEX_UNIT_SP, fontSize-2);
			noteReadOnly.setTextSize(COMPLEX_UNIT_SP, fontSize-2);

			// special treatment for treepad activityNote content in auto rtf format
			if (outline.getSyncFl().contains("treepad") && activity.getActivityNote() != null && AppUtil.isRtf(activity.getActivityNote()))
			{
				noteEditor.setVisibility(View.GONE);
				noteReadOnly.setVisibility(View.VISIBLE);
				noteReadOnly.setText(AppUtil.stripRtf(activity.getActivityNote()));
				noteLabel.setText(getString(R.string.activityNote) + " - " + getString(R.string.activityNotePlainTextFromRtf));
			}
			
			// Places the caret on the first match of the search that opened this screen, if any.
			selectSearchMatch(0);

			if (activity.isFinished()) 
			{
				finishedCheckBox.setChecked(true);
			}
			else
			{
				finishedCheckBox.setChecked(false);
			}
			finishedCheckBox.setTextSize(COMPLEX_UNIT_SP, fontSize);

			if (activity.getDueDate() != null)
			{
				dueDateButton.setText(getString(R.string.dueDat) + ": " + AppUtil.getDateFormat(this, AppUtil.DISPLAY_LONG).format(activity.getDueDate()));
			}
			else
			{
				dueDateButton.setText(getString(R.string.dueDat));
			}
			dueDateButton.setTextSize(COMPLEX_UNIT_SP, fontSize-5);
			dueDateSetButton.setTextSize(COMPLEX_UNIT_SP, fontSize-5);

			okButton.setTextSize(COMPLEX_UNIT_SP, fontSize-5);
			okSiblingButton.setTextSize(COMPLEX_UNIT_SP, fontSize-5);
			okNextButton.setTextSize(COMPLEX_UNIT_SP, fontSize-5);
			okChildButton.setTextSize(COMPLEX_UNIT_SP, fontSize-5);
			cancelButton.setTextSize(COMPLEX_UNIT_SP, fontSize-5);
		}
	}

	/**
	 * Flow: cancel returns at once; otherwise the views are read into activity. An unconfirmed,
	 * unchanged item only switches the result to RESULT_CANCELED. Otherwise the item is stamped
	 * and then either copied to the global object or written to the database.
	 */
	private void saveState() {
		Log.i("outliner.ActivityEdit", "saveState()");

		if(discard){
			return;
		}
		
		readFields();

		// The comparison uses ActivityItem.equals against the snapshot taken in onCreate.
		boolean isUnchanged = activity.equals(activitySaved);
		if(discard || confirmed || !isUnchanged){
			// discard:      cancel button clicked, only to terminate activityEdit correctly
			// confirmed:    activity has been explicitly confirmed, save always
			// !isUnchanged: saves edited activity automatically if not cancelled explicitly or if back is pressed
			// case of back key: result (ok/cancel, child/sibling) must be set before calling saveState
		}else{
			setResult(RESULT_CANCELED);
			Log.i("outliner.ActivityEdit", "saveState: backButton without changing anything");
			return;
		}

		activity.setLastModified(AppUtil.now());

		// Items with bonsai sync get priority color 4 on every save.
		if(syncFlag.matches(new String("bonsai.*"))){
			activity.setPriorityColor(4);
		}

		// In global mode without a restore, the caller reads the result from
		// ActivityList.globalActivity, so the item is cloned there and no database write happens.
		if(insertEditFlag.matches("global.*")){
			if(ActivityList.globalActivity != null){
				if(restoredFromState){
					// restored from saved state: continue and save to the database
				}else{
					try {
						ActivityList.globalActivity = activity.clone();
						Log.i("outliner.ActivityEdit", "saveState: globalActivity cloned 1");
						return;
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}

		// Reopens the database if dbAdapter is null.
		if(dbAdapter == null){
			dbAdapter = new TreepadDatabase(this);
			dbAdapter.openDatabase();
			Log.i("outliner.ActivityEdit", "saveState: dbAdapter reopened");
		}
		// An existing row (activityId set and rowId above 0) is updated; otherwise a new row is
		// inserted.
		if (activityId != null && activity.getRowId() > 0)
		{
			activity.setRowId(activityId);
			if(dbAdapter.updateActivity(activity)){
				Log.i("outliner.ActivityEdit", "saveState: activity updated");
			}else{
				Log.i("outliner.ActivityEdit", "saveState: activity update failed");
			}
		}
		else
		{
			long id;
			id = dbAdapter.insertActivity(activity);
			// An id above 0 counts as a successful insert; it becomes activityId and the item's
			// row id, so a later save updates that row.
			if (id > 0)
			{
				activityId = id;
				activity.setRowId(activityId);
				Log.i("outliner.ActivityEdit", "saveState: activity inserted, id = " + id);
			}
			else
			{
				Log.i("outliner.ActivityEdit", "saveState: activity insert failed");
			}      
		}

		// global activity
		if(ActivityList.globalActivity != null){
			// The global copy is refreshed after a database write; in edit modes its previous
			// intentionPos is kept instead of the edited item's.
			int intentionPosSaved = ActivityList.globalActivity.getIntentionPos();
			try{
				ActivityList.globalActivity = activity.clone();
				if(insertEditFlag.matches(".*edit")){
					ActivityList.globalActivity.setIntentionPos(intentionPosSaved);
				}
				Log.i("outliner.ActivityEdit", "saveState: globalActivity cloned 2");
			}catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}            
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem it = menu.add(0, 1, 0, R.string.ok);
		it.setIcon(android.R.drawable.ic_menu_save);
		MenuItemCompat.setShowAsAction(menu.findItem(1), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		it = menu.add(0, 5, 0, R.string.cancel);
		it.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		MenuItemCompat.setShowAsAction(menu.findItem(5), MenuItem.SHOW_AS_ACTION_ALWAYS);

		if(insertEditFlag.matches("global.*")){
			it = menu.add(0, 3, 0, R.string.ok_next);
			it.setIcon(android.R.drawable.ic_menu_agenda);
			MenuItemCompat.setShowAsAction(menu.findItem(3), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		if(insertEditFlag.matches("global.*")){
			menu.add(0, 2, 0, R.string.ok_sibling);
		}

		if(insertEditFlag.matches("global.*")){
			menu.add(0, 4, 0, R.string.ok_child);
		}

		it = menu.add(0, 7, 0, R.string.search);
		it.setIcon(android.R.drawable.ic_menu_search);
		MenuItemCompat.setShowAsAction(menu.findItem(7), MenuItem.SHOW_AS_ACTION_IF_ROOM);

		it = menu.add(0, 6, 0, R.string.add_datetime);
		it.setIcon(android.R.drawable.ic_menu_day);

		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_L) {
			Log.i("outliner.ActivityEdit", "dispatchKeyEvent(), keyCode/isShiftPressed()/isCtrlPressed()/event.getAction(): " + keyCode + event.isShiftPressed() + event.isCtrlPressed()+ event.getAction());
			cancelButton.callOnClick();
			return true;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_O) {
			Log.i("outliner.ActivityEdit", "dispatchKeyEvent(), keyCode/isShiftPressed()/isCtrlPressed()/event.getAction(): " + keyCode + event.isShiftPressed() + event.isCtrlPressed()+ event.getAction());
			okButton.callOnClick();
			return true;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_N) {
			Log.i("outliner.ActivityEdit", "dispatchKeyEvent(), keyCode/isShiftPressed()/isCtrlPressed()/event.getAction(): " + keyCode + event.isShiftPressed() + event.isCtrlPressed()+ event.getAction());
			okNextButton.callOnClick();
			return true;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_S) {
			Log.i("outliner.ActivityEdit", "dispatchKeyEvent(), keyCode/isShiftPressed()/isCtrlPressed()/event.getAction(): " + keyCode + event.isShiftPressed() + event.isCtrlPressed()+ event.getAction());
			okSiblingButton.callOnClick();
			return true;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_I) {
			Log.i("outliner.ActivityEdit", "dispatchKeyEvent(), keyCode/isShiftPressed()/isCtrlPressed()/event.getAction(): " + keyCode + event.isShiftPressed() + event.isCtrlPressed()+ event.getAction());
			okChildButton.callOnClick();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.i("outliner.ActivityEdit", "BackButton pressed");
		okButton.callOnClick();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1: // ok
			setResult(RESULT_OK);
			confirmed = true;
			saveState();
			finish();
			return true;
		case 5: // cancel
			setResult(RESULT_CANCELED);
			discard = true;
			saveState();
			finish();
			return true;
		case 3: // ok, next
			setResult(2);
			confirmed = true;
			saveState();
			finish();
			return true;
		case 2: // ok, sibling
			setResult(4);
			confirmed = true;
			saveState();
			finish();
			return true;
		case 4: // ok, child
			setResult(3);
			confirmed = true;
			saveState();
			finish();
			return true;
		case 7: // search
			showSearchDialog();
			return true;
		// The home item saves without setting confirmed, like the toolbar back arrow.
		case android.R.id.home:
			saveState();
			finish();
			return true;
		case 6: // insert current date and time
			// Inserts the current date and time, formatted long, at the caret of the last focused
			// field; nothing happens before any field has had focus.
			if (focusedEditText!=null) {
				int caretPosition = focusedEditText.getSelectionStart();
				String currentDateFormatted = AppUtil.getDateTimeFormat(this, AppUtil.DISPLAY_LONG).format(AppUtil.now());
				focusedEditText.getText().insert(caretPosition, currentDateFormatted);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
