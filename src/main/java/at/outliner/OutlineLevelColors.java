/*
 * Lets the user pick text colors for six outline levels and hands them back to the caller as
 * result extras. The working state is colorsLevelForeground, a comma-separated list of six int
 * colors that every label refresh and picker reads and that every pick rebuilds.
 * colorsLevelBackground is only passed through or nulled, never built here. On start the two
 * strings come from saved instance state, or from the launching intent on a fresh start. OK, back
 * and the toolbar arrow return them with RESULT_OK, and Cancel returns RESULT_CANCELED. A personal
 * set can be saved to and loaded from default shared preferences.
 */
package at.outliner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import app.util.AppUtil;
import app.util.ColorPickerDialog;

/**
 * OutlineLevelColors
 *
 * activity for individual level colors
 */
public class OutlineLevelColors extends AppCompatActivity {

	private TreepadDatabase database;
	private OutlineSettings outline;
	/**
	 * Positive only when launched for a stored outline; it is used just to put that outline's name
	 * in the title.
	 */
	private Long outlineId;
	
	/**
	 * Null means no explicit colors. Otherwise it holds six comma-separated signed ints, one per
	 * level from 1 to 6, in the order the labels are read.
	 */
	private String colorsLevelForeground = null;
	private String colorsLevelBackground = null;
	
	private SharedPreferences prefs;
	private String themePref;

	private TextView level1Label;
	private Button level1ForegroundButton;
	private TextView level2Label;
	private Button level2ForegroundButton;
	private TextView level3Label;
	private Button level3ForegroundButton;
	private TextView level4Label;
	private Button level4ForegroundButton;
	private TextView level5Label;
	private Button level5ForegroundButton;
	private TextView level6Label;
	private Button level6ForegroundButton;
	
	private Button okButton;
	private Button resetButton;
	private Button  cancelButton;
	
	/**
	 * Lets the anonymous listeners pass the activity as a Context, since inside them this is the
	 * listener.
	 */
	private OutlineLevelColors self = this;

	/**
	 * Set by both cancel paths and cleared on every view refresh.
	 */
	private boolean cancelled = false;
	
 
	/**
	 * Re-applies the stored color string to all six labels and sizes every control from
	 * OutlineEdit.fontSize. Labels use that size and buttons use four sp less; with fontSize 18,
	 * labels get 18sp and buttons 13sp. Called after create, reset and load, so the labels always
	 * show what colorsLevelForeground now means, including null.
	 */
	private void updateLevelViews() {
		cancelled = false;
		// The second argument is the level index, 1 to 6, matching the label's position in the
		// comma list.
		level1Label.setTextColor(OutlineSettings.getThemeColor(colorsLevelForeground, 1, themePref, this));
		level1Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize);
		level1ForegroundButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize-5);
		level2Label.setTextColor(OutlineSettings.getThemeColor(colorsLevelForeground, 2, themePref, this));
		level2Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize);
		level2ForegroundButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize-5);
		level3Label.setTextColor(OutlineSettings.getThemeColor(colorsLevelForeground, 3, themePref, this));
		level3Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize);
		level3ForegroundButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize-5);
		level4Label.setTextColor(OutlineSettings.getThemeColor(colorsLevelForeground, 4, themePref, this));
		level4Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize);
		level4ForegroundButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize-5);
		level5Label.setTextColor(OutlineSettings.getThemeColor(colorsLevelForeground, 5, themePref, this));
		level5Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize);
		level5ForegroundButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize-5);
		level6Label.setTextColor(OutlineSettings.getThemeColor(colorsLevelForeground, 6, themePref, this));
		level6Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize);
		level6ForegroundButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize-5);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize-5);
		resetButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize-5);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, OutlineEdit.fontSize-5);
	}
	
 
	void finishWithOk() {
		// Logs the six label colors as hex next to the stored string, so a mismatch between the
		// two can be seen.
		Log.i("OutlineLevelColors", "finishWithOk(), colorsLevelForeground: "+colorsLevelForeground+" "+AppUtil.colorToHex(level1Label.getCurrentTextColor())+" "+AppUtil.colorToHex(level2Label.getCurrentTextColor())+" "+AppUtil.colorToHex(level3Label.getCurrentTextColor())+" "+AppUtil.colorToHex(level4Label.getCurrentTextColor())+" "+AppUtil.colorToHex(level5Label.getCurrentTextColor())+" "+AppUtil.colorToHex(level6Label.getCurrentTextColor()));
		Bundle bundle = new Bundle();
		// These keys are what the caller reads back; a null string is put too, which the caller
		// receives as a null extra.
		bundle.putString("colorsLevelForeground", this.colorsLevelForeground);
		bundle.putString("colorsLevelBackground", this.colorsLevelBackground);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}
	
	/********************* events for hardware buttons ********************************************/
	
	/**
	 * onBackPressed
	 * 
	 * emulate OK button
	 */
	public void onBackPressed() {
		// Back keeps the picked colors rather than discarding them; only the Cancel paths discard.
		finishWithOk();
	}

	
	/********************* activity life cycle **  *****************************************************/
	
	/**
	 * onCreate()
	 * 
	 * create this activity through the standard super.onCreate
	 */
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Language and theme are applied before the layout is inflated, and the theme name
		// returned is used to style the status and navigation bars.
		AppUtil.applyLanguage(this);
		String theme = AppUtil.applyTheme(this);
		setContentView(R.layout.outline_level_colors);
		Toolbar toolbar = findViewById(R.id.toolbar);
		AppUtil.applyStatusAndNavigationBar(theme, this, toolbar);
		level1Label = (TextView)  findViewById(R.id.level1Label);
		level1ForegroundButton = (Button)  findViewById(R.id.level1ForegroundButton);
		level2Label = (TextView)  findViewById(R.id.level2Label);
		level2ForegroundButton = (Button)  findViewById(R.id.level2ForegroundButton);
		level3Label = (TextView)  findViewById(R.id.level3Label);
		level3ForegroundButton = (Button)  findViewById(R.id.level3ForegroundButton);
		level4Label = (TextView)  findViewById(R.id.level4Label);
		level4ForegroundButton = (Button)  findViewById(R.id.level4ForegroundButton);
		level5Label = (TextView)  findViewById(R.id.level5Label);
		level5ForegroundButton = (Button)  findViewById(R.id.level5ForegroundButton);
		level6Label = (TextView)  findViewById(R.id.level6Label);
		level6ForegroundButton = (Button)  findViewById(R.id.level6ForegroundButton);

		this.okButton = (Button) this.findViewById(R.id.ok);
		this.resetButton = (Button) this.findViewById(R.id.reset_level_colors_button);
		this.cancelButton = (Button) this.findViewById(R.id.cancel);
		
		// check if paused activity is resumed, or a new activity is created
		outlineId = (icicle == null) ?	null :
			(Long) icicle.getSerializable("outline_id");
		// The outline id is never written to the saved state, so after a recreation it always
		// comes from the intent again.
		if (outlineId == null) {
			Bundle extras = getIntent().getExtras();
			// getLong yields 0 when the key is absent, and 0 fails the positive check below, so no
			// outline is loaded.
			outlineId = extras != null ? extras.getLong("outline_id")
					: null;
		}
		
		// if colors are coming from preferences set of new activity, or a new activity is created
		colorsLevelForeground = (icicle == null) ?	null :
			(String) icicle.getSerializable("colorsLevelForeground");
		// Tests icicle rather than the value, so a recreated activity keeps its saved string even
		// when it is null after a reset, instead of reverting to the colors it was launched with.
		if (icicle == null) {
			Bundle extras = getIntent().getExtras();
			colorsLevelForeground = extras != null ? extras.getString("colorsLevelForeground")
					: null;
		}
		colorsLevelBackground = (icicle == null) ?	null :
			(String) icicle.getSerializable("colorsLevelBackground");
		if (icicle == null) {
			Bundle extras = getIntent().getExtras();
			colorsLevelBackground = extras != null ? extras.getString("colorsLevelBackground")
					: null;
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme preference, with its default, is passed to every getThemeColor call so that
		// level colors fit the current theme.
		themePref = prefs.getString("themes", "LightThemeSelector");
		
		// open database
		this.database = new TreepadDatabase(this);
		// The database is opened only to read the outline for the title.
		this.database.openDatabase();
		// initialize & read current outline
			if ((outlineId != null) && (outlineId > 0L)) {
				outline = database.getOutline(this.outlineId);
				setTitle(getString(R.string.levelColors)+" "+outline.getOutlineName());
			}

		level1ForegroundButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The picker starts from the color currently stored for this level, which
					// matches the label because updateLevelViews painted it from the same string.
					new ColorPickerDialog(self, OutlineSettings.getThemeColor(colorsLevelForeground, 1, themePref, self), new ColorPickerDialog.OnColorSelectedListener() {
						public void onColorSelected(int color) {
							level1Label.setTextColor(color);
							// Rebuilt from all six labels, not just the changed one, so after any
							// pick the string holds six explicit colors, even for levels still
							// showing theme colors. Ints print signed: opaque red 0xFFFF0000 gives
							// -65536 and opaque black gives -16777216, e.g.
							// "-65536,-16777216,...".
							colorsLevelForeground = level1Label.getCurrentTextColor()+","+level2Label.getCurrentTextColor()+","+level3Label.getCurrentTextColor()+","+level4Label.getCurrentTextColor()+","+level5Label.getCurrentTextColor()+","+level6Label.getCurrentTextColor();
							Log.i("OutlineLevelColors",  "colorChanged() 1, colorsLevelForeground: "+colorsLevelForeground);
						}
					}).show();
				}
			});
		level2ForegroundButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					new ColorPickerDialog(self, OutlineSettings.getThemeColor(colorsLevelForeground, 2, themePref, self), new ColorPickerDialog.OnColorSelectedListener() {
						public void onColorSelected(int color) {
							level2Label.setTextColor(color);
							colorsLevelForeground = level1Label.getCurrentTextColor()+","+level2Label.getCurrentTextColor()+","+level3Label.getCurrentTextColor()+","+level4Label.getCurrentTextColor()+","+level5Label.getCurrentTextColor()+","+level6Label.getCurrentTextColor();
							Log.i("OutlineLevelColors",  "colorChanged() 2, colorsLevelForeground: "+colorsLevelForeground);	
						}
					}).show();
				}
			});
		level3ForegroundButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					new ColorPickerDialog(self, OutlineSettings.getThemeColor(colorsLevelForeground, 3, themePref, self), new ColorPickerDialog.OnColorSelectedListener() {
						public void onColorSelected(int color) {
							level3Label.setTextColor(color);
							colorsLevelForeground = level1Label.getCurrentTextColor()+","+level2Label.getCurrentTextColor()+","+level3Label.getCurrentTextColor()+","+level4Label.getCurrentTextColor()+","+level5Label.getCurrentTextColor()+","+level6Label.getCurrentTextColor();
							Log.i("OutlineLevelColors",  "colorChanged() 3, colorsLevelForeground: "+colorsLevelForeground);
						}
					}).show();
				}
			});
		level4ForegroundButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					new ColorPickerDialog(self, OutlineSettings.getThemeColor(colorsLevelForeground, 4, themePref, self), new ColorPickerDialog.OnColorSelectedListener() {
						public void onColorSelected(int color) {
							level4Label.setTextColor(color);
							colorsLevelForeground = level1Label.getCurrentTextColor()+","+level2Label.getCurrentTextColor()+","+level3Label.getCurrentTextColor()+","+level4Label.getCurrentTextColor()+","+level5Label.getCurrentTextColor()+","+level6Label.getCurrentTextColor();
							Log.i("OutlineLevelColors",  "colorChanged() 4, colorsLevelForeground: "+colorsLevelForeground);
						}
					}).show();
				}
			});
		level5ForegroundButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					new ColorPickerDialog(self, OutlineSettings.getThemeColor(colorsLevelForeground, 5, themePref, self), new ColorPickerDialog.OnColorSelectedListener() {
						public void onColorSelected(int color) {
							level5Label.setTextColor(color);
							colorsLevelForeground = level1Label.getCurrentTextColor()+","+level2Label.getCurrentTextColor()+","+level3Label.getCurrentTextColor()+","+level4Label.getCurrentTextColor()+","+level5Label.getCurrentTextColor()+","+level6Label.getCurrentTextColor();
							Log.i("OutlineLevelColors",  "colorChanged() 5, colorsLevelForeground: "+colorsLevelForeground);
						}
					}).show();
				}
			});
		level6ForegroundButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					new ColorPickerDialog(self, OutlineSettings.getThemeColor(colorsLevelForeground, 6, themePref, self), new ColorPickerDialog.OnColorSelectedListener() {
						public void onColorSelected(int color) {
							level6Label.setTextColor(color);
							colorsLevelForeground = level1Label.getCurrentTextColor()+","+level2Label.getCurrentTextColor()+","+level3Label.getCurrentTextColor()+","+level4Label.getCurrentTextColor()+","+level5Label.getCurrentTextColor()+","+level6Label.getCurrentTextColor();
							Log.i("OutlineLevelColors",  "colorChanged() 6, colorsLevelForeground: "+colorsLevelForeground);
						}
					}).show();
				}
			});

		
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finishWithOk();
			}
		});

		// Nulls both strings, so the background colors are dropped too, then repaints the labels
		// from the null foreground.
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				colorsLevelForeground = null;
				colorsLevelBackground = null;
				// set colors of TextViews
				updateLevelViews();
			}
		});		
		// Returns no data, so the caller keeps whatever colors it had before launching.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancelled = true;
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Paints the labels once all views and both color strings are set, because
		// updateLevelViews reads every one of them.
		updateLevelViews();
	}
	
	/**
	 * Consecutive ids from Menu.FIRST; they must stay distinct because onOptionsItemSelected
	 * switches on them.
	 */
	private static final int OK_ID = Menu.FIRST;
	private static final int RESET_ID = Menu.FIRST+1;
	private static final int CANCEL_ID = Menu.FIRST+2;
	private static final int SAVE_PERSONAL_ID = Menu.FIRST+3;
	private static final int LOAD_PERSONAL_ID = Menu.FIRST+4;
	
	/**
	 * onCreateOptionsMenu
	 * 
	 * before menu is shown, initiate the items
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item;
		item = menu.add(0, OK_ID, 0, R.string.ok);
	    item.setIcon(android.R.drawable.ic_menu_save);
		item = menu.add(0, CANCEL_ID, 0, R.string.cancel);
	    item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	    item = menu.add(0, RESET_ID, 0, R.string.resetLevelColors);
	    item = menu.add(0, SAVE_PERSONAL_ID, 0, R.string.savePersonalLevelColors);   	    
	    item = menu.add(0, LOAD_PERSONAL_ID, 0, R.string.loadPersonalLevelColors);
	
		// Only OK and Cancel are forced onto the toolbar; reset and the personal save and load
		// items stay in the overflow menu.
		MenuItemCompat.setShowAsAction(menu.findItem(OK_ID), MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.findItem(CANCEL_ID), MenuItem.SHOW_AS_ACTION_ALWAYS);
	
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only the two color strings are saved; onCreate reads them back with getSerializable under
	 * the same keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("colorsLevelForeground", colorsLevelForeground);
		outState.putString("colorsLevelBackground", colorsLevelBackground);
	}

	/**
	 * onOptionsItemSelected
	 * 
	 * when item in options menu is slected
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences.Editor editor;
		switch (item.getItemId()) {
		case RESET_ID:
			colorsLevelForeground = null;
			colorsLevelBackground = null;
			updateLevelViews();
			return true;
		case OK_ID:
			finishWithOk();
			return true;
		case SAVE_PERSONAL_ID:
        	// Putting a null string in SharedPreferences removes the key, so saving right after a
        	// reset erases the stored personal set.
        	editor = prefs.edit();
        	editor.putString("colorsLevelForeground", colorsLevelForeground);
        	editor.putString("colorsLevelBackground", colorsLevelBackground);
        	// commit writes synchronously, so the confirmation toast appears only after the write
        	// has returned.
        	editor.commit();
    	    Toast.makeText(getApplicationContext(), getString(R.string.personalLevelColorsSaved), Toast.LENGTH_LONG).show();
    	    Log.i("OutlineLevelColors", "LevelColors saved: "+colorsLevelForeground);
			return true;
		case LOAD_PERSONAL_ID:
            // If nothing was ever saved, both strings become null, which looks the same as a
            // reset.
            colorsLevelForeground = prefs.getString("colorsLevelForeground", null);
            colorsLevelBackground = prefs.getString("colorsLevelBackground", null);
            updateLevelViews();
    	    Toast.makeText(getApplicationContext(), getString(R.string.personalLevelColorsLoaded), Toast.LENGTH_LONG).show();
    	    Log.i("OutlineLevelColors", "LevelColors loaded: "+colorsLevelForeground);
			return true;
		case CANCEL_ID:
			cancelled = true;
			setResult(RESULT_CANCELED);
			finish();
			return true;
		// The toolbar back arrow arrives here and, like the back key, keeps the picked colors.
		case android.R.id.home:
			finishWithOk();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("OutlineLevelColors","enable actionBar/toolBar");
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar is made the support action bar on every start; its navigation icon is what
		// produces the home item handled in onOptionsItemSelected.
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
	}
	
}
