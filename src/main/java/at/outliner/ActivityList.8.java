package at.outliner;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.onegravity.rteditor.converter.ConverterHtmlToText;
import java.util.ArrayList;
import ui.AttributeUtil;
import app.util.AppUtil;

public class ActivityList extends AppCompatActivity {

    private boolean showDueDates;

    private Bitmap collapsedIcon;
    private Bitmap checkBitmap, defaultIcon;

    private int firstVisible;

    private String colorScheme;

    private OutlineSettings settings;

    boolean contextMenuDisabled;

    private Integer selectedPosition;

    Context context;

    TextView titleView;

    private String layoutStyle;

    private int checkBoxSpacing;

    private SharedPreferences prefs;

    private boolean hideCompleted;

    private String lastQuery;

    private long focusedItemId;

    private int indentWidth;

    private int indentWidth2;

	private Long lastEditId;

	private int lastVisible;

    private EditText focusedEditText;

	private boolean confirmDelete;

    private boolean showArchivedNotes;

    private String currentTitle;

    private int maxDepth;

    private boolean isSyncing;

    private boolean hasFocusedEdit;

	private boolean isDirty;

	private boolean addAtTop;

	private boolean wrapText;

	int currentLevel;

	private SnapshotManager undoManager;

	private InputMethodManager inputMethodManager;

	private boolean isLoading;

	private int fontSizeLevel;

	private ArrayList items = null;

	private int lastSelection;

	private ActivityAdapter adapter;

	private boolean dataChanged;

	private boolean moveMode;

	private boolean editingMode;

	boolean hideHeader;

	private Integer listKind;
	
	private ActivityHolder outline;

	/**
	 * Adapter over the outline's visible list. Positions passed in are visible-list indices, and
	 * toFullIndex converts them where the full list is needed.
	 */
	class ActivityAdapter extends ArrayAdapter {

		ActivityAdapter(ArrayList items) {
			super(ActivityList.this, R.layout.activity_row, items);
		}

		/**
		 * Commits the edited name of the row at position, inserts a new row after it, and moves
		 * focus to the new row.
		 */
		protected void handleQuickEditEnter2(Integer position, View view) {
			Log.i("outliner.ActivityList", "handleQuickEditEnter(), " + position);
			ActivityItem activity = outline.getVisibleActivity(position);

			try {
				EditText editText = (EditText) view;
				String name = editText.getText().toString();
				// The edited name is written back only if the text differs from what it was on
				// focus and the row still holds the item that received focus. A recycled row may
				// have been rebound to another item since then.
				if (name.compareTo(lastQuery) != 0 && activity.getRowId() == focusedItemId) {
					activity.setActivityName(name);
					activity.setLastModified(AppUtil.now());
					outline.replaceActivity(position, activity);
					outline.updateFullListEntry(position, activity);
					// Bonsai outline types mark renamed items with priority color 4.
					if (settings.getOutlineType().matches("bonsai.*")) {
						activity.setPriorityColor(4);
					}
					dataChanged = true;
				}
			} catch (Exception e) {
				Log.e("outliner.ActivityList", "catched onKey1 problem");
				e.printStackTrace();				
			}	
	
			// The snapshot is taken before createActivity, so undo restores the list without the
			// new row.
			undoManager.takeSnapshot2(outline.getFullList(), true, 12);
			int newPos = outline.createActivity(position, "after");
			adapter.notifyDataSetChanged();
			dataChanged = true;
			// createActivity returns a full-list index; selection and focus need the index in the
			// visible list.
			final int positionInVisibleList = outline.toVisibleIndex(newPos);
			Log.i("outliner.ActivityList", "handleQuickEditEnter(), inserted positionInVisibleList: " + positionInVisibleList);
			
			getListView().setSelectionFromTop(positionInVisibleList,200);
			// Hides the keyboard when the new row is within 7 rows of the end, e.g. 20 visible
			// rows and a new row at 14 gives 21 > 20.
			if (positionInVisibleList + 7 > outline.getVisibleList().size()) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
			}

			// focus the new row after a delay
			Handler mHandler = new Handler();
			// The delay gives the list time to lay out rows after notifyDataSetChanged, so the new
			// row's view can be found by its visible position.
			mHandler.postDelayed(new Runnable() {
			    public void run() {
					ListView listView = getListView();
					int relPos = positionInVisibleList;
					View rowView = getViewAtPosition(relPos, listView);
					EditText editText = (EditText) rowView.findViewById(R.id.activityNameText);
					if (editText != null) {
						Log.i("outliner.ActivityList", "handleQuickEditEnter(), delayed focus");
				    	editText.requestFocus();
				    	if (editText.getText().toString().length() == 0 ) {
				    		editText.setText("");
				    	}
				    	else {
				    		Log.e("outliner.ActivityList", "handleQuickEditEnter(), can not focus");
				    	}
					}
			    }
			}, 500);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			ActivityViewHolder holder;

			// Listeners are attached only when a row is inflated, and recycled rows move to other
			// positions. Each handler therefore looks up its position with getPositionForView when
			// the event fires, never at bind time.
			if (row == null) {
				final LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.activity_row, parent, false);

				holder = new ActivityViewHolder(row);
				row.setTag(holder);

				ActionEditText activityNameText = holder.getActivityNameText();
				activityNameText.setInputType( InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				activityNameText.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						Log.i("outliner.ActivityList", "activityNameText.setOnEditorActionListener().onEditorAction, actionId " + actionId);
						// A null event comes from the soft keyboard: DONE and NEXT are treated as
						// a new line and other actions are passed on. With a hardware IME_NULL
						// event only ACTION_DOWN inserts a row, and the matching up event is
						// consumed without acting.
						if (event == null) {
							if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
								// capture soft enters in multi-line mode
							}
							else {
								return false;
							}
						} else if (actionId == EditorInfo.IME_NULL) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								// capture hardware enters in multi-line mode
							}
							else {
								return true;
							}
						}
						else {
							return false;
						}
						
						Log.i("outliner.ActivityList", "activityNameText.setOnEditorActionListener, newLine");
						// Starts at -1 so the log shows a position even when getPositionForView
						// throws.
						Integer positionTmp = -1;
						try {	
							positionTmp = getListView().getPositionForView(v);
							handleQuickEditEnter2(positionTmp, v);
							return true;
						} catch (Exception e) {
							Log.e("outliner.ActivityList", "catched onKey problem " + positionTmp, e);
							e.printStackTrace();
						}
						return false;
					}
				});
				
				activityNameText.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						Integer position = -1;
						try {	
							position = getListView().getPositionForView(v);
						} catch (Exception e) {
							Log.e("outliner.ActivityList", "catched onKey problem");
							e.printStackTrace();
							return false;
						}
						if (event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_ENTER) {
							handleQuickEditEnter2(position,v);
							return true;
							}
							return false;
						}

				});
				
				activityNameText.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus2) {

						int position = -1;
						try {
							position = getListView().getPositionForView(v);
						}
						catch (Exception e) {
							Log.e("outliner.ActivityList", "catched onFocusChange1 problem", e);
							return;
						}

						// getPositionForView gives -1 for a view no longer in the list. Focus can
						// also arrive for a row beyond the current visible list, and both cases
						// are ignored.
						if (position < 0) {
							Log.e("outliner.ActivityList", "onFocusChange2 problem");
							return;
						}
						if (position >= outline.getVisibleList().size()) {
							Log.e("outliner.ActivityList", "onFocusChange3 problem");
							return;
						}

						ActivityItem activity;
						try {
							activity = outline.getVisibleActivity(position);							
						}						
						catch (Exception e) {
							Log.e("outliner.ActivityList", "catched onFocusChange4 problem", e);
							return;
						}
						
						// Remembers the text and row id on focus gain; focus loss compares against
						// these to decide whether anything was edited.
						if (hasFocus2) {
							Log.i("outliner.ActivityList", "hasFocus " + activity.activityName);
							focusedEditText = (EditText)v;
							lastQuery = focusedEditText.getText().toString();
							focusedItemId = activity.getRowId();
							hasFocusedEdit = true;
						}

						if (hasFocus2 == false) {
							try {
								hasFocusedEdit = false;
								EditText editText = (EditText) v;
								String name = editText.getText().toString();
								// Same rule as on Enter: unchanged text, or a row rebound to
								// another item, writes nothing and takes no undo snapshot.
								if (name.compareTo(lastQuery) != 0 && activity.getRowId() == focusedItemId) {
									undoManager.takeSnapshot2(outline.getFullList(), true, 11);
									activity.setActivityName(name);
									activity.setLastModified(AppUtil.now());
									outline.replaceActivity(position, activity);
									outline.updateFullListEntry(position, activity);
									if (settings.getOutlineType().matches("bonsai.*")) {
										activity.setPriorityColor(4);
									}
									dataChanged = true;
								}
								Log.i("outliner.ActivityList", "!hasFocus " + activity.activityName);
							} catch (Exception e) {
								Log.e("outliner.ActivityList", "catched onFocusChange4 problem");
								e.printStackTrace();
							}	
						}
					}
				});

				holder.getCollapseIcon().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int position4 = getListView().getPositionForView(v);
						outline.toggleCollapsed(position4);
						adapter.notifyDataSetChanged();
						// Collapse state counts as changed data only for list kinds 3 and 4.
						if (listKind == 3 ||
							listKind == 4) dataChanged = true;
					}
				});

				holder.getCollapseIcon().setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {				
						
						if (listKind == 3 ||
								listKind == 4) {
							// expand/collapse the whole subtree
							if (!AppUtil.verifyPackage("at.ff.outliner", ActivityList.this, false)) {
		    					return true;
		    				}			
							final int position = getListView().getPositionForView(view);
							if(outline.hasChildrenVisible(position)) {
								Log.i("outliner.ActivityList", "expand/collapse whole subtree via longTap on collapse-expand button");
								ActivityItem activity = outline.getVisibleActivity(position);
								// The direction follows the tapped node: a collapsed node expands
								// its whole subtree, an expanded one collapses it.
								if (activity.isCollapsed()) {
									outline.setSubtreeCollapsed(position, false);
								}
								else {
									outline.setSubtreeCollapsed(position, true);
								}
								adapter.notifyDataSetChanged();
								dataChanged = true;
							}
						}
						return true;
					}
				});
				
				CheckBox finishedCB = holder.getFinishedCheckBox();

				finishedCB.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i("outliner.ActivityList", "finishedCB.onClick()");
						int position = getListView().getPositionForView(v);
						ActivityItem activity = outline.getVisibleActivity(position); 
						CheckBox cb = (CheckBox) v;
						// The snapshot is taken before the finish state or the branch changes.
						undoManager.takeSnapshot2(outline.getFullList(), true, 11);

						// Clearing focus first lets the focus listener write back a pending
						// quick-edit name before the finish state changes.
						if (settings.isQuickEdit() && focusedEditText != null &&  hasFocusedEdit) {
							focusedEditText.clearFocus();
						}

						boolean isChecked = cb.isChecked();
						activity.setFinished(isChecked);
						if (activity.isFinished()) {
							// Finished dates are truncated to midnight of the current local day.
							activity.setFinishedDate(AppUtil.now());
							activity.getFinishedDate().setHours(0);
							activity.getFinishedDate().setMinutes(0);
							activity.getFinishedDate().setSeconds(0);
						}
						else {
							activity.setFinishedDate(null);
						}
						activity.setLastModified(AppUtil.now());
						if (settings.getOutlineType().matches("bonsai.*")) {
							activity.setPriorityColor(5);
						}
						if (settings.isAutoFinishBranch()) {
							// Auto-finish works on the full list, so the visible position is
							// converted first.
							outline.setFinished(outline.toFullIndex(position), true, true);
						}
						
						if (listKind == 4) {
							outline.resetFinished();
						}

						// Hint shown when an indented Google Tasks item is unchecked while
						// auto-finish of branches is off.
						if (settings.getOutlineType().equals("googleTasks") 
							&& settings.isAutoFinishBranch() == false
							&& activity.isFinished() == false
							&& activity.intentionPos > 1) {
							Toast.makeText(context, context.getString(R.string.googleTasksUseAutoFinishBranch), Toast.LENGTH_LONG).show();
							Toast.makeText(context, context.getString(R.string.googleTasksUseAutoFinishBranch), Toast.LENGTH_LONG).show();
						}

						adapter.notifyDataSetChanged();
						dataChanged = true;

				}});

				activityNameText.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						return false;
					}
				});

			} else {
				holder = (ActivityViewHolder) row.getTag();
			}

			// When the lists are shorter than position, the row is returned without binding, so a
			// recycled row keeps its previous content.
			final ArrayList<ActivityItem> fullList = outline.getFullList();
			if (fullList.size() < position + 1) {
				Log.e("outliner.ActivityList", "getView(), fullList empty or too small, returning empty row (size/position)" + outline.getFullList().size() + position);
				return row;
			}

			if (outline.getVisibleList().size() < position + 1) {
				Log.e("outliner.ActivityList", "getView(), visibleList empty or too small, returning empty row (size/position)" + outline.getVisibleList().size() + position);
				return row;
			}

			ActivityItem activity;
			try {
				activity = outline.getVisibleActivity(position);
			}
			catch (Exception e) {
				Log.e("outliner.ActivityList", "getView(), exception at activityHolder.getActivity() " + position, e);
				return row;
			}

			int zoomIntention = 0;
			if (outline.getZoomActivity() != null) {
				zoomIntention = outline.getZoomActivity().getIntentionPos();
			}

			// Indent is relative to the zoomed node. With intentionPos 3, zoom root at level 1 and
			// indentWidth 20, the padding is (3-1-1)*20 = 20 px; without zoom it is 40 px.
			holder.getIntention().setPadding((activity.getIntentionPos() - 1 - zoomIntention) * indentWidth, 0, 0, 0);			
			holder.getActivityNameText().setText(activity.getActivityName());
			holder.getActivityNameText().setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getActivityNameTextSize());
			holder.getActivityNameLabel().setText(activity.getActivityName());
			holder.getActivityNameLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getActivityNameTextSize());
				
			String rawText = activity.getActivityNote();
			if (rawText != null) {						
				if (settings.isRichText()) {
					rawText = ConverterHtmlToText.convert(rawText);
				}
				else if (settings.getOutlineType().contains("treeline")) {
					rawText = rawText.replace("<br/>", "");
				}
				else if (settings.getOutlineType().contains("treepad")) {
					if (AppUtil.isRtf(rawText)) {
						rawText = AppUtil.convertRtfToText(rawText);
					}				
				}
			}
			// The note preview is capped at 200 characters per allowed line. maxDepth 3 gives 600
			// characters, and archived items allow 99 lines, so 19,800.
			if (rawText != null) {
				int maxLen = rawText.length();
				int maxLines = maxDepth;
				if (activity.isArchived()) maxLines = 99;
				int shortLen = 200 * maxLines; 

				if (maxLen > shortLen) maxLen = shortLen;
				rawText = rawText.subSequence(0, maxLen).toString();
				holder.getActivityNoteLabel().setText(rawText);
			}
			else {
				holder.getActivityNoteLabel().setText("");
			}
			
			if (fontSizeLevel >= 15) {
				holder.getActivityNoteLabel().setEllipsize(TextUtils.TruncateAt.END);
			}
			// Note text is 8 sp smaller than the name plus indentWidth2. A name at 18 sp with
			// indentWidth2 2 gives 12 sp.
			holder.getActivityNoteLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getActivityNameTextSize()-8+indentWidth2);
			
			if (activity.getDueDate() != null) {
				holder.getDueDateLabel().setText(
					AppUtil.getDateFormat(getApplicationContext(), AppUtil.DISPLAY_SHORT)						
					   .format(activity.getDueDate()));			
			}
			else {
				holder.getDueDateLabel().setText("");
			}			
			holder.getDueDateLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getActivityNameTextSize()-8);

			if (wrapText) {
				try {
					int percOfChildren = outline.getProgress(outline.toFullIndex(position));
					holder.getFinishPercentageLabel().setText("");
					// A progress of 0 hides the label instead of showing "0%".
					if (percOfChildren > 0) {
						holder.getFinishPercentageLabel().setText(percOfChildren + "%");
						holder.getFinishPercentageLabel().setVisibility(View.VISIBLE);
						holder.getFinishPercentageLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getActivityNameTextSize()-10);
					}
					else {
						holder.getFinishPercentageLabel().setVisibility(View.GONE);
					}
				}
				catch (Exception e) {
					// Progress failures are logged and skipped so the row still renders.
					Log.e("outliner.ActivityList", "getView(): getFinishPercentageOfChildren() fails in getActivityPosInFullList(), we ignore it. position:" + position, e);
				}
			}

			// Rows are recycled, so every flag or color set in the finished branch is undone in
			// the other branch.
			if(activity.isFinished()) {
				holder.getFinishedCheckBox().setChecked(true);
			} else {
				holder.getFinishedCheckBox().setChecked(false);
			}  

			if (activity.isFinished()) {
				if (lastVisible == 3) { //  showStrikeThrough
					holder.getActivityNameLabel().setPaintFlags(holder.getActivityNameLabel().getPaintFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);
					holder.getActivityNameText().setPaintFlags(holder.getActivityNameText().getPaintFlags()
							| Paint.STRIKE_THRU_TEXT_FLAG);
				}
				if (settings.getColorFl().equals("level") 
						&& (listKind == 3
								|| listKind == 4)) {
					holder.getActivityNameText().setTextColor(OutlineSettings.getThemeColor(settings.getColorsLevelForeground(), activity.getIntentionPos(), colorScheme, context));
					holder.getActivityNameLabel().setTextColor(OutlineSettings.getThemeColor(settings.getColorsLevelForeground(), activity.getIntentionPos(), colorScheme, context));
				}
				// Runs after the level color so the gray overrides it for finished entries.
				if (lastVisible == 6) { // gray out finished entries
					holder.getActivityNameLabel().setTextColor(0xff909090);
					holder.getActivityNameText().setTextColor(0xff909090); 
					holder.getActivityNoteLabel().setTextColor(0xff909090); 
					holder.getActivityNameLabel().setAlpha(0.75f);
					holder.getActivityNameText().setAlpha(0.75f);
					holder.getActivityNoteLabel().setAlpha(0.75f);
				}
			} else {
				if (lastVisible == 3) {
					holder.getActivityNameLabel().setPaintFlags(holder.getActivityNameLabel().getPaintFlags()
							& (~ Paint.STRIKE_THRU_TEXT_FLAG));
					holder.getActivityNameText().setPaintFlags(holder.getActivityNameText().getPaintFlags()
							& (~ Paint.STRIKE_THRU_TEXT_FLAG));
				}
				if (lastVisible == 6) { // reset the color
					holder.getActivityNameLabel().setTextColor(holder.getActivityNameColor());
					holder.getActivityNameText().setTextColor(holder.getActivityNameColor());
					holder.getActivityNoteLabel().setTextColor(holder.getActivityNameColor());
					holder.getActivityNameLabel().setAlpha(1);
					holder.getActivityNameText().setAlpha(1);
					holder.getActivityNoteLabel().setAlpha(1);
				}
				if (settings.getColorFl().equals("level") 
						&& (listKind == 3
								|| listKind == 4)) {
					holder.getActivityNameText().setTextColor(OutlineSettings.getThemeColor(settings.getColorsLevelForeground(), activity.getIntentionPos(), colorScheme, context));
					holder.getActivityNameLabel().setTextColor(OutlineSettings.getThemeColor(settings.getColorsLevelForeground(), activity.getIntentionPos(), colorScheme, context));
				}
			}

			// show invisible nodes in bold
			if (!activity.isVisible()) {
				holder.getActivityNameLabel().setPaintFlags(
					holder.getActivityNameLabel().getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			}
			else {
				holder.getActivityNameLabel().setPaintFlags(
					holder.getActivityNameLabel().getPaintFlags() &
					~Paint.FAKE_BOLD_TEXT_FLAG );
			}

			if (outline.getVisibleList().size() < position + 1) {
				Log.e("outliner.ActivityList", "getView(), visibleList (2) empty or too small, returning empty row (size/position)" + outline.getVisibleList().size() + position);
				return row;
			}

			int verticalPadding = 0;
			int leftPadding2 = 0;
			int rightPadding = 0;
			if (!layoutStyle.equals("classic")) {
				verticalPadding = AppUtil.dpToPx(context, 4);
				leftPadding2 =  AppUtil.dpToPx(context, 4);
				rightPadding =  AppUtil.dpToPx(context, 2);
			}

			// Collapse icon padding grows with firstVisible: half of it on the left, the full
			// amount on the right and bottom.
			holder.getCollapseIcon().setPadding(leftPadding2 + firstVisible/2, verticalPadding, rightPadding + firstVisible, firstVisible);
			// Resets to the default icon first, so a recycled row without visible children doesn't
			// keep an expand or collapse icon.
			holder.getCollapseIcon().setImageBitmap(defaultIcon);

			if(outline.hasChildrenVisible(position)) {
				if (activity.isCollapsed()) {
					holder.getCollapseIcon().setImageBitmap(checkBitmap);
				} else {
					holder.getCollapseIcon().setImageBitmap(collapsedIcon);
				}
			}

			if (settings.isShowFinished()
					&& (listKind == 3
					|| listKind == 4)) {
				// Above 6 the checkbox gets two spaces, above 3 one space; otherwise its text is
				// left as it is.
				if (checkBoxSpacing > 6) {
					holder.getFinishedCheckBox().setText("  ");
				}
				else if (checkBoxSpacing > 3) {
					holder.getFinishedCheckBox().setText(" ");
				}
				holder.getFinishedCheckBox().setVisibility(View.VISIBLE);
			}
			else {
				holder.getFinishedCheckBox().setVisibility(View.GONE);
			}

			// quick edit shows the editable text, otherwise the label is shown

			if (settings.isQuickEdit() && !moveMode
					&& (listKind == 3
							|| listKind == 4)) {
				holder.getActivityNameText().setVisibility(View.VISIBLE);
				holder.getActivityNameLabel().setVisibility(View.GONE);
			}
			else {
				holder.getActivityNameText().setVisibility(View.GONE);
				holder.getActivityNameLabel().setVisibility(View.VISIBLE);
			}
				
			if (activity.getActivityNote() != null 
					&& activity.getActivityNote().length() > 0
					&& settings.isShowActivityNote()
					&& (listKind == 3
							|| listKind == 4)) {
				holder.getActivityNoteLabel().setVisibility(View.VISIBLE);
				if (activity.isArchived()) {
					holder.getActivityNoteLabel().setMaxLines(99);
				}
				else {
					holder.getActivityNoteLabel().setMaxLines(maxDepth);
				}
			}
			else {
				holder.getActivityNoteLabel().setVisibility(View.GONE);
			}

			if (settings.isShowDueDat() == false && listKind == 3) {
				holder.getDueDateLabel().setVisibility(View.GONE);
			}
			else {
				holder.getDueDateLabel().setVisibility(View.VISIBLE);
			}

			// configure the note icon. We show this if there is a note 

			if (activity.getActivityNote() != null 
				&& activity.getActivityNote().length() > 0
				&& (!settings.isShowActivityNote()
						|| listKind == 5
						|| listKind == 6)) {
				holder.getNoteIcon().setVisibility(View.VISIBLE);
			}
			else {
				holder.getNoteIcon().setVisibility(View.GONE);
			}

			// In move mode selectedPosition must be set, since it is unboxed here.
			if (moveMode && position == selectedPosition.intValue()) {
				// emphasize the activity as the node to add to
				holder.getActivityRow().setBackgroundColor(
						AttributeUtil.resolveColor(context, R.attr.moveModeSelectedBackground, ContextCompat.getColor(context, R.color.move_mode_selected_background_light)));
			}
			else {
				// The background is cleared first; the last-edit highlight below then overrides
				// it.
				holder.getActivityRow().setBackgroundDrawable(null);
			}
			
			if (!moveMode && lastEditId != null && activity.getRowId() == lastEditId.longValue()) {
				holder.getActivityRow().setBackgroundColor(
						AttributeUtil.resolveColor(context, R.attr.searchSelectedBackground, ContextCompat.getColor(context, R.color.search_selected_background_light)));
			}

			if (showDueDates || moveMode) {
				holder.getDragHandle().setVisibility(View.VISIBLE);
			}
			else {
				holder.getDragHandle().setVisibility(View.GONE);
			}
			
			// List kinds 5 and 6 never show the drag handle, whatever the earlier setting.
			if (listKind == 5
					|| listKind == 6) {
				holder.getDragHandle().setVisibility(View.GONE);
			}
			
			registerForContextMenu(getListView());

			return row;
		}
	}
}
