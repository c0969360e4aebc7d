/*
 * Runs the searchable activity. An ACTION_SEARCH intent reaches handleIntent, which starts
 * SearchTask and saves the query as a recent suggestion. The task's worker thread calls fillData,
 * which fills queryResults and foundRows with matches grouped under outline header rows.
 * onPostExecute then calls showResults on the UI thread, which makes foundRows the adapter's rows.
 * ResultAdapter draws each row and highlights the query, and a click on a non-header row opens
 * that item in ActivityList. The fields query, rows, foundRows and queryResults are shared between
 * the worker thread and the UI thread.
 */
package at.outliner;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import com.mobeta.android.dslv.DragSortListView;

import app.util.AppUtil;

import java.text.DateFormat;
import java.util.ArrayList;

public class SearchList extends AppCompatActivity {

	/**
	 * Backs both the adapter and the click handler, so a list position indexes the same item in
	 * both; it mixes outline header rows and matching rows.
	 */
	private ArrayList rows = new ArrayList();
	/** Filled by the background search; showResults hands it to the list as rows. */
	private ArrayList foundRows = new ArrayList();
	/**
	 * Holds only the database matches, without headers, so its size is the hit count shown in the
	 * title.
	 */
	private ArrayList queryResults = new ArrayList();
	private ResultAdapter adapter;
	private TreepadDatabase database;
	private SharedPreferences preferences;
	private Bitmap noChildBitmap;
	TextView selectionView;
	private ListView listView;
	/**
	 * Holds the parsed "finishedFont" preference: 3 strikes through finished items, 6 greys them
	 * out, and other values change nothing.
	 */
	private int finishedFont;
	ProgressDialog progressDialog = null;
	private SearchList activity = this;
	//SearchList fuer Searchable activity
	
	/*! Search and display search result
	*/
	@Override
    protected void onNewIntent(Intent intent) {
		// setIntent comes first so that later getIntent() calls, such as the appData lookup and
		// the re-search in onActivityResult, see this search and not the old one.
		setIntent(intent);
		handleIntent(intent);
    }

	
	/**
	 * Holds the last searched string; getView highlights it and the click handler passes it on to
	 * ActivityList.
	 */
	private String query = null;
	private void handleIntent(Intent intent) {
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	query = intent.getStringExtra(SearchManager.QUERY);
	    	Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
	    	// The value 0 stays when no app data came with the search, and fillData then adds no
	    	// outline filter, so all outlines are searched.
	    	long outlineId = 0;
	    	if ( appData != null ) outlineId = appData.getLong("outline_id");
	    	
	    	// The outline id goes in as a string because the task takes String parameters;
	    	// runQuery parses it back.
	    	new SearchTask().execute(query, new Long(outlineId).toString());
	    	
	    	SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
	                SearchListRecentSuggestionsProvider.AUTHORITY, SearchListRecentSuggestionsProvider.MODE);
	    	suggestions.saveRecentQuery(query, null);
	    }
	}
	
	
	/*! Creates a SpannableString object which highlights every occurrence of the 'query' string 
	* within 'text'. 
	* @param - text: string to search within 
	* @param - query: string to search in 'text'
	* @param - isIgnoreCase: compare lower-cased text and query
	* @color - color to highlight the text with, e.g. 0xFF0000FF
	* @transparency - alpha factor applied to the highlight color if below 1.0
	* @returns - SpannableString object of 'text', without highlight if 'text' or 'query' is empty
	*/

	public static SpannableString highlightText(String text, String query, boolean isIgnoreCase, int color, float transparency) {
		SpannableString sp = new SpannableString(text);
		if ( TextUtils.isEmpty(text) || TextUtils.isEmpty(query) ) return sp;
		
	    String originalText = text;
	    String originalQuery = query;
	    if ( isIgnoreCase ) {
	      text = text.toLowerCase();
	      query = query.toLowerCase();
	    }
    
	    // Get color code 
		if ( transparency < 1.0 ) color = ColorUtils.setAlphaComponent(color, (int)(255 * transparency));
	    
	    BackgroundColorSpan[] spans = sp.getSpans(0, sp.length(), BackgroundColorSpan.class);
	    for (BackgroundColorSpan span: spans)
	    	sp.removeSpan(span);
	    
	    // Apply highlight background color all query string occurance found in text body
	    int startIndex = isIgnoreCase ? text.indexOf(query) : originalText.indexOf(query) ;
	    while ( startIndex != -1 ) {
	      // Offsets found in the lowered text are applied to the span over the original text, so
	      // the original case is displayed.
	      int endIndex = startIndex + originalQuery.length();
	      sp.setSpan(new BackgroundColorSpan(color), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
	      startIndex = isIgnoreCase ? text.indexOf(query, startIndex + originalQuery.length()) : originalText.indexOf(query, startIndex + originalQuery.length());
	    }
	    return sp;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 0 is the one used when ActivityList is started from a click, and result
		// code 2 reruns the current search.
		if (requestCode == 0) {
			if (resultCode == 2) { // search again
				Log.i("outliner.SearchList", "search again");
				handleIntent(getIntent());
			}
		}
	}

	// activity_list contains the result ListView
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.applyLanguage(this);
		String theme = AppUtil.applyTheme(this);
		setContentView(R.layout.activity_list);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		AppUtil.applyStatusAndNavigationBar(theme, this, myToolbar);

		listView = (DragSortListView) findViewById(R.id.activityList);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Outline header rows are built with visible set to false, so clicks on them do
				// nothing.
				ActivityItem item = (ActivityItem) rows.get(position);
				if ( item.isVisible() ) {
					if ( AppUtil.verifyPackage("at.ff.outliner", getApplicationContext(), false) ) { // Pro Version
						database.openDatabase();
						OutlineSettings outlineObj = database.getOutline(item.getOutlineId());
						// When the outline's sync flag is "bonsaiUsb" and external storage is not
						// mounted, a warning is shown but the item still opens.
						if ( outlineObj.getSyncFl().compareTo("bonsaiUsb") == 0 && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
							Toast.makeText(getApplicationContext(), getString(R.string.doNotEditWithoutSdCard), Toast.LENGTH_LONG).show();
							Toast.makeText(getApplicationContext(), getString(R.string.doNotEditWithoutSdCard), Toast.LENGTH_LONG).show();
							Toast.makeText(getApplicationContext(), getString(R.string.doNotEditWithoutSdCard), Toast.LENGTH_LONG).show();
						}
						Intent activityListIntent;
						activityListIntent = new Intent(getApplicationContext(), ActivityList.class);
						activityListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activityListIntent.putExtra("outline_id", item.getOutlineId());
						activityListIntent.putExtra("searchedActivityId", item.getRowId());
						activityListIntent.putExtra("searchString", query);
						activityListIntent.putExtra("listKindFl", 3); // search
						// This request code 0 is what onActivityResult checks for.
						startActivityForResult(activityListIntent, 0);
					}
					else
						Toast.makeText(getApplicationContext(), getString(R.string.onlyInProVersion), Toast.LENGTH_LONG).show();
				}
			}
		});

		// The database must exist before handleIntent runs, because the search task calls
		// fillData, which uses it.
		database = new TreepadDatabase(this);
		noChildBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.activity_nochild);

		ImageButton addIcon = (ImageButton) findViewById(R.id.addIcon);
		addIcon.setVisibility(View.GONE);
		
		TextView emptyView = (TextView) findViewById(android.R.id.empty);
		emptyView.setText("");
		
		setTitle(R.string.search_activities);
		// The results reach the list in onPostExecute on the UI thread, which runs only after
		// onCreate returns, so getView sees the finishedFont value set below.
		handleIntent(getIntent());

		selectionView = (TextView)findViewById(R.id.selection);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string, with "3" as the default; a non-numeric value makes
		// the Integer constructor throw.
		finishedFont = new Integer(preferences.getString("finishedFont", new Integer(3).toString()));
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		
		android.util.Log.i("outliner.SearchList", "enable actionBar/toolBar");
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	    toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
	    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// The toolbar's back arrow closes this activity.
	        	finish();
	        }
	    });
	}


	
	/**
	 * Turns the user query into an SQL WHERE clause, fetches the matching activities ordered by
	 * outline and position, and rebuilds foundRows with a header row before each outline's group.
	 */
	public void fillData(String userQuery, long outlineId) {
		String where = "1=0";
		android.util.Log.i("outliner.SearchList", "Search user query: " + userQuery + " " + outlineId);

		// quotes are doubled so the terms stay inside the SQL string literals
		String[] expr = userQuery.toLowerCase().replace("'", "''").split(" and ");
		if (expr.length > 0) {
			where = "COALESCE(activity.activityName, ' ') || COALESCE(activityNote, ' ') LIKE '%" + expr[0] + "%'";
			for (int i = 1; i < expr.length; i++) {
				where += " AND (COALESCE(activity.activityName, ' ') || COALESCE(activityNote, ' ')) LIKE '%" + expr[i] + "%'";
			}
		}
		where = "(" + where + ")";

		long lastOutlineId = 0;
		// A positive outline id limits matches to that outline; 0 searches every outline.
		if (outlineId > 0)
			where += " AND outline_id = " + outlineId;
		android.util.Log.i("outliner.SearchList", "Search DB query: " + where);

		// The outline lookup and the build of foundRows run under ActivityList.classLock.
		synchronized (ActivityList.classLock) {
			database.openDatabase();
			queryResults = database.fetchActivitiesList(where, "outline_id, rowPos");
			foundRows = new ArrayList();
			
			if ( queryResults != null ) {
				for (int i = 0; i < queryResults.size(); i++) {
					ActivityItem activityRow = (ActivityItem) queryResults.get(i);
					// Because results are sorted by outline_id, a change of id starts a new group.
					// lastOutlineId starts at 0, so the first result gets a header unless its
					// outline id is 0.
					if ( activityRow.getOutlineId() != lastOutlineId ) {
						lastOutlineId = activityRow.getOutlineId();
						OutlineSettings outlineObj = database.getOutline(lastOutlineId);
						ActivityItem activityRowOutline = new ActivityItem(outlineObj.getOutlineName()); // parent for next row
						activityRowOutline.setVisible(false); // not selectable
						foundRows.add(activityRowOutline);
					}
					foundRows.add(activityRow);
				}
			} else {
				Log.e("outliner.SearchList", "fillData(), fullList is null");
			}
		}
	}


	
	// Async task for query and displays results.
	private class SearchTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Runs on a worker thread, so fillData must not touch views.
			return runQuery(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResults(result);
		}
		
		@Override
		protected void onPreExecute() {
			try {
				// This is an indeterminate dialog that cannot be cancelled. If it fails to show,
				// the search still runs, and showResults catches the failed dismiss.
				progressDialog = ProgressDialog.show(SearchList.this, null, getString(R.string.searchingPleaseWait), true, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Locks rotation while the search runs; showResults unlocks it.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}

		protected Boolean runQuery(String... params) {
			String userQuery = params[0];
			// handleIntent always passes the decimal form of a long, so this parses it back.
			Long outlineId = params[1].length() > 0 ? new Long(params[1]) : null;

			fillData(userQuery, outlineId);

			// Always true, so showResults always replaces the list once fillData returns.
			return true;
		}

		protected void showResults(Boolean result) {
			// Hide progress dialog
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}			
			if ( result ) {
				// rows and the adapter share one list, so click positions match what is drawn.
				rows = foundRows;
				adapter = new ResultAdapter(rows);
				getListView().setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// Counts only the matches, not the header rows.
				int resultsSize = queryResults != null ? queryResults.size() : 0;
				setTitle( getString(R.string.activitiesFound) + " " + resultsSize);
			}
			AppUtil.unlockOrientation(activity);
		}
	}

	
	public ListView getListView() {
		return listView;
	}

	
	class ResultAdapter extends ArrayAdapter {

		ResultAdapter(ArrayList rows) {
			super(SearchList.this, R.layout.activity_row, rows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ActivityViewHolder holder;

			// A recycled row carries the state of the item it last showed. Every style below is
			// therefore set both ways, and a setting left out would leak from one row to another.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.activity_row, parent, false);
				holder = new ActivityViewHolder(row);
				row.setTag(holder);

			} else {
				holder = (ActivityViewHolder) row.getTag();
			}

			((ViewGroup) row).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			ActivityItem item = null;
			try {
				item = (ActivityItem) rows.get(position);
			} catch (Exception e) {
		    	Log.e("outliner.SearchList", "catched getView problem, position: " + position);
				e.printStackTrace();
				// If the position is missing from rows, the reused or empty row is returned
				// without its fields filled in.
				return row;
			}

			holder.getActivityNameText().setText(item.getActivityName());
			holder.getActivityNameLabel().setText(item.getActivityName());
			holder.getActivityNameLabel().setTextSize(18);

			holder.getActivityNoteLabel().setText(item.getActivityNote());
			if ( item.getDueDate() != null)
				holder.getDueDateLabel().setText(DateFormat.getDateInstance(DateFormat.SHORT).format(item.getDueDate()));
			else
				holder.getDueDateLabel().setText("");

			
			if (item.isFinished()) {
				if (finishedFont == 3) {
					holder.getActivityNameLabel().setPaintFlags(holder.getActivityNameLabel().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					holder.getActivityNameText().setPaintFlags(holder.getActivityNameText().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}
				if (finishedFont == 6) {
					holder.getActivityNameLabel().setTextColor(0xFF909090);
					holder.getActivityNameText().setTextColor(0xFF909090); 
				}
			} else {
				if (finishedFont == 3) {
					holder.getActivityNameLabel().setPaintFlags(holder.getActivityNameLabel().getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					holder.getActivityNameText().setPaintFlags(holder.getActivityNameText().getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
				}
				if (finishedFont == 6) {
					holder.getActivityNameLabel().setTextColor(holder.getActivityNameColor());
					holder.getActivityNameText().setTextColor(holder.getActivityNameColor());
				}
			}

			// Header rows hide this icon and show their name in fake bold. Match rows show the
			// icon with normal weight.
			holder.getCollapseIcon().setImageBitmap(noChildBitmap); // initial display config
			
			if ( item.isVisible() ) {
				holder.getCollapseIcon().setVisibility(View.VISIBLE); // initial display config
				holder.getActivityNameLabel().setPaintFlags(holder.getActivityNameLabel().getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG));
			} else {
				holder.getCollapseIcon().setVisibility(View.GONE); // initial display config
				holder.getActivityNameLabel().setPaintFlags(holder.getActivityNameLabel().getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			}
			
			// Search results show neither the checkbox, the edit field nor the drag handle.
			holder.getFinishedCheckBox().setVisibility(View.GONE); // initial display config
			holder.getActivityNameText().setVisibility(View.GONE); // initial display config
			holder.getActivityNameLabel().setVisibility(View.VISIBLE); // initial display config
			holder.getActivityNoteLabel().setVisibility(View.VISIBLE); 
			holder.getActivityNoteLabel().setMaxLines(3); // 3 lines max display
			holder.getDueDateLabel().setVisibility(View.VISIBLE); // initial display config
			holder.getDragHandle().setVisibility(View.GONE); // initial display config

			SpannableString spannable;
			
			if ( item.getActivityName() != null ) {
				// The whole query string is used here, so a row is highlighted only where that
				// literal text occurs, case ignored.
				if ( item.getActivityName().toLowerCase().indexOf(query.toLowerCase()) >= 0 ) {
					// Highlight search string in list item
					spannable = SearchList.highlightText(holder.getActivityNameLabel().getText().toString(), query, true, 0xFFFFFF00, 0.4f);
					holder.getActivityNameLabel().setText(spannable);
					holder.getActivityNameLabel().setFocusable(false);
				}
			}

			if ( item.getActivityNote() != null ) {
				int index = item.getActivityNote().toLowerCase().indexOf(query.toLowerCase());
				if ( index >= 0 ) {
					String note = item.getActivityNote();
					// move to line break before/near search term
					int idx = note.substring(0, index).lastIndexOf("\n");
					if ( idx >= 0 ) note = note.substring(idx+1);
					spannable = SearchList.highlightText(note, query, true, 0xFFFFFF00, 0.4f);
					holder.getActivityNoteLabel().setText(spannable, TextView.BufferType.SPANNABLE);
				}
			}
		
			return row;
		}
	}
}
