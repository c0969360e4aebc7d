/*
 * Supplies the rows of the widget's list view from one outline's activities. initData reads the
 * per-widget settings stored through WidgetCompactConfigureActivity, opens TreepadDatabase, loads
 * the activities into an ActivityHolder in the order chosen by the widget's list setting, and
 * expands every level. It runs on onCreate and again on each onDataSetChanged, so every refresh
 * rebuilds the list and settings from storage. getCount and getViewAt then read the holder's
 * visible list. Each row gets indentation, a strike-through for finished items, a trimmed note, a
 * due date and a fill-in intent that completes the click template set by WidgetCompactProvider.
 */
package at.ff.outliner.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import at.outliner.R;
import at.outliner.ActivityItem;
import at.outliner.ActivityHolder;
import at.outliner.TreepadDatabase;
import at.outliner.OutlineSettings;

import com.onegravity.rteditor.converter.ConverterHtmlToText;

import java.text.DateFormat;
import java.util.ArrayList;

import app.util.AppUtil;

public class WidgetCompactFactory implements RemoteViewsService.RemoteViewsFactory  {
	private static final String TAG = "WidgetCompactFactory";
	Context context;
	private ActivityHolder activityHolder;
	/**
	 * Pixel width of 10dp, computed once and multiplied by each row's depth in getViewAt.
	 */
	private int indentPx;
	/**
	 * Stays INVALID_APPWIDGET_ID when the intent has no extras, and every settings lookup then
	 * uses that id.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private TreepadDatabase database;
	private long outlineId;
	private String themeSelector = "LightThemeSelector";
	private int fontSize = 16;
	private boolean showActivityNote = true;
	private boolean showDueDate = true;
	/**
	 * Passed to ActivityHolder.setFullList and checked again in getViewAt, where kinds 5 and 6
	 * make top-level rows bold and leave their click intent without a row id.
	 */
	private int listKind = 3;

	public WidgetCompactFactory(Context context, Intent intent) {
		this.context = context;
		indentPx = AppUtil.dpToPx(this.context, 10);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// If extras exist but lack this key, getInt yields 0.
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		}
	}
	
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate()");
		initData();
	}

	private void initData() {
		AppUtil.applyLanguage(context);

		outlineId = WidgetCompactConfigureActivity.getOutlineId(context, appWidgetId);
		Log.i(TAG, "initData(), outline_id=" + outlineId);

		fontSize = WidgetCompactConfigureActivity.getFontSize(context, appWidgetId);
		themeSelector = WidgetCompactConfigureActivity.getThemeSelector(context, appWidgetId);
		showActivityNote = WidgetCompactConfigureActivity.getShowActivityNote(context, appWidgetId);
		showDueDate = WidgetCompactConfigureActivity.getShowDueDate(context, appWidgetId);


		// A negative outline id skips loading, so database and activityHolder keep their earlier
		// values; on the first call they are null and getCount returns 0.
		if (outlineId >= 0) {
			database = new TreepadDatabase(context);
			try {
				database.openDatabase();
				Log.i(TAG, "initData(), database opened");
			} catch (SQLException e) {
				Log.e(TAG, "initData(), open database not successful, finishing RemoteViewsFactory.init()", e);
				// Returning here keeps the previously loaded holder, or null on the first call, so
				// the list shows old rows or none.
				return;
			}

			activityHolder = new ActivityHolder(outlineId, context);
			ArrayList<ActivityItem> fullList = new ArrayList<ActivityItem>();
			// activity list kind configured for this widget
			int activityListFl = WidgetCompactConfigureActivity.getActivityListFlId(context, appWidgetId);

			// Setting 0 maps to kind 3, 1 to kind 5 ordered by due date then rowPos, 2 to kind 4
			// and 3 to kind 6; any other value falls back to kind 3.
			switch (activityListFl) {
				case 0 :
					listKind = 3;
					fullList = database.fetchActivities(outlineId, "rowPos");
					break;
				case 1 :
					listKind = 5;
					fullList = database.fetchActivities(outlineId, "dueDat, rowPos");
					break;
				case 2 :
					listKind = 4;
					fullList = database.fetchActivities(outlineId, "rowPos");
					break;
				case 3 :
					listKind = 6;
					fullList = database.fetchActivities(outlineId, "rowPos");
					break;
				default :
					listKind = 3;
					fullList = database.fetchActivities(outlineId, "rowPos");
			}
			activityHolder.setFullList(fullList, listKind);

			// uncollapse the activities to show all childs
			activityHolder.collapseToLevel(99);

			// The list has just been refilled, so the saved scroll position is restored after
			// loading.
			WidgetCompactProvider.setScrollPositionAsync(context, appWidgetId, "WidgetCompactFactory");
		}
	}
	
	@Override
	public void onDataSetChanged() {
		Log.i(TAG, "onDataSetChanged()");
		initData();
	}
	
	@Override
	public void onDestroy() {
	}
	
	@Override
	public int getCount() {
		// Guards against calls before a successful load, when the holder is still null.
		return activityHolder != null ? activityHolder.getVisibleList().size() : 0;
	}
	
	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.widget_compact_activity_row);
		
		// Depends on initData having set both activityHolder and database; position indexes the
		// visible list.
		ActivityItem item = activityHolder.getVisibleList().get(position);
		OutlineSettings outlineObj = database.getOutline(outlineId);

		// Indent childs (add padding)
		int left = (item.getIntentionPos() - 1) * indentPx;
		rv.setViewPadding(R.id.widget_collapseIconBullet, left, 0, 0, 0);

		rv.setTextViewText(R.id.widget_activityNameLabel, item.getActivityName());
		rv.setTextViewTextSize(R.id.widget_activityNameLabel, TypedValue.COMPLEX_UNIT_SP, fontSize);

		if (item.isFinished()) {
			// setPaintFlags replaces the whole flag set rather than adding to it, so each branch
			// sets a full value.
			rv.setInt(R.id.widget_activityNameLabel, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			rv.setInt(R.id.widget_activityNameLabel, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
		}

		// handling rte editor text
		String activityNoteText = item.getActivityNote();
		// The conversion depends on the outline format. Rich text goes from HTML to plain text. A
		// sync flag containing "treeline" has <br/> tags removed. A flag containing "treepad" is
		// stripped of RTF only when the note looks like RTF. Any other note stays as it is.
		if (activityNoteText != null) {
			if (outlineObj.isRichText()) {
				// rich text note (html format)
				activityNoteText = ConverterHtmlToText.convert(activityNoteText);
			} else {
				if (outlineObj.getSyncFl().contains("treeline")) {
					// treeline file
					activityNoteText = activityNoteText.replace("<br/>", "");
				} else {
					if (outlineObj.getSyncFl().contains("treepad")) {
						// check if the note is in rtf format
						if (AppUtil.isRtf(activityNoteText)) {
							// treepad file (rtf format)
							activityNoteText = AppUtil.stripRtf(activityNoteText);
						}
					} else {
						// plain text file
					}
				}
			}
		}

		// The note is cut before display, so a 1000-character note shows only its first 400
		// characters.
		int LIMIT = 400; // truncate text after LIMIT characters
		if (activityNoteText != null && activityNoteText.length() > LIMIT) {
			activityNoteText = activityNoteText.substring(0, LIMIT);
		}
		if (activityNoteText != null && !activityNoteText.isEmpty() && showActivityNote) {
			rv.setTextViewText(R.id.widget_activityNoteLabel, activityNoteText);
			// The note and the date are 4.5sp smaller than the name, so the default 16 gives 11.5.
			rv.setTextViewTextSize(R.id.widget_activityNoteLabel, TypedValue.COMPLEX_UNIT_SP, fontSize - 4.5f);
			rv.setViewVisibility(R.id.widget_activityNoteLabel, View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.widget_activityNoteLabel, View.GONE);
		}
		
		if (item.getDueDate() != null && showDueDate) {
			DateFormat format = AppUtil.getDateFormat(context, AppUtil.DISPLAY_SHORT);
			rv.setTextViewText(R.id.widget_dueDatLabel, format.format(item.getDueDate()));
			rv.setTextViewTextSize(R.id.widget_dueDatLabel, TypedValue.COMPLEX_UNIT_SP, fontSize - 4.5f);
			rv.setViewVisibility(R.id.widget_dueDatLabel, View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.widget_dueDatLabel, View.GONE);
		}

		// The automatic theme keeps the layout's own colours, so no colour is set here.
		if (!themeSelector.contentEquals("AutomaticThemeSelector")) {
			int textColor = WidgetCompactConfigureActivity.getThemeColor(context, "textColor", themeSelector);
			rv.setTextColor(R.id.widget_collapseIconBullet, textColor);
			rv.setTextColor(R.id.widget_activityNameLabel, textColor);
			rv.setTextColor(R.id.widget_activityNoteLabel, textColor);
			rv.setTextColor(R.id.widget_dueDatLabel, textColor);
		}
		// set colored due dates (red)
		if (item.getDueDate() != null) {
			// Both dates go through the same ISO formatter. Comparing the strings therefore
			// compares calendar days, and a due date of today or earlier turns red.
			String dueDateOnly = AppUtil.isoDateFormat.format(item.getDueDate());
			String nowOnly = AppUtil.isoDateFormat.format(AppUtil.now());

			if (dueDateOnly.compareTo(nowOnly) <= 0) {
				rv.setTextColor(R.id.widget_dueDatLabel,
						WidgetCompactConfigureActivity.getThemeColor(context, "textColorRed", themeSelector));
			}
		}

		// Next, we set a fill-intent which will be used to fill-in the pending intent template
		// which is set on the collection view in WidgetCompactProvider.
		Intent fillInIntent = new Intent();
		fillInIntent.setAction(WidgetCompactProvider.ACTION_OPEN_OUTLINE);
		fillInIntent.putExtra("outline_id", outlineId);
		// Depth-1 rows in list kinds 5 and 6 get only the action and outline id. The provider then
		// reads its defaults: -1 for the activity, 0 for the position and 0 for the widget id.
		if (item.getIntentionPos() != 1) {
			fillInIntent.putExtra("searchedActivityId", activityHolder.getVisibleList().get(position).getRowId());
			fillInIntent.putExtra("position", position);
			fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		} else {
			if (listKind == 5 || listKind == 6) {
				// bold (do nothing on click)
				rv.setInt(R.id.widget_activityNameLabel, "setPaintFlags", Paint.FAKE_BOLD_TEXT_FLAG);
			} else {
				fillInIntent.putExtra("searchedActivityId", activityHolder.getVisibleList().get(position).getRowId());
				fillInIntent.putExtra("position", position);
				fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			}
		}
		// The system merges this fill-in intent into the template that updateWidget sets on
		// widgetListView.
		rv.setOnClickFillInIntent(R.id.widget_activityRow, fillInIntent);

		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null makes the host use its default loading view.
		return null;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public long getItemId(int position) {
		// Row ids are their positions, which hasStableIds reports as stable.
		return position;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
}
