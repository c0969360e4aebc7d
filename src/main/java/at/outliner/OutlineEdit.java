/*
 * Edits the settings of one outline record, either loading an existing one by id or starting a
 * blank one, and writes it back through TreepadDatabase. onCreate binds the views, takes the id
 * and hash-tag filter from saved state or the launching intent, reads font-size and sync
 * preferences, and calls populateField to copy the stored outline into the widgets while keeping a
 * clone, outlineSaved, as the baseline. The ok button, Back, Ctrl+O, the ok menu item and the home
 * item all run the ok handler, which validates the name, calls saveState to copy the widgets back
 * and insert or update, and may show a warning dialog before finishing. The cancel paths set
 * cancelled, which turns saveState into a no-op, and finish without writing.
 */
package at.outliner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import app.util.AppUtil;
import app.util.ClickableSpanMovementMethod;

/**
 * Each spinner shows labels from one string array and maps its position into a parallel ...Values
 * array, so both arrays must have the same length and order: populateField searches the values
 * array to pick a position, and saveState indexes it by the selected position.
 */
public class OutlineEdit extends AppCompatActivity {

	/**
	 * Opened in onCreate before populateField, which reads the outline from it; saveState uses it
	 * to insert, update and reset activity sync data.
	 */
	private TreepadDatabase database;
	/**
	 * Working copy edited by this screen; saveState writes the widget values into it, and the
	 * level-colors result is written into it directly, with no widget involved.
	 */
	private OutlineSettings outline;
	/**
	 * Assigned only in populateField, so every comparison against it sees the values as loaded
	 * when the screen opened, not as last saved.
	 */
	private OutlineSettings outlineSaved;
	
	// outline list filter; outlines without one of these hash tags are hidden
	public String filterOutlinesHashTags = "";  
	
	private TextView outlineNameLabel;
	private EditText outlineNameField;
	private TextView outlineNoteLabel;
	private EditText outlineNoteField;
	private CheckBox showActivityNoteCheckBox;
	private CheckBox showDueDateCheckBox;
	private CheckBox showFinishedCheckBox;
	private CheckBox quickEditCheckBox;
	private CheckBox autoFinishBranchCheckBox;
	private CheckBox isRichTextCheckBox;
	private TextView activityNameTextSizeLabel;
	private Spinner activityNameTextSizeSpinner;
	private TextView syncFlLabel;
	private Spinner syncFlSpinner;
	private TextView colorFlLabel;
	private Spinner colorFlSpinner;
	private Button colorFlButton;
	private TextView defaultActivityListFlLabel;
	private Spinner defaultActivityListFlSpinner;
	private Button okButton;
	private Button cancelButton;
	/**
	 * Null means a new outline that has not been inserted yet; saveState fills it from the insert
	 * result so that a second save updates the same row.
	 */
	private Long outlineId;
	/**
	 * Display labels for the spinners; the matching value arrays are loaded from resources each
	 * time they are needed.
	 */
	private String [] fontSizeEntries;
	private String [] syncFlEntries; 
	private String [] defaultActivityListEntries;
	private String [] colorFlEntries; 
	/**
	 * Static so the nested static TextSizeAdapter can read it; loaded from the
	 * fontSizeActivityEdit preference in onCreate, default 20, and used as the base size in sp.
	 */
	public static int fontSize = 20;
	
	private SharedPreferences prefs;
	
	/**
	 * Once true, saveState writes nothing; populateField resets it when an outline is loaded.
	 */
	private boolean cancelled = false;
	
	/**
	 * Global preference; when it is false and the outline is set to googleTasks, saveState shows a
	 * toast pointing to the preferences.
	 */
	private boolean useGoogleTasksSync = false;
	
	/**
	 * Negation of the isTasksMultiLevel preference, default true; it chooses between the
	 * level-restriction dialog and the auto-finish hint when the sync flag is newly set to
	 * googleTasks.
	 */
	private boolean tasksSingleLevel = true;	// to enforce single level in case of google tasks
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Called before super.onCreate and setContentView, so the layout and string arrays
		// resolved below use the chosen language.
		AppUtil.applyLanguage(this);

		super.onCreate(savedInstanceState);
		
		database = new TreepadDatabase(this);
		database.openDatabase();

        // The theme is applied before setContentView so the inflated layout picks it up.
        String theme = AppUtil.applyTheme(OutlineEdit.this);
		setContentView(R.layout.outline_edit);
        Toolbar toolbar =   findViewById(R.id.toolbar);
        AppUtil.applyStatusAndNavigationBar(theme, OutlineEdit.this,toolbar);

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutOutlineEdit);

		outlineNameLabel = (TextView) findViewById(R.id.outlineNameLabel);
		outlineNameField = (EditText) findViewById(R.id.outlineName);
		outlineNoteLabel = (TextView) findViewById(R.id.outlineNoteLabel);
		outlineNoteField = (EditText) findViewById(R.id.outlineNote);
		showActivityNoteCheckBox = (CheckBox) findViewById(R.id.showActivityNote);
		showDueDateCheckBox = (CheckBox) findViewById(R.id.showDueDat);
		showFinishedCheckBox = (CheckBox) findViewById(R.id.showFinished);
		quickEditCheckBox = (CheckBox) findViewById(R.id.quickEdit);
		isRichTextCheckBox = (CheckBox) findViewById(R.id.isRichText);
		autoFinishBranchCheckBox = (CheckBox) findViewById(R.id.autoFinishBranch);
		activityNameTextSizeLabel = (TextView) findViewById(R.id.activityNameTextSizeLabel); 
		activityNameTextSizeSpinner = (Spinner) findViewById(R.id.activityNameTextSize);
		syncFlLabel = (TextView) findViewById(R.id.syncFlLabel);
		syncFlSpinner = (Spinner) findViewById(R.id.syncFl);
		colorFlLabel = (TextView) findViewById(R.id.colorFlLabel);
		colorFlSpinner = (Spinner) findViewById(R.id.colorFl);
		colorFlButton = (Button) findViewById(R.id.colorFlButton);
		defaultActivityListFlLabel = (TextView) findViewById(R.id.defaultActivityListFlLabel);
		defaultActivityListFlSpinner = (Spinner) findViewById(R.id.defaultActivityListFl);
		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);

		// Saved instance state wins over the intent, so the id of an outline inserted before a
		// configuration change is kept and the outline is not inserted a second time.
		outlineId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");
		if (outlineId == null) {
			Bundle extras = getIntent().getExtras();
			outlineId = extras != null ? extras.getLong("_id")
									: null;
		}
		// Bundle.getLong returns 0 for a missing key, so 0 is treated as no id: the outline is new
		// and saveState inserts instead of updating.
		if (outlineId != null && outlineId.longValue() == 0) {
			outlineId = null;
		}

		// Same lookup order as the id; the filter falls back to an empty string, so later code can
		// check its length without a null test.
		filterOutlinesHashTags   = (savedInstanceState == null) ? null : (String) savedInstanceState.getSerializable("filterOutlinesHashTags");
		if (filterOutlinesHashTags == null) {
			Bundle extras = getIntent().getExtras();
			filterOutlinesHashTags = extras != null ? extras.getString("filterOutlinesHashTags")
									: null;
		}
		if (filterOutlinesHashTags == null) {
			filterOutlinesHashTags = "";
		}

		// The adapter reads the static fontSize when rows are drawn, so the preference value
		// loaded further down still applies to these spinners.
		fontSizeEntries = getResources().getStringArray(R.array.fontSizeArray);
		TextSizeAdapter fontSizeAdapter = new TextSizeAdapter(this, android.R.layout.simple_spinner_item, fontSizeEntries);
		activityNameTextSizeSpinner.setAdapter(fontSizeAdapter);
		// These initial selections are overwritten by populateField with the stored values.
		activityNameTextSizeSpinner.setSelection(1);

		syncFlEntries = getResources().getStringArray(R.array.syncFlArray);
		TextSizeAdapter syncFlAdapter = new TextSizeAdapter(this, android.R.layout.simple_spinner_item, syncFlEntries);
		syncFlSpinner.setAdapter(syncFlAdapter);
		syncFlSpinner.setSelection(0);

		// The sync, auto-finish, rich-text, color and default-list controls are made visible only
		// when this package check passes; otherwise they keep the visibility the layout gives
		// them.
		boolean isProVersion = AppUtil.verifyPackage("at.ff.outliner", getApplicationContext(), false);
		if (isProVersion) {
			syncFlSpinner.setVisibility(View.VISIBLE);
			syncFlLabel.setVisibility(View.VISIBLE);

			autoFinishBranchCheckBox.setVisibility(View.VISIBLE);

			isRichTextCheckBox.setVisibility(View.VISIBLE);
		}

		colorFlEntries = getResources().getStringArray(R.array.colorFlArray);
		TextSizeAdapter colorFlAdapter = new TextSizeAdapter(this, android.R.layout.simple_spinner_item, colorFlEntries);
		colorFlSpinner.setAdapter(colorFlAdapter);
		colorFlSpinner.setSelection(0);

		if (isProVersion) {
			colorFlSpinner.setVisibility(View.VISIBLE);
			colorFlLabel.setVisibility(View.VISIBLE);
			colorFlButton.setVisibility(View.VISIBLE);
		}

		defaultActivityListEntries = getResources().getStringArray(R.array.defaultActivityListFlArray);
		TextSizeAdapter defaultActivityListAdapter = new TextSizeAdapter(this, android.R.layout.simple_spinner_item, defaultActivityListEntries);
		defaultActivityListFlSpinner.setAdapter(defaultActivityListAdapter);
		defaultActivityListFlSpinner.setSelection(0);

		if (isProVersion) {
			defaultActivityListFlSpinner.setVisibility(View.VISIBLE);
			defaultActivityListFlLabel.setVisibility(View.VISIBLE);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(OutlineEdit.this);
		// The preference is stored as a string and parsed here; a value that is not an integer
		// throws NumberFormatException.
		fontSize = (new Integer(prefs.getString("fontSizeActivityEdit", new Integer(20).toString()))).intValue();

		useGoogleTasksSync = prefs.getBoolean("useGoogleTasksSync", false);

		tasksSingleLevel = ! prefs.getBoolean("isTasksMultiLevel", false);
		
		// Must run after the spinners have adapters, because it selects positions in them, and
		// after fontSize is read, because it sizes the widgets from it.
		populateField();

		// Passes the outline id and the current level colors to OutlineLevelColors;
		// onActivityResult stores the returned colors in outline, and they reach the database only
		// on the next save.
		colorFlButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), OutlineLevelColors.class);
				i.putExtra("outline_id", outline.getOutlineId());
				i.putExtra("colorsLevelForeground", outline.getColorsLevelForeground());
				i.putExtra("colorsLevelBackground", outline.getColorsLevelBackground());
				startActivityForResult(i, ACTIVITY_LEVEL_COLORS);
			}
		});

		// Only warns and never changes the checkbox: unchecking warns about converting rich text
		// to plain text for 6000 ms, and checking warns for 5000 ms when the selected sync value
		// is anything other than "-".
		isRichTextCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (! isRichTextCheckBox.isChecked()) {
					Snackbar snack;
					snack = Snackbar.make(coordinatorLayout, getText(R.string.warnRichTextToPlainText), 6000);
					View view = snack.getView();
					TextView txtV = (TextView) view.findViewById(R.id.snackbar_text);
					txtV.setTextColor(ContextCompat.getColor(OutlineEdit.this,R.color.primary_text_dark_theme));
					((TextView) view.findViewById(R.id.snackbar_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
					snack.show();
				}
				if (isRichTextCheckBox.isChecked()) {
					// Uses the spinner's current position rather than the stored flag, so the
					// warning reflects a sync choice that has not been saved yet.
					String [] syncFlValues = getResources().getStringArray(R.array.syncFlArrayValues);
					String syncFlSelected = syncFlValues[syncFlSpinner.getSelectedItemPosition()];
					if ( ! syncFlSelected.equals("-")) {
						Snackbar snack;
						snack = Snackbar.make(coordinatorLayout, getText(R.string.warnRichTextAndSync), 5000);
						View view = snack.getView();
						TextView txtV = (TextView) view.findViewById(R.id.snackbar_text);
						txtV.setTextColor(ContextCompat.getColor(OutlineEdit.this,R.color.primary_text_dark_theme));
						((TextView) view.findViewById(R.id.snackbar_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                        snack.show();
					}
				}

			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String outlineName = outlineNameField.getText().toString();
				// An empty name, or one containing any of the characters shown in the toast, is
				// rejected and nothing is saved; for example a name like a:b matches the pattern.
				if (outlineName == null || outlineName.length() == 0) {
					Toast.makeText(OutlineEdit.this, getString(R.string.emptyOutlineName),
							Toast.LENGTH_SHORT).show();
				} else if (outlineName.matches(".*[/\\\\:*?\"><|].*")) {
					Toast.makeText(OutlineEdit.this, getString(R.string.specialCharacterOutlineName)+" /\\:*?\"><|",
							Toast.LENGTH_SHORT).show();
				} else {
					// The outline is written before any dialog appears, so cancelling a dialog
					// below leaves the screen open with the data already stored.
					saveState();
					OutlineEdit.this.setResult(RESULT_OK);

					// Only a sync flag that changed in this session to exactly googleTasks leads
					// to the Google Tasks dialogs; with a plain literal, matches is a whole-string
					// comparison.
					if ( ! outline.getSyncFl().equals(outlineSaved.getSyncFl()) 
							&& outline.getSyncFl().matches("googleTasks")
							) {

						// With single-level tasks enforced, the level-restriction dialog is shown
						// with its web link made clickable; its ok finishes, while its cancel or a
						// back-dismiss keeps the screen open.
						if (tasksSingleLevel == true) {
							AlertDialog alert;
							TextView tv = new TextView(OutlineEdit.this);
							tv.setPadding(5,5,5,5);
							String msg = "\r\n"
									+ getText(R.string.googleTasksLevelRestrictionWarning)
									+ "\r\n"
									+ "http://help.example/p/tutorial.html#680725052"
									;
							// The auto-finish hint is appended only when that option is off in the
							// saved outline.
							if (outline.getSyncFl().equals("googleTasks")
									&& outline.isAutoFinishBranch() != true) {
								msg += "\r\n\r\n" + getString(R.string.googleTasksUseAutoFinishBranch);
							}
							tv.setText(msg);
							Linkify.addLinks(tv, Linkify.WEB_URLS);
							alert = new AlertDialog.Builder(OutlineEdit.this).create();
							alert.setTitle(getText(R.string.googleTasksLevelRestriction));
							alert.setView(tv);
							alert.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											OutlineEdit.this.finish();
										}
									});
							alert.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});

							alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface arg0) {
								}
							});
							alert.show();

						}  else if (autoFinishBranchCheckBox.isChecked() != true) {
							AlertDialog.Builder alert = new AlertDialog.Builder(OutlineEdit.this);
							alert.setTitle(getText(R.string.prefsUseGoogleTasksSync));
							alert.setMessage(getText(R.string.googleTasksUseAutoFinishBranch));
							alert.setNeutralButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									OutlineEdit.this.finish();
								}
							});
							alert.show();
						} else {
							OutlineEdit.this.finish();
						}
					} else {

						// A filter that is empty or "-" means no filter is active, so the screen
						// finishes directly.
						if ( filterOutlinesHashTags.length() > 0	
								&& ! filterOutlinesHashTags.equals("-")
								) {

							// Tags are taken from name and note together, and each one is tested
							// as a substring of the whole filter string, so a tag counts if its
							// text appears anywhere in the filter.
							ArrayList<String> outlineTags = AppUtil.extractTags(outline.getOutlineName() + " " + outline.getOutlineNote());
							boolean hiddenOutline = false;
							for (int i=0; i< outlineTags.size(); i++) {
								if (filterOutlinesHashTags.contains(outlineTags.get(i))) {
									hiddenOutline = true;
								}
							}
							// When no tag matched, a dialog shows the filter and warns that the
							// outline will be hidden in the list; ok finishes, and cancel keeps
							// the screen open.
							if (hiddenOutline == false) {
								AlertDialog.Builder alert2 = new AlertDialog.Builder(OutlineEdit.this);
								alert2.setTitle(getText(R.string.menu_filter_outlines));
								alert2.setMessage(getText(R.string.outlineHiddenHashTagFilter) + "\n\n" + filterOutlinesHashTags);
								alert2.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										OutlineEdit.this.finish();
									}
								});
								alert2.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Canceled.
									}
								});
								alert2.show();
							} else {
								OutlineEdit.this.finish();
							}
						} else {
							OutlineEdit.this.finish();
						}

					}

				}

			}
		});

		// Nothing is written here; setting cancelled also blocks saveState if it is reached later.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				OutlineEdit.this.setResult(RESULT_CANCELED);
				cancelled = true;
				OutlineEdit.this.finish();
			}
		});
	} // onCreate

	/**
	 * Loads the outline for outlineId, or a new OutlineSettings when it is null, and copies every
	 * field into its widget; each spinner falls back to a default position when the stored value
	 * matches none of its values.
	 */
	private void populateField() {

		// Reset so saveState writes again for a freshly loaded outline.
		cancelled = false;

		// Default result until the ok or cancel handler sets one.
		setResult(RESULT_OK);

		if (outlineId != null) {
			outline = database.getOutline(outlineId);
		}
		else {
			outline = new OutlineSettings();
		}
		try {
			// outlineSaved is the snapshot of the stored values; saveState and the ok handler
			// compare against it to detect a changed sync flag or rich-text setting.
			outlineSaved = outline.clone();
		} catch (Exception e) {
			Log.e("outliner.OutlineEdit", "populateField(): exception when cloning to outlineSaved", e);
		}
		// The title and the name field both show the stored name, not any later edits.
		this.setTitle(getString(R.string.outline) + " " 
					+ outline.getOutlineName());
		outlineNameField.setText(outline.getOutlineName());
    	// Links in the note are detected on setText and made clickable by the custom movement
    	// method while the field stays editable.
    	outlineNoteField.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
    	outlineNoteField.setMovementMethod(ClickableSpanMovementMethod.getInstance());		
		outlineNoteField.setText(outline.getOutlineNote());

		if (outline.isQuickEdit() == true) {
			quickEditCheckBox.setChecked(true);	
		} else {
			quickEditCheckBox.setChecked(false);
		}

		if (outline.isShowActivityNote() == true) {
			showActivityNoteCheckBox.setChecked(true);	
		} else {
			showActivityNoteCheckBox.setChecked(false);
		}

		if (outline.isShowDueDat() == true) {
			showDueDateCheckBox.setChecked(true);	
		} else {
			showDueDateCheckBox.setChecked(false);
		}
		
		if (outline.isShowFinished() == true) {
			showFinishedCheckBox.setChecked(true);	
		} else {
			showFinishedCheckBox.setChecked(false);
		}

		if (outline.isAutoFinishBranch() == true) {
			autoFinishBranchCheckBox.setChecked(true);	
		} else {
			autoFinishBranchCheckBox.setChecked(false);
		}

		if (outline.isRichText() == true) {
			isRichTextCheckBox.setChecked(true);	
		} else {
			isRichTextCheckBox.setChecked(false);
		}

		String [] fontSizeValues = getResources().getStringArray(R.array.fontSizeArrayValues);
		// Position 2 is the fallback when the stored size matches no value; the loop does not
		// break, so the last matching position wins. A value entry that is not an integer throws
		// NumberFormatException.
		activityNameTextSizeSpinner.setSelection(2);
		for (int i=0; i< fontSizeValues.length; i++) {
			Integer fontSizeValue = new Integer(fontSizeValues[i]);
			if (outline.getActivityNameTextSize() == fontSizeValue.intValue()) {
				activityNameTextSizeSpinner.setSelection(i);
			}
		}

		String [] syncFlValues = getResources().getStringArray(R.array.syncFlArrayValues);
		// Position 0 is the fallback for a flag that has no match in syncFlArrayValues.
		syncFlSpinner.setSelection(0);
		for (int i=0; i< syncFlValues.length; i++) {
			if (outline.getSyncFl().compareTo(syncFlValues[i]) == 0 ) {
				syncFlSpinner.setSelection(i);
			}
		}
		// String.matches needs the whole flag to match, so any flag ending in "File" hides the
		// sync controls; saveState then keeps the stored flag instead of reading the spinner.
		if (outline.getSyncFl().matches(".*File")) {
			syncFlSpinner.setVisibility(View.GONE);
			syncFlLabel.setVisibility(View.GONE);
		}

		String [] colorFlValues = getResources().getStringArray(R.array.colorFlArrayValues);
		// Position 0 is the fallback here as well, for a color flag that has no match.
		colorFlSpinner.setSelection(0);
		for (int i=0; i< colorFlValues.length; i++) {
			if (outline.getColorFl().compareTo(colorFlValues[i]) == 0 ) {
				colorFlSpinner.setSelection(i);
			}
		}
		
		String [] defaultActivityListValues = getResources().getStringArray(R.array.defaultActivityListFlArrayValues);
		// Position 0 is again the fallback, for a default list flag that has no match.
		defaultActivityListFlSpinner.setSelection(0);
		for (int i=0; i< defaultActivityListValues.length; i++) {
			if (outline.getDefaultActivityListFl().compareTo(defaultActivityListValues[i]) == 0 ) {
				defaultActivityListFlSpinner.setSelection(i);
			}
		}
		
		// Labels and buttons get fontSize - 5 and the note fontSize - 1; with the default 20 that
		// gives 15 sp labels, a 19 sp note and 20 sp fields and checkboxes.
		outlineNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);
		outlineNameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		outlineNoteLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);
		outlineNoteField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 1);
		quickEditCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		showDueDateCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		showActivityNoteCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		showFinishedCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		autoFinishBranchCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		isRichTextCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		activityNameTextSizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);
		syncFlLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);
		colorFlLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);
		colorFlButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);
		defaultActivityListFlLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 5);
	} // populateField
	
	/**
	 * Request code shared by the colorFlButton launch and onActivityResult.
	 */
	private static final int ACTIVITY_LEVEL_COLORS = 1;
	
	/**
	 * Anchor for the rich-text snackbars; assigned in onCreate.
	 */
	private CoordinatorLayout coordinatorLayout;


	/**
	 * A null intent returns early even on RESULT_OK, so the colors change only when the child
	 * returns data; a missing key sets that color to null, since Bundle.getString returns null for
	 * absent keys.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (intent == null) {
			return;
		} else if (requestCode == ACTIVITY_LEVEL_COLORS && resultCode == RESULT_OK) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				outline.setColorsLevelForeground(extras.getString("colorsLevelForeground"));
				outline.setColorsLevelBackground(extras.getString("colorsLevelBackground"));
			}
		}
    }

	 /**
	  * Ctrl+O acts as ok and Ctrl+L as cancel on key-down only, so the matching key-up goes to
	  * normal dispatch; every other key passes to the superclass.
	  */
	 @Override
	 public boolean dispatchKeyEvent(KeyEvent event) {
	  
	  int keyEvent =      event.getKeyCode() ;
	  
	  if (  
	    event.getAction() == KeyEvent.ACTION_DOWN 
	    && event.isCtrlPressed() 
	    && keyEvent == KeyEvent.KEYCODE_O
	   ) {
	    Log.i("outliner.OutlineEdit", "dispatchKeyEvent(), keyCode/isShiftPressed()/isCtrlPressed()/event.getAction(): "
	      + keyEvent
	      + event.isShiftPressed()
	      + event.isCtrlPressed()
	      + event.getAction()
	      );
		okButton.callOnClick();
	    return true;    // consume event
	  } else if (  
	    event.getAction() == KeyEvent.ACTION_DOWN 
	    && event.isCtrlPressed() 
	    && keyEvent == KeyEvent.KEYCODE_L
	    ) {
	    Log.i("outliner.OutlineEdit", "dispatchKeyEvent(), keyCode/isShiftPressed()/isCtrlPressed()/event.getAction(): "
	      + keyEvent
	      + event.isShiftPressed()
	      + event.isCtrlPressed()
	      + event.getAction()
	      );
	    cancelButton.callOnClick();
	    return true; // consume event
	  } else {
	    return super.dispatchKeyEvent(event);
	  }
	 }  // dispatchKeyEvent

	@Override
	protected void onPause() {
		super.onPause();
	} 

	@Override
	protected void onResume() {
		  super.onResume();
		  // The language is applied again on every resume, in addition to the call in onCreate.
		  AppUtil.applyLanguage(this);
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save the contents in the Bundle.
		outState.putSerializable("_id", outlineId); 
		// Only the id and the filter are saved; everything else is reloaded from the database by
		// populateField.
		outState.putSerializable("filterOutlinesHashTags", filterOutlinesHashTags);
	}

	/**
	 * Back saves the outline the same way as the ok button.
	 */    
	@Override
    public void onBackPressed() {
        // Because it goes through the ok handler, Back stays on the screen when validation fails
        // or when a warning dialog is cancelled.
        Log.i("outliner.OutlineEdit", "BackButton pressed");

		okButton.callOnClick();
	} 

	/**
	 * Copies every widget into outline, clears sync state if the sync flag changed, marks a
	 * text-format conversion, then inserts or updates. The ok handler rejects invalid names before
	 * calling it, so the toasts below are not reached from that path.
	 */
	private void saveState() {
		if (cancelled != true) {
			Log.i("outliner.OutlineEdit", "saveState()");
			
			String outlineName = outlineNameField.getText().toString();
			if (outlineName == null || outlineName.length() == 0) {
				Toast.makeText(OutlineEdit.this, getString(R.string.emptyOutlineName), Toast.LENGTH_SHORT).show();
			}
			if (outlineName.matches(".*[/\\\\:*?\"><|].*")) {
				Toast.makeText(OutlineEdit.this, getString(R.string.specialCharacterOutlineName)+" /\\:*?\"><|", Toast.LENGTH_SHORT).show();
			}
			outline.setOutlineName(outlineNameField.getText().toString());
			outline.setOutlineNote(outlineNoteField.getText().toString());
			
			if (quickEditCheckBox.isChecked()) {
				outline.setQuickEdit(true);
			} else {
				outline.setQuickEdit(false);
			}

			if (showActivityNoteCheckBox.isChecked()) {
				outline.setShowActivityNote(true);	
			} else {
				outline.setShowActivityNote(false);
			}

			if (showDueDateCheckBox.isChecked()) {
				outline.setShowDueDat(true);	
			} else {
				outline.setShowDueDat(false);
			}

			if (showFinishedCheckBox.isChecked()) {
				outline.setShowFinished(true);	
			} else {
				outline.setShowFinished(false);
			}
			
			if (autoFinishBranchCheckBox.isChecked()) {
				outline.setAutoFinishBranch(true);	
			} else {
				outline.setAutoFinishBranch(false);
			}

			if (isRichTextCheckBox.isChecked()) {
				outline.setRichText(true);	
			} else {
				outline.setRichText(false);
			}

			String [] fontSizeValues = getResources().getStringArray(R.array.fontSizeArrayValues);
			// The selected position indexes the values array; for example position 1 picks
			// fontSizeArrayValues[1], which is parsed to an int.
			String activityNameTextSizeSelected = fontSizeValues[activityNameTextSizeSpinner.getSelectedItemPosition()];
			outline.setActivityNameTextSize((new Integer(activityNameTextSizeSelected)).intValue());

			// Flags ending in File keep their stored value, since populateField hides their
			// spinner.
			if ( ! outline.getSyncFl().matches(".*File")) {
				String [] syncFlValues = getResources().getStringArray(R.array.syncFlArrayValues);
				String syncFlSelected = syncFlValues[syncFlSpinner.getSelectedItemPosition()];
				outline.setSyncFl(syncFlSelected);
			}
			
			String [] colorFlValues = getResources().getStringArray(R.array.colorFlArrayValues);
			String colorFlSelected = colorFlValues[colorFlSpinner.getSelectedItemPosition()];
			outline.setColorFl(colorFlSelected);

			String [] defaultActivityListFlValues = getResources().getStringArray(R.array.defaultActivityListFlArrayValues);
			String defaultActivityListFlSelected = defaultActivityListFlValues[defaultActivityListFlSpinner.getSelectedItemPosition()];
			outline.setDefaultActivityListFl(defaultActivityListFlSelected);
			
			outline.setLastModDt(AppUtil.now());
			
			// Compared against the snapshot taken at load, so switching away and back within one
			// edit counts as unchanged and keeps the sync data.
			if ( !  outline.getSyncFl().equals(outlineSaved.getSyncFl())) {
				// reset all obsolete sync values
				Log.i("outliner.OutlineEdit", "saveState(), adjust obsolete sync values");
				// Leaving googleTasks starts a background deletion of the task list whose id was
				// held in the old syncInfo, then this thread sleeps 500 ms before continuing.
				if (outlineSaved.getSyncFl().matches("googleTasks")) {
					if (outline.getSyncInfo() != null && outline.getSyncInfo().length() > 0) {
						new GoogleTasksCleanupTask(outlineSaved.getSyncInfo()).execute();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// The sync id and sync info fields are cleared so the new target starts fresh; a
				// stored outline, with an id above 0, also has its activities' sync data reset.
				outline.setSyncId(0);
				outline.setSyncInfo(null);
				outline.setLastSyncInfo1(null);
				outline.setLastSyncInfo2(null);
				outline.setLastSyncInfo3(null);
				outline.setLastSyncDt(null);
                if (outline.getOutlineId() > 0) {
                    database.resetActivitySync(outline.getOutlineId());
                }				
			}

			// mark the outline for converting its branches between plain text and rich text
			if (outlineId != null && outline.isRichText() != outlineSaved.isRichText()) {
				// Only existing outlines get a marker. Plain to rich sets txt_to_html and rich to
				// plain sets html_to_txt; it is written after the sync reset above, which clears
				// lastSyncInfo3, so a sync change in the same save does not erase it.
				if (outline.isRichText() == true && outlineSaved.isRichText() == false ) {
				    outline.setLastSyncInfo3("txt_to_html");
				} else {
					outline.setLastSyncInfo3("html_to_txt"); 
				}
			}
			
			if (useGoogleTasksSync == false) {
				if (outline.getSyncFl().matches("googleTasks")) {
					// google tasks sync is switched off in the preferences but this outline is still synced with google tasks
					Toast.makeText(OutlineEdit.this, getString(R.string.googleTasksSyncCheckPreferences), Toast.LENGTH_LONG).show();
					Toast.makeText(OutlineEdit.this, getString(R.string.googleTasksSyncCheckPreferences), Toast.LENGTH_LONG).show();
				}				
			}
			
			// If the insert returns an id that is not above 0, outlineId stays null and a later
			// save tries to insert again.
			if (outlineId == null) {
				long id = database.insertOutline(outline);
				if (id > 0) {
					outlineId = id;
					outline.setOutlineId(outlineId);
				}
			} 
			else {
				outline.setOutlineId(outlineId);
				database.updateOutline(outline);
			}
		}
	} // saveState

	/**
	 * Deletes a Google Tasks list off the UI thread; onPostExecute ignores the boolean result.
	 */
	private class GoogleTasksCleanupTask extends AsyncTask<Void, Void, Boolean> {

	    String taskListId;
	    
	    public GoogleTasksCleanupTask(String taskListId) {
	        this.taskListId = taskListId;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	        GoogleTasksSync googleTasksSync = new GoogleTasksSync(getApplicationContext());
	        return googleTasksSync.deleteTaskList(taskListId);
	    }

	    @Override
	    protected void onPostExecute(Boolean googleTasksSyncOK) {
	    }

	}    
	
	/**
	 * Adds ok as item 1 and cancel as item 2, both always shown in the toolbar; ok also shows its
	 * text.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, R.string.ok).setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, 2, 0, R.string.cancel).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		MenuItemCompat.setShowAsAction( menu.findItem(1), MenuItem.SHOW_AS_ACTION_ALWAYS| MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		MenuItemCompat.setShowAsAction( menu.findItem(2), MenuItem.SHOW_AS_ACTION_ALWAYS );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ok and home return the result of callOnClick, which is true because a listener is
		// attached; case 2 repeats the cancel button's steps.
		switch (item.getItemId()) {
		case 1:
			return okButton.callOnClick();
		case 2:
			// Cancel all changes and return to overview
			OutlineEdit.this.setResult(RESULT_CANCELED);
			cancelled = true;
			OutlineEdit.this.finish();
			return true;
		case android.R.id.home:
			return okButton.callOnClick();
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Used by all four spinners despite its name; it sizes each row's text1 view to the static
     * fontSize at draw time.
     */
    static class TextSizeAdapter extends ArrayAdapter {

        public TextSizeAdapter(Context ctx, int txtViewResourceId,
                               Object[] objects) {
            super(ctx, txtViewResourceId, objects);
        } // constructor

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            // Built from getView rather than a dropdown layout, so dropdown rows reuse
            // simple_spinner_item, padded 2 px left, 8 dp top and right, and 8 px bottom.
            View row =  super.getView(position, cnvtView, prnt);
            TextView textView = (TextView) row.findViewById(android.R.id.text1);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            textView.setPadding(2, AppUtil.dpToPx(getContext(), 8),  AppUtil.dpToPx(getContext(), 8),  8);
            return row;
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            View row =  super.getView(pos, cnvtView, prnt);
            TextView textView = (TextView) row.findViewById(android.R.id.text1);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            return row;
        } // getView().

    } // class adapter for spinner entries

	@Override
	protected void onStart() {
		super.onStart();

		// Reads outline, so populateField in onCreate must already have loaded it.
		Toolbar toolbar =   findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The built-in title is hidden; the custom title and description views show the outline
        // name and the outline label instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.linear_layout_toolbar);
        toolbarLayout.setVisibility(View.VISIBLE);

        TextView txtToolbar = (TextView) findViewById(R.id.title_toolbar);
        txtToolbar.setVisibility(View.VISIBLE);
        txtToolbar.setText(outline.getOutlineName());

        TextView txtToolbarDescription = (TextView) findViewById(R.id.title_descripton_toolbar);
		txtToolbarDescription.setVisibility(View.VISIBLE);
		txtToolbarDescription.setText(getString(R.string.outline));

	}
}
