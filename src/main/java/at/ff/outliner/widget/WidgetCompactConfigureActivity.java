/*
 * Configuration screen for one compact home-screen widget: it reads the widget id from the
 * launching intent and fills spinners, a seek bar and checkboxes from that widget's stored values.
 * On save it writes the values back, refreshes the widget and returns RESULT_OK with the id.
 * Static get/set/clear helpers keep every value in one private SharedPreferences file, keyed as
 * "appwidget_" + id + a suffix, so they can be called without an instance. getThemeColor turns a
 * stored theme selector into concrete colors. onCreate sets a canceled result first, so backing
 * out or any early finish leaves the widget unconfigured.
 */
package at.ff.outliner.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;

import at.outliner.TreepadDatabase;
import at.outliner.OutlineSettings;
import at.outliner.R;

import app.util.AppUtil;

import databinding.WidgetCompactConfigureBinding;

import java.util.ArrayList;

public class WidgetCompactConfigureActivity extends AppCompatActivity
{
    /**
     * Holds the activity itself, assigned in the constructor, so the anonymous listeners can pass
     * a Context to the static helpers.
     */
    Context context;
    /**
     * Replaced in onCreate by the intent extra; onCreate finishes the activity if it is still
     * invalid after that read.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    CheckBox showActivityNoteCheckBox;
    CheckBox showDueDateCheckBox;
    AppCompatSeekBar transparencySeekBar;
    Spinner themeSpinner;
    Spinner outlineSpinner;
    Spinner activityListFlSpinner;
    Spinner fontSizeSpinner;
    /**
     * OutlineSettings objects from the database, in the same order as outlineNames, so one spinner
     * position indexes both lists.
     */
    ArrayList outlines;
    ArrayList outlineNames;
    TreepadDatabase database;
    /**
     * The default of 1 is overwritten in onCreate by the stored id, which is -1 when this widget
     * has none yet.
     */
    long outlineId = 1L;
    /**
     * Parallel to the themesArray labels shown in themeSpinner: the spinner position picks the
     * value that is stored and later given to getThemeColor.
     */
    private String[] themeValues;
    /**
     * A plain spinner position, stored unchanged under the "activityListFlId" key.
     */
    int activityListFlPosition = 0;
    private String themeSelector = "LightThemeSelector";
    /**
     * Overwritten in onCreate; getTransparency falls back to 100, not 0, when nothing is stored.
     */
    private int transparencyPerc = 0;
    private int fontSize = 16;
    private boolean showActivityNote = true;
    private boolean showDueDate = true;
    /**
     * Parallel to the fontSizeArray labels; each entry must parse with Integer.valueOf, because
     * save stores the parsed number rather than the position.
     */
    private String fontSizeValues[];
    TextView activityListFlLabel;
    TextView themeLabel;
    TextView transparencyLabel;

    public WidgetCompactConfigureActivity()
    {
        super();
        // Runs before onCreate, so context is usable by every listener and helper call made later.
        this.context = this;
    }

    OnClickListener saveListener = new OnClickListener()
    {
        // The preference writes come before the widget refresh. SharedPreferences.apply updates
        // the in-memory map at once and writes to disk later, so the refresh below already sees
        // the new values.
        @Override
        public void onClick(View v)
        {
            // For an ArrayAdapter the item id equals the position. This index works because
            // outlines and outlineNames are filled in the same order. With no outline to pick, the
            // stored id stays.
            if (outlines.size() > 0)
                outlineId = ((OutlineSettings) outlines.get((int) outlineSpinner.getSelectedItemId())).getOutlineId();
            setOutlineId(context, appWidgetId, outlineId);

            // The position is saved even when the spinner is hidden by the package check in
            // onCreate, so the stored or default position 0 carries through unchanged.
            activityListFlPosition = activityListFlSpinner.getSelectedItemPosition();
            setActivityListFlId(context, appWidgetId, activityListFlPosition);

            // The label at a given position and the value at the same index belong together, so
            // fontSizeValues needs at least as many entries as the spinner has items. Otherwise
            // this lookup throws.
            setFontSize(context, appWidgetId, Integer.valueOf(fontSizeValues[fontSizeSpinner.getSelectedItemPosition()]));

            // Stores the selector string itself, the same value getThemeColor switches on, not the
            // displayed label.
            setThemeSelector(context, appWidgetId, themeValues[themeSpinner.getSelectedItemPosition()]);

            // The seek bar's progress is stored directly as the percentage; the label shows that
            // same number with "%".
            setTransparency(context, appWidgetId, transparencySeekBar.getProgress());

            setShowActivityNote(context, appWidgetId, showActivityNoteCheckBox.isChecked());

            setShowDueDate(context, appWidgetId, showDueDateCheckBox.isChecked());

            // initialize widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Asks the widget's list view to reload its data before the provider rebuilds the
            // widget views.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widgetListView);
            WidgetCompactProvider.updateWidget(context, appWidgetManager, appWidgetId);

            // The host expects the widget id back in the result to finish adding the widget.
            Intent returnIntent = new Intent();
            returnIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    };

    /**
     * Closes without writing anything; the RESULT_CANCELED set early in onCreate is what the host
     * receives.
     */
    OnClickListener cancelListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };

    /**
     * Only keeps the transparency label in step while dragging. The progress field just mirrors
     * the latest value, and save reads the seek bar itself.
     */
    OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener()
    {
        int progress = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
        {
            progress = progressValue;
            // This builds the same text that onCreate sets for the stored value, e.g. progress 40
            // shows the transparency label followed by " - 40%".
            transparencyLabel.setText(getString(R.string.transparency) + " - " + progress + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };

    /**
     * Every key joins "appwidget_", the id and a suffix with no separator; e.g. widget 12 uses
     * "appwidget_12savedPosition". This helper is called whenever the outline or the activity list
     * choice changes, so a position from the old list is not reused.
     */
    static void clearSavedPosition(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("appwidget_" + appWidgetId + "savedPosition");
        editor.apply();
    }

    /**
     * Returns 0 when no position is stored for this widget.
     */
    static int getSavedPosition(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        int position = prefs.getInt("appwidget_" + appWidgetId + "savedPosition", 0);
        return position;
    }

    static void setSavedPosition(Context context, int appWidgetId, int savedPosition)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("appwidget_" + appWidgetId + "savedPosition", savedPosition);
        editor.apply();
    }

    static void clearShowActivityNote(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("appwidget_" + appWidgetId + "showActivityNote");
        editor.apply();
    }

    // get saved show activity note option
    static boolean getShowActivityNote(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        // Defaults to true, so a widget with no stored value shows the activity note.
        boolean showActivityNote = prefs.getBoolean("appwidget_" + appWidgetId + "showActivityNote", true);
        return showActivityNote;
    }

    // save show activity note option
    static void setShowActivityNote(Context context, int appWidgetId, boolean showActivityNote)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("appwidget_" + appWidgetId + "showActivityNote", showActivityNote);
        editor.apply();
    }

    /**
     * All three due-date helpers use the identical "showDueDat" suffix. Changing it in only one of
     * them would make reads miss the stored value and fall back to true.
     */
    static void clearShowDueDate(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("appwidget_" + appWidgetId + "showDueDat");
        editor.apply();
    }

    // get saved show due date option
    static boolean getShowDueDate(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        boolean showDueDate = prefs.getBoolean("appwidget_" + appWidgetId + "showDueDat", true);
        return showDueDate;
    }

    // save show due date option
    static void setShowDueDate(Context context, int appWidgetId, boolean showDueDate)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("appwidget_" + appWidgetId + "showDueDat", showDueDate);
        editor.apply();
    }

    static void clearThemeSelector(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("appwidget_" + appWidgetId + "themeSelector");
        editor.apply();
    }

    static String getThemeSelector(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        // Falls back to "LightThemeSelector", which matches the field's default in this activity.
        String themeSelector = prefs.getString("appwidget_" + appWidgetId + "themeSelector", "LightThemeSelector");
        return themeSelector;
    }

    static void setThemeSelector(Context context, int appWidgetId, String themeSelector)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appwidget_" + appWidgetId + "themeSelector", themeSelector);
        editor.apply();
    }

    static void clearTransparency(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("appwidget_" + appWidgetId + "transparencyPerc");
        editor.apply();
    }

    static int getTransparency(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        // With nothing stored this returns 100, so a new widget opens with the seek bar at 100.
        int transparencyPerc = prefs.getInt("appwidget_" + appWidgetId + "transparencyPerc", 100);
        return transparencyPerc;
    }

    static void setTransparency(Context context, int appWidgetId, int transparencyPerc)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("appwidget_" + appWidgetId + "transparencyPerc", transparencyPerc);
        editor.apply();
    }

    static void clearActivityListFlId(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("appwidget_" + appWidgetId + "activityListFlId");
        editor.apply();
    }

    static int getActivityListFlId(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        // The value is a spinner position, default 0; onCreate passes it straight to setSelection,
        // so it must stay within the length of viewArray.
        int position = prefs.getInt("appwidget_" + appWidgetId + "activityListFlId", 0);
        return position;
    }

    static void setActivityListFlId(Context context, int appWidgetId, int position)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("appwidget_" + appWidgetId + "activityListFlId", position);
        editor.apply();
    }

    static void clearFontSize(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("appwidget_" + appWidgetId + "fontSize");
        editor.apply();
    }

    static int getFontSize(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        // This holds the font size itself (default 16), not a spinner index.
        int fontSize = prefs.getInt("appwidget_" + appWidgetId + "fontSize", 16);
        return fontSize;
    }

    static void setFontSize(Context context, int appWidgetId, int fontSize)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("appwidget_" + appWidgetId + "fontSize", fontSize);
        editor.apply();
    }

    /**
     * First picks a background, text and accent color for the selector, then returns one of the
     * three chosen by the color name. "AutomaticThemeSelector" follows the system night mode read
     * from the uiMode bits. Any unknown selector gets a black background with dark-theme text but
     * a red accent, unlike Dark gray and Black, which use lime. Resources.getColor(int, Theme)
     * needs API level 23 or higher.
     */
    static int getThemeColor(Context context, String color, String themeSelector)
    {
        int colorToReturn = 0;
        int backgroundColor = 0;
        int textColor = 0;
        int textColorRed = 0;

        switch (themeSelector)
        {
            case "AutomaticThemeSelector":
            {
                // Night mode gives the Black theme's colors (lime accent), otherwise the Light
                // theme's colors (red accent).
                if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                {
                    backgroundColor = context.getResources().getColor(R.color.black, null);
                    textColor = context.getResources().getColor(R.color.primary_text_dark_theme, null);
                    textColorRed = context.getResources().getColor(R.color.lime, null);
                } else
                {
                    backgroundColor = context.getResources().getColor(R.color.cardview_light_background, null);
                    textColor = context.getResources().getColor(R.color.primary_text, null);
                    textColorRed = context.getResources().getColor(R.color.red, null);
                }
                break;
            }
            case "LightThemeSelector":
            {
                backgroundColor = context.getResources().getColor(R.color.cardview_light_background, null);
                textColor = context.getResources().getColor(R.color.primary_text, null);
                textColorRed = context.getResources().getColor(R.color.red, null);
                break;
            }
            case "DarkGrayThemeSelector":
            {
                backgroundColor = context.getResources().getColor(R.color.window_background_dark_gray_theme, null);
                textColor = context.getResources().getColor(R.color.primary_text_dark_theme, null);
                textColorRed = context.getResources().getColor(R.color.lime, null);
                break;
            }
            case "BlackThemeSelector":
            {
                backgroundColor = context.getResources().getColor(R.color.black, null);
                textColor = context.getResources().getColor(R.color.primary_text_dark_theme, null);
                textColorRed = context.getResources().getColor(R.color.lime, null);
                break;
            }
            case "ClassicThemeSelector":
            {
                backgroundColor = context.getResources().getColor(R.color.cardview_light_background, null);
                textColor = context.getResources().getColor(R.color.primary_text, null);
                textColorRed = context.getResources().getColor(R.color.red, null);
                break;
            }
            default:
            {
                backgroundColor = context.getResources().getColor(R.color.black, null);
                textColor = context.getResources().getColor(R.color.primary_text_dark_theme, null);
                textColorRed = context.getResources().getColor(R.color.red, null);
                break;
            }
        }

        // "backgroundColor" and "textColorRed" select those colors; any other name, including a
        // misspelled one, returns the text color. For example, ("textColorRed",
        // "DarkGrayThemeSelector") returns lime.
        switch (color)
        {
            case "backgroundColor":
            {
                colorToReturn = backgroundColor;
                break;
            }
            case "textColorRed":
            {
                colorToReturn = textColorRed;
                break;
            }
            default:
            {
                colorToReturn = textColor;
                break;
            }
        }

        return colorToReturn;
    }

    static void clearOutlineId(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("appwidget_" + appWidgetId + "outline_id");
        editor.apply();
    }

    static long getOutlineId(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        // -1 means no outline is stored. onCreate then matches no spinner entry and leaves the
        // first outline selected, and saving stores that outline's id.
        long outlineId = prefs.getLong("appwidget_" + appWidgetId + "outline_id", -1L);
        return outlineId;
    }

    static void setOutlineId(Context context, int appWidgetId, long outlineId)
    {
        SharedPreferences prefs = context.getSharedPreferences("at.ff.outliner.widget.WidgetCompact", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("appwidget_" + appWidgetId + "outline_id", outlineId);
        editor.apply();
    }

    /**
     * Raw-typed ArrayAdapter that enlarges spinner text to 20sp in both the closed view and the
     * drop-down list. It expects the item layout to contain android.R.id.text1, as
     * android.R.layout.simple_spinner_item does.
     */
    static class WidgetCompactSpinnerAdapter extends ArrayAdapter
    {
        public WidgetCompactSpinnerAdapter(Context context, int resource, Object[] objects)
        {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // Builds drop-down rows with super.getView, so they use the same simple_spinner_item
            // layout as the closed spinner. Padding is then added: 2 px left, 8 dp converted to
            // pixels for top and right, and 8 raw pixels at the bottom.
            View view = super.getView(position, convertView, parent);

            TextView textView = view.findViewById(android.R.id.text1);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
            textView.setPadding(2, AppUtil.dpToPx(getContext(), 8), AppUtil.dpToPx(getContext(), 8), 8);
            return view;
        }

        // Affects default (closed) state of the spinner
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            ((TextView) view.findViewById(android.R.id.text1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
            return view;
        }
    }

    /**
     * The order of steps matters. The canceled result is set before anything can finish the
     * activity, and the database must open before outlines are fetched. The widget id must be
     * valid before any per-widget value is read. Each control is filled from storage and then set
     * to its stored choice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("WidgetCompactConfigure", "onCreate");

        AppUtil.applyLanguage(this);

        // Any later finish() that happens before save, such as a database failure, a missing id or
        // the cancel button, reports cancellation to the widget host.
        setResult(RESULT_CANCELED);

        // initialize database
        database = new TreepadDatabase(context);

        try
        {
            database.openDatabase();
            Log.i("WidgetCompactConfigure", "database opened");
        } catch (SQLException e)
        {
            // On failure the activity finishes before any view is inflated, so no listener or
            // field below is set.
            Log.e("WidgetCompactConfigure", "open database not successful, finishing WidgetCompactConfigureActivity.onCreate(), e");
            finish();
            return;
        }

        // The theme is applied before the layout is inflated, and the returned theme name is then
        // used to style the status and navigation bars.
        String selectedTheme = AppUtil.applyTheme(this);

        WidgetCompactConfigureBinding binding = WidgetCompactConfigureBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        AppUtil.applyStatusAndNavigationBar(selectedTheme, this, (Toolbar) findViewById(R.id.toolbar));

        // build references to the views
        binding.saveButton.setOnClickListener(saveListener);
        binding.cancelButton.setOnClickListener(cancelListener);

        // get widget ID from intent
        Bundle extras = getIntent().getExtras();

        // With no extras, or no id extra, appWidgetId stays invalid and the check below ends the
        // activity.
        if (extras != null)
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            finish();
            return;
        }

        outlineId = getOutlineId(context, appWidgetId);

        outlineSpinner = binding.outlineSpinner;
        outlines = new ArrayList();
        // The returned list replaces the empty one passed in, so outlines holds whatever the
        // database call returns.
        outlines = database.fetchVisibleOutlines(outlines, "alphabetic", "");
        outlineNames = new ArrayList();

        // Names are added in the same order as outlines; the save listener relies on this to map
        // the spinner position back to an outline.
        for (int position = 0; position < outlines.size(); position++)
        {
            outlineNames.add(((OutlineSettings) outlines.get(position)).getOutlineName());
        }

        WidgetCompactSpinnerAdapter outlineAdapter = new WidgetCompactSpinnerAdapter(context, android.R.layout.simple_spinner_item, outlineNames.toArray(new String[outlineNames.size()]));
        outlineSpinner.setAdapter(outlineAdapter);

        // Selects the index whose id matches the stored one. If several match, the last one wins;
        // if none match, the spinner keeps its first item.
        for (int i = 0; i < outlines.size(); i++)
        {
            if (((OutlineSettings) outlines.get(i)).getOutlineId() == outlineId)
            {
                outlineSpinner.setSelection(i, true);
            }
        }

        // Picking a different outline drops this widget's saved position, since it points into the
        // previous outline's list.
        outlineSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int position, long id)
            {
                Log.i("WidgetCompactConfigure", "outlineSpinner.onItemSelectedListener()");
                clearSavedPosition(context, appWidgetId);
            }

            @Override
            public void onNothingSelected(AdapterView arg0)
            {
            }
        });

        // get views and add listeners (activity list)
        activityListFlSpinner = binding.activityListFlSpinner;
        activityListFlLabel = binding.activityListFlLabel;
        String[] viewArray = getResources().getStringArray(R.array.viewArray);
        WidgetCompactSpinnerAdapter activityListFlAdapter = new WidgetCompactSpinnerAdapter(this, android.R.layout.simple_spinner_item, viewArray);
        activityListFlSpinner.setAdapter(activityListFlAdapter);
        activityListFlPosition = getActivityListFlId(context, appWidgetId);
        // No bounds check is done here, so a stored position outside viewArray would make
        // setSelection fail.
        activityListFlSpinner.setSelection(activityListFlPosition, true);

        // When verifyPackage returns false, the spinner and its label are hidden, but save still
        // stores the spinner's current position.
        if (AppUtil.verifyPackage("at.ff.outliner", context, true) == false)
        {
            activityListFlSpinner.setVisibility(View.GONE);
            activityListFlLabel.setVisibility(View.GONE);
        } else
        {
            activityListFlSpinner.setVisibility(View.VISIBLE);
            activityListFlLabel.setVisibility(View.VISIBLE);
        }

        // A new activity-list choice also clears the saved position, just as an outline change
        // does.
        activityListFlSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int position, long id)
            {
                Log.i("WidgetCompactConfigure", "activityListFlSpinner.onItemSelectedListener()");
                clearSavedPosition(context, appWidgetId);
            }

            @Override
            public void onNothingSelected(AdapterView arg0)
            {
            }
        });

        // get views and add listeners (font size)
        fontSizeSpinner = binding.fontSizeSpinner;
        String[] fontSizeArray = getResources().getStringArray(R.array.fontSizeArray);
        WidgetCompactSpinnerAdapter fontSizeAdapter = new WidgetCompactSpinnerAdapter(this, android.R.layout.simple_spinner_item, fontSizeArray);
        fontSizeSpinner.setAdapter(fontSizeAdapter);
        fontSizeValues = getResources().getStringArray(R.array.fontSizeArrayValues);
        // The stored value is a font size, not an index, so the loop below looks for the matching
        // entry in fontSizeValues.
        fontSize = getFontSize(context, appWidgetId);

        for (int i = 0; i < fontSizeValues.length; i++)
        {
            // Integer.valueOf is unboxed here, so == compares numbers, not objects. If no value
            // matches the stored size, the spinner stays on its first entry.
            if (Integer.valueOf(fontSizeValues[i]) == fontSize)
            {
                fontSizeSpinner.setSelection(i, true);
            }
        }

        // get views and add listeners (themes)
        themeSpinner = binding.themeSpinner;
        themeLabel = binding.themeLabel;
        String[] themesArray = getResources().getStringArray(R.array.themesArray);
        WidgetCompactSpinnerAdapter themeAdapter = new WidgetCompactSpinnerAdapter(this, android.R.layout.simple_spinner_item, themesArray);
        themeSpinner.setAdapter(themeAdapter);
        themeValues = getResources().getStringArray(R.array.themesArrayValues);
        themeSelector = getThemeSelector(context, appWidgetId);

        for (int i = 0; i < themeValues.length; i++)
        {
            // contentEquals compares characters. An unknown stored selector matches no entry and
            // leaves the spinner on its first item.
            if (themeValues[i].contentEquals(themeSelector))
            {
                themeSpinner.setSelection(i, true);
            }
        }

        // Uses the same package check as the activity-list controls; a hidden theme spinner still
        // has its selection saved.
        if (AppUtil.verifyPackage("at.ff.outliner", context, true) == false)
        {
            themeSpinner.setVisibility(View.GONE);
            themeLabel.setVisibility(View.GONE);
        } else
        {
            themeSpinner.setVisibility(View.VISIBLE);
            themeLabel.setVisibility(View.VISIBLE);
        }

        // get views and add listeners (transparency)
        transparencyLabel = binding.transparencyLabel;
        transparencySeekBar = binding.transparencySeekBar;
        // The listener is attached before setProgress, so a changed progress also updates the
        // label through onProgressChanged. setProgress(int, boolean) requires API level 24 or
        // higher.
        transparencySeekBar.setOnSeekBarChangeListener(seekBarListener);
        transparencyPerc = getTransparency(context, appWidgetId);
        transparencySeekBar.setProgress(transparencyPerc, true);
        // Set explicitly because setProgress fires no change callback when the stored value equals
        // the current progress.
        transparencyLabel.setText(getString(R.string.transparency) + " - " + transparencyPerc + "%");

        // Visibility depends only on the theme stored when the screen opens. The theme spinner has
        // no listener, so picking Automatic now does not hide the seek bar, and its value is still
        // saved.
        if (!(themeSelector.contentEquals("AutomaticThemeSelector")))
        {
            transparencyLabel.setVisibility(View.VISIBLE);
            transparencySeekBar.setVisibility(View.VISIBLE);
        } else
        {
            transparencyLabel.setVisibility(View.GONE);
            transparencySeekBar.setVisibility(View.GONE);
        }

        // get views and add listeners (show activity note)
        showActivityNoteCheckBox = binding.showActivityNoteCheckBox;
        showActivityNote = getShowActivityNote(context, appWidgetId);
        // Both checkboxes default to checked when nothing is stored, because their getters fall
        // back to true.
        showActivityNoteCheckBox.setChecked(showActivityNote);

        // get views and add listeners (show due date)
        showDueDateCheckBox = binding.showDueDateCheckBox;
        showDueDate = getShowDueDate(context, appWidgetId);
        showDueDateCheckBox.setChecked(showDueDate);
    }

    /**
     * Runs on every start, after onCreate has inflated the layout, so the toolbar views exist
     * here. It installs the toolbar as the action bar, hides its default title and shows the
     * configure title in its own text view.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // getSupportActionBar is not null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        LinearLayout linearLayoutToolbar = findViewById(R.id.linear_layout_toolbar);
        linearLayoutToolbar.setVisibility(View.VISIBLE);

        TextView outlineTextView = findViewById(R.id.title_toolbar);
        outlineTextView.setVisibility(View.VISIBLE);
        outlineTextView.setText(getString(R.string.widget_compact_configure));
    }
}
