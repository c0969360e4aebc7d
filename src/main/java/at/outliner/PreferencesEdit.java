/*
 * Builds the app's settings screen from a preferences XML resource and attaches a handler to each
 * entry. The handlers cover linking and unlinking Dropbox and Google accounts, restore, choosing
 * an inbox outline, choosing a storage directory or a documents tree, clearing search history and
 * mailing a log. Results from the Google account chooser, the Play Services error dialog and the
 * documents tree picker come back through onActivityResult, matched by the REQUEST_ constants. The
 * pendingDropboxLink flag carries a started Dropbox sign-in over to onResume, which completes it.
 * The static themesChanged and languageChanged flags are reset on create and set by their list
 * listeners. When AppUtil.verifyPackage returns false, several entries and the whole sync screen
 * are removed.
 */
package at.outliner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import app.util.AppUtil;
import app.util.DirectoryHelper;
import app.util.DocumentFileHelper;

public class PreferencesEdit extends PreferenceActivity {
	/**
	 * Set when the Dropbox OAuth flow is launched from the addDropboxAccount entry. onResume runs
	 * AppUtil.authenticateDropbox once the user returns and then clears it, so authentication runs
	 * only after a link attempt.
	 */
	private boolean pendingDropboxLink = false;
	/**
	 * Static so the value outlives this activity. onCreate resets it to false and the themes list
	 * listener sets it to true, which marks whether the theme changed during this visit.
	 */
	public static boolean themesChanged = false;
    public static boolean languageChanged = false;
    /**
     * Set to this instance in onCreate and used as the Context inside the anonymous listeners
     * below.
     */
    private PreferencesEdit activity;
    /**
     * Row index checked in the inbox dialog, or -1 when no row is checked. The dialog's item
     * listener writes it and its OK listener reads it.
     */
    private int inboxSelection;
    /**
     * Index into the items array of the storage directory dialog. It is shared by that dialog's
     * item, OK and neutral-button listeners.
     */
    private int storageSelection;
	/**
	 * OAuth2 credential for the Tasks scope, built in onCreate with the saved account name. The
	 * account chooser intent comes from it, and it is updated when the user picks an account.
	 */
	private com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential;
    /**
     * Request codes that tell apart the results arriving in onActivityResult. The GET_ACCOUNTS
     * code is passed to requestPermissions instead.
     */
    static final int REQUEST_GOOGLE_ACCOUNT_PICKER = 1000;
    static final int RESULT_GOOGLE_CONSENT_OBTAINED = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES_ERROR = 1002;
    static final int REQUEST_GOOGLE_PERMISSION_GET_ACCOUNTS = 1003;
    static final int REQUEST_DOCUMENTS_DIRECTORY = 1004;

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		Log.i("PreferencesEdit","onSaveInstanceState");
	}
		
	/**
	 * Runs one GoogleTasksSync.getTasksList call off the UI thread; it is started right after a
	 * Google account is picked.
	 */
	private class GoogleTasksSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			GoogleTasksSync syncGoogleTasks;

			syncGoogleTasks = new GoogleTasksSync(getApplicationContext());
			try {
				syncGoogleTasks.getTasksList();
			} catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException exception) {
				// A UserRecoverableAuthIOException carries an intent asking the user for consent,
				// which is launched with RESULT_GOOGLE_CONSENT_OBTAINED. Any other exception is
				// only logged.
				startActivityForResult(exception.getIntent(),
						RESULT_GOOGLE_CONSENT_OBTAINED);
			} catch (Exception e) {
				Log.e("PreferencesEdit",
						"syncGoogleTasks.getTaskList() failed");
				e.printStackTrace();
			}
			// Returns true in every case, including after one of the exceptions above was caught.
			return (true);
		}

		@Override
		protected void onPostExecute(Boolean results) {
			onSyncResult(results);

		}

		/**
		 * Receives the background result on the UI thread; it does nothing here.
		 */
		protected void onSyncResult(Boolean result) {
		}
	}
	
	/**
	 * Launches the credential's account chooser only when checkPlayServices succeeds. The picked
	 * account arrives in onActivityResult under REQUEST_GOOGLE_ACCOUNT_PICKER; otherwise a long
	 * toast asks the user to install Play Services.
	 */
	private void requestGoogleAccount() {
		if (checkPlayServices()) {
			Log.i("PreferencesEdit","request Google Account picker"); 
			startActivityForResult(credential.newChooseAccountIntent(),
					REQUEST_GOOGLE_ACCOUNT_PICKER);
		} else {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast
							.makeText(
									activity,
									"Google Play Services required: after installing, close and relaunch this app.",
									Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Returns whether Google Play Services can be used. On a recoverable failure it also shows the
	 * library's error dialog, whose result comes back as REQUEST_GOOGLE_PLAY_SERVICES_ERROR.
	 */
	private boolean checkPlayServices() {
		int apiAvailability = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(apiAvailability)) {
			showPlayServicesError(apiAvailability);
			return false;
		}
		// Only status 0 counts as available. A status for which isUserRecoverableError is true shows an error
		// dialog first; any other non-zero status returns false without a dialog.
		return (apiAvailability == 0);
	}

    /**
     * Opens the system folder-tree picker; its result arrives in onActivityResult under
     * REQUEST_DOCUMENTS_DIRECTORY.
     */
    public void startDocumentsPicker(Uri initialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // DocumentsContract.EXTRA_INITIAL_URI exists only from API 26, so on older systems or with
        // a null uri the picker opens at its own default location.
        if (initialUri != null && android.os.Build.VERSION.SDK_INT >= 26) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        startActivityForResult(intent, PreferencesEdit.REQUEST_DOCUMENTS_DIRECTORY );
    }


	/**
	 * Nested PreferenceScreens open as plain dialogs without an app bar. This inflates the toolbar
	 * layout into the FrameLayout that holds the dialog's list and titles it with the screen's
	 * title. Its back arrow dismisses the dialog. It is called from onPreferenceTreeClick after
	 * the nested screen has been opened.
	 */
	public void addToolbarToDialog(PreferenceScreen preferenceScreen) {
		final Dialog dialog = preferenceScreen.getDialog();
		ListView root = (ListView)dialog.findViewById(android.R.id.list);
		FrameLayout listContainer = (FrameLayout)root.getParent();
		AppBarLayout appBar = (AppBarLayout) LayoutInflater.from(this).
				inflate(R.layout.toolbar, listContainer, false);
		ListView lv = (ListView) dialog.findViewById(android.R.id.list);

		TypedValue tv = new TypedValue();
		// A freshly inflated view has not been laid out, so this height is 0. The padding
		// therefore stays 0 unless the theme resolves actionBarSize.
		int actionBarHeight = appBar.getHeight();
		if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		// The toolbar is added above the list in the same FrameLayout, so the list is padded down
		// by the bar height to keep its first row from being covered.
		lv.setPadding(0, actionBarHeight, 0, 0);

		listContainer.addView(appBar, 0);
		listContainer.setFitsSystemWindows(true);
		
		Toolbar mActionBarToolbar;
		// The toolbar layout's first child is cast to Toolbar, so that layout must keep its
		// Toolbar at index 0.
		mActionBarToolbar = (Toolbar) appBar.getChildAt(0);
		mActionBarToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		mActionBarToolbar.setTitle(preferenceScreen.getTitle());

		mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * The request code makes the dialog's outcome return to onActivityResult, where a result other
	 * than RESULT_OK triggers another check.
	 */
	void showPlayServicesError(final int connectionStatusCode) {
		com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(connectionStatusCode,
				this, REQUEST_GOOGLE_PLAY_SERVICES_ERROR).show();
	}
	
	/**
	 * REQUEST_GOOGLE_ACCOUNT_PICKER: stores the picked account and starts the
	 * Google Tasks sync.
	 * REQUEST_GOOGLE_PLAY_SERVICES_ERROR: checks Google Play Services again if
	 * the error dialog was not resolved.
	 * REQUEST_DOCUMENTS_DIRECTORY: stores the chosen documents tree uri.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case (REQUEST_GOOGLE_ACCOUNT_PICKER):
				// Requires RESULT_OK and an intent with extras. A missing account name leaves the
				// credential and the saved account unchanged.
				if (resultCode == Activity.RESULT_OK && data != null&& data.getExtras() != null) {
					String accountName = data.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						// The account is set on the live credential for this session and saved
						// through AppUtil, from which onCreate restores it next time.
						credential.setSelectedAccountName(accountName);
						AppUtil.saveGoogleAccount(this, accountName);
						Log.i("PreferencesEdit", "Google Account Picker: " + accountName);
						// After the account is stored, a toast confirms it and a
						// GoogleTasksSyncTask starts a first fetch of task lists.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, activity.getString(R.string.prefsGoogleAccountAdded),
										Toast.LENGTH_LONG).show();
								Toast.makeText(activity, activity.getString(R.string.prefsGoogleAccountAdded),
										Toast.LENGTH_LONG).show();
							}
						});
						// sync Google Tasks
						new GoogleTasksSyncTask().execute();
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Log.i("PreferencesEdit", "Google Account Picker failed or cancelled");
				}
				break;
			case REQUEST_GOOGLE_PLAY_SERVICES_ERROR:
				// RESULT_OK means the user resolved the problem. Otherwise Play Services is
				// checked again, which can show the error dialog once more.
				if (resultCode != RESULT_OK)
					checkPlayServices();
				break;
			case REQUEST_GOOGLE_PERMISSION_GET_ACCOUNTS:
				break;
            case REQUEST_DOCUMENTS_DIRECTORY:
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    if (treeUri != null) {
                        // Taking the persistable read/write grant keeps access to the chosen tree
                        // across process restarts. Without it, the stored URI would lose its
                        // permission once the process ends.
                        this.activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Log.i("PreferencesEdit", "REQUEST_DOCUMENTS_DIRECTORY result: "+treeUri);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Stored under documentsDirectoryUri, which onCreate reads to build this
                        // entry's summary. commit writes synchronously before the directory is
                        // created.
                        editor.putString("documentsDirectoryUri", treeUri.toString());
                        editor.commit();
                        DocumentFileHelper dfh = new DocumentFileHelper(this.activity,treeUri);
                        // Asks DocumentFileHelper to create an outliner directory inside the
                        // chosen tree.
                        dfh.createDirectories("outliner");

                    }
                }
                else {
                    // The checkbox's change listener returned true before the picker opened, so
                    // the box is already stored as checked. A cancelled or failed pick unchecks it
                    // here.
                    Log.e("PreferencesEdit", "REQUEST_DOCUMENTS_DIRECTORY result failed");
                    // make sure - mark it unchecked
                    PreferenceScreen prefScreen = getPreferenceScreen();
                    CheckBoxPreference useDocumentsDirectoryPreference = (CheckBoxPreference) prefScreen.findPreference("useDocumentsDirectory");
                    useDocumentsDirectoryPreference.setChecked(false);
                }
                break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("PreferencesEdit", "onCreate");
		// Language and theme are applied before super.onCreate, which builds the activity's
		// layout, so that layout uses them.
		AppUtil.applyLanguage(this);
		String theme = AppUtil.applyTheme(this);
		AppUtil.applyStatusAndNavigationBar(theme, this, null);
		super.onCreate(savedInstanceState);
		activity = this;
		// Cleared on every open, so the flags report only changes made during this visit.
		PreferencesEdit.themesChanged = false;
        PreferencesEdit.languageChanged = false;
		// The credential is requested for the Tasks scope with exponential back-off, and the
		// previously saved account is selected.
		credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(
				getApplicationContext(), 
				Collections.singleton("https://www.googleapis.com/auth/tasks"))
		.setBackOff(new com.google.api.client.util.ExponentialBackOff())
		.setSelectedAccountName(AppUtil.getGoogleAccount(this));
		
		// Must run before any findPreference call. Each key looked up below has to exist in this
		// XML, or findPreference returns null.
		addPreferencesFromResource(R.xml.preferences);

		Preference addDropboxAccountPreference = getPreferenceScreen()
				.findPreference("addDropboxAccount");
		addDropboxAccountPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Starts the Dropbox PKCE sign-in outside this activity with the key from
						// AppUtil. Setting pendingDropboxLink makes onResume finish the link when
						// the user returns.
						com.dropbox.core.DbxRequestConfig requestConfig = new com.dropbox.core.DbxRequestConfig("outliner/1.0");
                        com.dropbox.core.android.Auth.startOAuth2PKCE(
                                PreferencesEdit.this,
                                AppUtil.getDropboxAppKey("at.ff.outliner"),
                                requestConfig);
                        pendingDropboxLink = true;

						return true;
					}
				});

		Preference unlinkDropboxAccountPreference = getPreferenceScreen()
				.findPreference("unlinkDropboxAccount");
		unlinkDropboxAccountPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Unlinking overwrites the stored Dropbox keys and token with empty
						// strings and the stored credential with null.
						AppUtil.saveDropboxKeys(getApplicationContext(), "" , "");
						AppUtil.saveDropboxToken(getApplicationContext(),  "");
                        AppUtil.saveDropboxCredential(getApplicationContext(), null);
						Log.i("PreferencesEdit", "Successful unlinking Dropbox");

						Toast.makeText(getApplicationContext()
								,getApplicationContext().getString(R.string.prefsDropboxAccountUnlinked),
								Toast.LENGTH_LONG).show();
						Toast.makeText(getApplicationContext()
								,getApplicationContext().getString(R.string.prefsDropboxAccountUnlinked),
								Toast.LENGTH_LONG).show();
						return true;
					}
				});

		Preference restorePreference = getPreferenceScreen().findPreference("restore");
		restorePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Log.i("PreferencesEdit", "start restore Database");
						// Starts BackupRestore with actionFl set to restore and finishes this
						// activity, so returning from the restore does not land back here.
						Intent intent = new Intent(PreferencesEdit.this,
								BackupRestore.class);
						intent.putExtra("actionFl", "restore");
						startActivity(intent);
						finish();
						return true;
					}
				});

		CheckBoxPreference backupToDropboxPreference = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("backupToDropbox");
		backupToDropboxPreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,Object newValue) {

						// A CheckBoxPreference passes its new value as a Boolean, so its text is
						// compared with "true". The Dropbox client is set up only when backup is
						// being turned on, and returning true lets the change be saved in both
						// directions.
						if (newValue.toString().equals("true")) {
							AppUtil.createDropboxClient("at.ff.outliner",PreferencesEdit.this,true);
						}
						return true;
					}
				});

		ListPreference themesPreference = (ListPreference) getPreferenceScreen()
				.findPreference("themes");
		themesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				// Only records that the theme list changed; the change itself is always accepted.
				PreferencesEdit.themesChanged = true;
				return true;
			}
		});

        ListPreference languagePreference = (ListPreference) getPreferenceScreen()
                .findPreference("language");
        languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                PreferencesEdit.languageChanged = true;
                return true;
            }
        });

		Preference sendLogPreference = getPreferenceScreen().findPreference("sendLog");
		sendLogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							// Builds the mail body from the device id, writes the current logcat
							// text to outliner/import/outliner.log under the storage directory and
							// mails it as an attachment. An IOException is only printed, and the
							// click still counts as handled.
							String deviceId = AppUtil.getDeviceId(getApplicationContext());
							String emailBody = "Id: "+deviceId+"\r\nPlease describe your problem: \r\n";
							File logFl = new File(AppUtil.getStorageDirectory(activity).getAbsolutePath() + "/outliner/import/outliner.log");
							// The old file is deleted before the writer opens in append mode, so
							// the file holds only this dump.
							logFl.delete();
							FileWriter filewriter = new FileWriter(logFl, true);
							// Closing the BufferedWriter in try-with-resources also closes the
							// wrapped FileWriter before the file is attached.
							try (BufferedWriter out = new BufferedWriter(filewriter)) {
								out.write(AppUtil.readLogcat());
								out.flush();
							}
							AppUtil.sendEmail(activity,new String[]{"feedback@mail.example"},"Outliner Log", 
								emailBody,logFl);
						} catch (IOException e) {
							e.printStackTrace();
						}
						return true;
					}
				});
		
		Preference aboutPreference = getPreferenceScreen()
				.findPreference("prefAbout");
		aboutPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AboutDialog.createAboutDialog(PreferencesEdit.this).show();
						return true;
					}
				});

		Preference setInboxPreference = getPreferenceScreen().findPreference("setInbox");
		setInboxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Lists the visible outlines alphabetically in a single-choice dialog.
				// startManagingCursor ties the cursor to the activity's lifecycle so it stays
				// usable while the dialog is open.
				final TreepadDatabase dbAdapter = new TreepadDatabase(getApplicationContext());
				dbAdapter.openDatabase();
				final Cursor cursor = dbAdapter.queryVisibleOutlines("alphabetic");
				startManagingCursor(cursor);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PreferencesEdit.this);
				long inboxOutlineId = prefs.getLong("inboxOutlineId", -1);
				
				// Scans the cursor for the saved inboxOutlineId to preselect its row. For example,
				// if rows hold ids 7, 3, 9 and the saved id is 3, inboxSelection becomes 1. If no
				// row matches, or nothing was saved (-1), it stays -1 and no row is checked.
				inboxSelection = -1;
				int i = -1;
				if (cursor.moveToFirst()) {
					do {
						i++;
						OutlineSettings outline = dbAdapter.cursorToOutline(cursor); 
						if (outline.getOutlineId() == inboxOutlineId) {
							inboxSelection = i;
							break;
						}
					} while (cursor.moveToNext());
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesEdit.this);
				builder.setTitle(R.string.prefsSetInbox);
				// The dialog shows the outlineName column of the same cursor, so dialog row
				// indices equal the cursor positions counted above.
				builder.setSingleChoiceItems(cursor, inboxSelection, "outlineName", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						inboxSelection = id;
					}
				});
				builder.setPositiveButton(getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The id is saved only when a row is checked. The row index is
								// turned back into an outline by moving the cursor to that
								// position.
								if (inboxSelection > -1) {
									cursor.moveToPosition(inboxSelection);
									OutlineSettings outline = dbAdapter.cursorToOutline(cursor);
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PreferencesEdit.this);
									SharedPreferences.Editor editor = prefs.edit();
									editor.putLong("inboxOutlineId", outline.getOutlineId());
									editor.commit();
									Log.i("PreferencesEdit", "set inboxOutlineId "+outline.getOutlineName()+" "+outline.getOutlineId());
								}
							}
						});

				builder.setNegativeButton(getText(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
		});
		// clear the recent search suggestions
		final Preference clearSearchHistoryPreference = getPreferenceScreen()
				.findPreference("clearSearchHistory");
		clearSearchHistoryPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// A confirmation dialog; only its OK button clears the history, while
						// cancel and back do nothing.
						AlertDialog clearConfirmAlertDialog = (new AlertDialog.Builder(
								PreferencesEdit.this)).create();
						clearConfirmAlertDialog
								.setTitle(getText(R.string.prefsClearSearchHistory));
						clearConfirmAlertDialog
								.setMessage(getText(R.string.prefsClearSearchHistoryExplanation));
						clearConfirmAlertDialog.setButton(
								DialogInterface.BUTTON_POSITIVE,
								getText(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The authority passed here has to match the suggestions
										// provider's, because SearchRecentSuggestions builds its
										// content URI from it.
										SearchRecentSuggestions searchRecentSuggestions =
												new SearchRecentSuggestions(
														PreferencesEdit.this, 
														"at.ff.SearchListRecentSuggestionsProvider", 
														1);
										searchRecentSuggestions.clearHistory();
									}
								});
						clearConfirmAlertDialog.setButton(
								DialogInterface.BUTTON_NEGATIVE,
								getText(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						clearConfirmAlertDialog
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
									}
								});
						clearConfirmAlertDialog.show();
						return true;
					}
				});

		CheckBoxPreference useGoogleTasksSyncPreference = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("useGoogleTasksSync");

		useGoogleTasksSyncPreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Turning sync on with no network returns false, which rejects the change
						// and leaves the box unchecked.
						if (newValue.toString().equals("true")) { // only if is checked
							if (!AppUtil.isNetworkConnected(activity)) {
								Log.e("PreferencesEdit",
										"onPreferenceChange useGoogleTasksSyncPreference failed, no network connection");
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												activity,
												activity.getString(R.string.noNetworkConnection),
												Toast.LENGTH_LONG).show();
									}
								});
								return (false);
							}
							// Starts the account chooser, then asks for GET_ACCOUNTS if that
							// permission is not yet granted.
							requestGoogleAccount();
							if (androidx.core.content.ContextCompat.checkSelfPermission(activity,
									Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) { 
								Log.i("PreferencesEdit","request permission.GET_ACCOUNTS");
								ActivityCompat.requestPermissions(activity,
										new String[]{Manifest.permission.GET_ACCOUNTS}, 
										REQUEST_GOOGLE_PERMISSION_GET_ACCOUNTS);
							}
						}
						// Turning sync off deletes every outline whose syncFl is googleTasks, one
						// at a time by id.
						if (newValue.toString().equals("false")) {
							// delete all Google Tasks synced outlines
							TreepadDatabase dbAdapter = new TreepadDatabase(
									PreferencesEdit.this);
							dbAdapter.openDatabase();
							ArrayList<OutlineSettings> outlinesToDelete = dbAdapter
									.fetchOutlines(null, "syncFl = 'googleTasks'", "alphabetic");
							for (int i = 0; i < outlinesToDelete.size(); i++) {
								Log.i("PreferencesEdit",
										"Delete Google Synced Outline: "
												+ outlinesToDelete.get(i)
														.getOutlineName());
								dbAdapter.deleteOutline(outlinesToDelete.get(i)
										.getOutlineId());
							}
						}

						return true; // change value of the widget according
										// to the handler return
					}
				});

		// activate multi-level Tasks sync
		final CheckBoxPreference isTasksMultiLevelPreference = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("isTasksMultiLevel");

		isTasksMultiLevelPreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Turning multi-level sync on shows an explanation. Because the listener
						// returns true before the user answers, the value is saved as checked
						// first, and cancel or back undoes it with setChecked(false). OK keeps it
						// checked.
						if (newValue.toString().equals("true")) { // only if is
																	// checked
							final AlertDialog isTasksMultiLevelAlertDialog =
									(new AlertDialog.Builder(
									PreferencesEdit.this)).create();
							isTasksMultiLevelAlertDialog
									.setTitle(getText(R.string.prefsIsTasksMultiLevel));
							isTasksMultiLevelAlertDialog
									.setMessage(getText(R.string.prefsIsTasksMultiLevelExplanation));
							isTasksMultiLevelAlertDialog.setButton(
									DialogInterface.BUTTON_POSITIVE,
									getText(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									});
							isTasksMultiLevelAlertDialog.setButton(
									DialogInterface.BUTTON_NEGATIVE,
									getText(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											isTasksMultiLevelPreference.setChecked(false);
										}
									});
							isTasksMultiLevelAlertDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											isTasksMultiLevelPreference.setChecked(false);
										}
									});

							isTasksMultiLevelAlertDialog.show();
						}
						return true;
					}
				});

		Preference addGoogleAccountPreference = getPreferenceScreen()
				.findPreference("addGoogleAccount");
		addGoogleAccountPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						requestGoogleAccount();
						return true;
					}
				});
        ((PreferenceScreen) getPreferenceScreen().findPreference("sync")).removePreference(addGoogleAccountPreference);

		Preference unlinkGoogleAccountPreference = getPreferenceScreen()
				.findPreference("unlinkGoogleAccount");
		unlinkGoogleAccountPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						AppUtil.saveGoogleAccount(getApplicationContext(), "");
						Toast.makeText(
								getApplicationContext(),
								getApplicationContext().getString(R.string.prefsGoogleAccountUnlinked),
								Toast.LENGTH_LONG).show();
						Toast.makeText(
								getApplicationContext(),
								getApplicationContext().getString(R.string.prefsGoogleAccountUnlinked),
								Toast.LENGTH_LONG).show();
						return true;
					}
				});
        ((PreferenceScreen) getPreferenceScreen().findPreference("sync")).removePreference(unlinkGoogleAccountPreference);

		final Preference externalStorageDirectoryPreference = getPreferenceScreen()
				.findPreference("externalStorageDirectory");
		// The summary shows the current storage path followed by an explanation, and it is
		// refreshed after a new directory is chosen.
		externalStorageDirectoryPreference.setSummary(AppUtil.getStorageDirectory(this).getAbsolutePath() +
				"\n"+getText(R.string.prefsExternalStorageDirectoryExplanation));
		externalStorageDirectoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Records the outliner directory under the current storage location before the
				// choice changes, so the delayed task below can tell whether it moved.
				final File oldOutlinerDirectory = new File(AppUtil.getStorageDirectory(activity).getAbsolutePath()+"/outliner");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PreferencesEdit.this);
				String externalStorageDirectoryName = prefs.getString("externalStorageDirectoryName", "default");
				// There is one item per storage directory, and the first item is labelled
				// "default: " plus its path. Only entries from index 1 onward are compared with
				// the saved name, so a saved "default" or no match selects index 0. For example,
				// with directories /a and /b and a saved "/b", the items are "default: /a" and
				// "/b", and storageSelection is 1.
				ArrayList<File> externalStorageDirectories = AppUtil.getStorageDirectories(activity);
				final String[] items = new String[externalStorageDirectories.size()];
				items[0] = "default";
				if (externalStorageDirectories.size() > 0) {
					items[0] = "default: "+externalStorageDirectories.get(0).getAbsolutePath();
				}					
				storageSelection = 0;
				for (int i=1;i<externalStorageDirectories.size();i++) {
					items[i] = externalStorageDirectories.get(i).getAbsolutePath();
					if (externalStorageDirectories.get(i).getAbsolutePath().equals(externalStorageDirectoryName)) {
						storageSelection = i;
					}						
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesEdit.this);
				builder.setTitle(R.string.prefsExternalStorageDirectory);
				builder.setSingleChoiceItems(items, storageSelection, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						storageSelection = id;
					}
				});
				builder.setPositiveButton(getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (storageSelection > -1) {
									// The saved value is the item's label, so choosing index 0
									// stores the text with its "default: " prefix.
									String externalStorageDirectoryName = items[storageSelection];
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PreferencesEdit.this);
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("externalStorageDirectoryName", externalStorageDirectoryName);
									editor.commit();
									Log.i("PreferencesEdit", "set externalStorageDirectoryName: "+externalStorageDirectoryName);

									// After a 1000 ms delay on the main thread, the storage
									// directory is read again from the new setting and the summary
									// is updated. If the outliner path differs from the old one,
									// its contents are moved and the outcome is shown in a toast.
									// finishAffinity then closes this activity and the ones below
									// it in the task.
									new Handler().postDelayed(new Runnable() {
										public void run() {
											File outlinerDirectory = new File(AppUtil.getStorageDirectory(activity).getAbsolutePath()+"/outliner");
											externalStorageDirectoryPreference.setSummary(
													AppUtil.getStorageDirectory(activity).getAbsolutePath() +
													"\n"+getText(R.string.prefsExternalStorageDirectoryExplanation));											
											// if the storage directory has changed, move the old contents to the new location
											if (!oldOutlinerDirectory.getAbsolutePath().equals(outlinerDirectory.getAbsolutePath())) {
												if (DirectoryHelper.moveDirectoryContents(oldOutlinerDirectory, outlinerDirectory, false)) {
													Log.i("PreferencesEdit", "moveDirectoryContents() successful");
													Toast.makeText(getApplicationContext(),
															getApplicationContext().getString(R.string.prefsExternalStorageDirectorySuccessfulMoved),
															Toast.LENGTH_LONG).show();
													Toast.makeText(getApplicationContext(),
															getApplicationContext().getString(R.string.prefsExternalStorageDirectorySuccessfulMoved),
															Toast.LENGTH_LONG).show();
												} else {
													Log.e("PreferencesEdit", "moveDirectoryContents() failed");
													Toast.makeText(getApplicationContext(),
															getApplicationContext().getString(R.string.prefsExternalStorageDirectoryErrorMoving),
															Toast.LENGTH_LONG).show();
													Toast.makeText(getApplicationContext(),
															getApplicationContext().getString(R.string.prefsExternalStorageDirectoryErrorMoving),
															Toast.LENGTH_LONG).show();												
												}
											}
											// quit outliner
											PreferencesEdit.this.finishAffinity();
										}
									}, 1*1000);															
								}
							}
						});
				builder.setNegativeButton(getText(R.string.cancel), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				// Placeholder listener; the button's real handler is attached after the dialog is
				// shown.
				builder.setNeutralButton(getText(R.string.prefsExternalStorageDirectoryCopyToClipboard),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
						}
					});

				final AlertDialog dialog = builder.create();
				dialog.show();
				
				// replace the neutral button's listener so the dialog stays open after copying
				Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		        // Buttons exist only once the dialog has been shown. A listener set directly on
		        // the View replaces the dialog's own handling, so the dialog is not dismissed.
		        neutralButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	String externalStorageDirectory = "";
		                // The index 0 label carries the "default: " prefix, which is stripped so
		                // the clipboard gets a bare path.
		                if (storageSelection == 0) {
		                	externalStorageDirectory = items[storageSelection].replaceFirst("default: ", "");
		                } else {
		                	externalStorageDirectory = items[storageSelection];
		                }
		                // copy externalStorageDirectory path into clipboard
		        		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		        		clipboard.setPrimaryClip(ClipData.newPlainText("externalStorageDirectoryName", externalStorageDirectory));		        		
		        		Toast.makeText(getApplicationContext(),
		        				getApplicationContext().getString(R.string.prefsExternalStorageDirectoryCopiedToClipboard)+"\n"+externalStorageDirectory,
		        				Toast.LENGTH_LONG).show();
		        		Toast.makeText(getApplicationContext(),
		        				getApplicationContext().getString(R.string.prefsExternalStorageDirectoryCopiedToClipboard)+"\n"+externalStorageDirectory,
		        				Toast.LENGTH_LONG).show();
		            }
		        });
				return true;
			}

		});

        final Preference useDocumentsDirectoryPreference = getPreferenceScreen()
                                .findPreference("useDocumentsDirectory");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String documentsUriString = prefs.getString("documentsDirectoryUri", "default");
        // The stored tree path is shown as the summary only when a URI was saved and the box is
        // checked. "default" is the value used when nothing was saved.
        if (documentsUriString != null && !documentsUriString.equals("default") && ((CheckBoxPreference) useDocumentsDirectoryPreference).isChecked()) {
            Uri documentsUri = Uri.parse(documentsUriString);
            useDocumentsDirectoryPreference.setSummary(documentsUri.getPath() +
                    "\n" + getText(R.string.prefsUseDocumentsDirectoryExplanation));
        }

        useDocumentsDirectoryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // On API 29 and later, the initial location comes from the primary storage
                // volume's open-tree intent. Its root URI is rewritten into a document URI that
                // ends in a Documents folder. Earlier systems pass null, so no initial location is
                // set.
                if ((boolean) newValue) {
                    Uri initialUri = null;
                    if (android.os.Build.VERSION.SDK_INT >= 29) {
                        StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
                        Intent intentDocuments = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
                        String scheme = ((Uri) intentDocuments.getParcelableExtra("android.provider.extra.INITIAL_URI")).toString();
                        Log.d("PreferencesEdit", "INITIAL_URI scheme: " + scheme);
                        String uriString = scheme.replace("/root/", "/document/") + "%3ADocuments";
                        initialUri = Uri.parse(uriString);
                        Log.d("PreferencesEdit", "initialUri: " + initialUri.toString());
                    }
                    startDocumentsPicker(initialUri);
                }
                // Always accepts the change, so the box is stored as checked while the picker is
                // still open; onActivityResult unchecks it if no tree was chosen. Unchecking
                // neither opens the picker nor clears the stored URI.
                return true;
            }
        });

        // When AppUtil.verifyPackage returns false, these entries are removed from the appearance,
        // general and backup screens, and the sync screen is removed entirely. Every key must be
        // present, since each lookup result is passed straight to removePreference.
        if (!AppUtil.verifyPackage("at.ff.outliner", getApplicationContext(), false)) {

			final Preference themesPreference2 = getPreferenceScreen().findPreference("themes");
			final PreferenceScreen prefAppearance = (PreferenceScreen) getPreferenceScreen()
                    .findPreference("prefsAppearance");
			prefAppearance.removePreference(themesPreference2);

			final Preference fontSizeOutlineListPreference = getPreferenceScreen()
                    .findPreference("fontSizeOutlineList");
			prefAppearance.removePreference(fontSizeOutlineListPreference);

			final Preference sortOrderOutlineListPreference = getPreferenceScreen()
                    .findPreference("sortOrderOutlineList");
			prefAppearance.removePreference(sortOrderOutlineListPreference);

			final Preference showFinishPercentagePreference = getPreferenceScreen()
                    .findPreference("showFinishPercentage");
			prefAppearance.removePreference(showFinishPercentagePreference);

			final Preference setInboxPreference2 = getPreferenceScreen()
                    .findPreference("setInbox");
			final PreferenceScreen prefGeneralSettings = (PreferenceScreen) getPreferenceScreen()
                    .findPreference("prefsGeneralSettings");
			prefGeneralSettings.removePreference(setInboxPreference2);

			final Preference notificationPolicyPreference = getPreferenceScreen()
                    .findPreference("notificationPolicy");
			prefGeneralSettings.removePreference(notificationPolicyPreference);

			final Preference useDocumentsDirectoryPreference2 = getPreferenceScreen()
                    .findPreference("useDocumentsDirectory");
			prefGeneralSettings.removePreference(useDocumentsDirectoryPreference2);

			final Preference maxNrOfSnapshotsPreference = getPreferenceScreen()
                    .findPreference("maxNrOfSnapshots");
			prefGeneralSettings.removePreference(maxNrOfSnapshotsPreference);

			final Preference backupSchedulePreference = getPreferenceScreen()
                    .findPreference("backupSchedule");
			final PreferenceScreen prefBackupRestore = (PreferenceScreen) getPreferenceScreen()
                    .findPreference("backupRestore");
			prefBackupRestore.removePreference(backupSchedulePreference);

			final Preference backupToDropboxPreference2 = getPreferenceScreen()
                    .findPreference("backupToDropbox");
			prefBackupRestore.removePreference(backupToDropboxPreference2);

			final Preference syncPref = getPreferenceScreen().findPreference("sync");
			getPreferenceScreen().removePreference(syncPref);
		}

	} // close 'onCreate'

	
	@Override
	protected void onDestroy() {
		// Runs on every destroy, so backup and notification schedules pick up any settings changed
		// on this screen once it closes.
		super.onDestroy();
		BackupRestore.setBackupSchedule(this); // initialize Backup Alarm Manager by updating prefsTable and setting pendingIntents
		OutlineList.setNotificationSchedule(this); // initializeNotificationUtility therefore fill arrayList
		OutlineList.writeNotification(this); // now write notification if desired
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Climbs three parents from the list to reach the LinearLayout that holds it. This depends
		// on PreferenceActivity's layout nesting, and the cast fails if that nesting differs.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		AppBarLayout bar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
		// Inserted at index 0 so the toolbar sits above the list, and its back arrow finishes the
		// activity.
		root.addView(bar, 0); // insert at top
		Toolbar toolbar = (Toolbar) bar.getChildAt(0);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolbar.setTitle(getString(R.string.menu_preferences));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		// Passes straight to the superclass with no change.
		return super.onCreateView(name, context, attrs);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("PreferencesEdit","onResume");
        // The language is applied again on every resume, not only on create.
        AppUtil.applyLanguage(this);
        // Runs when the user returns from the Dropbox sign-in started on this screen. The flag is
        // cleared so later resumes do not authenticate again.
        if (pendingDropboxLink) {
            AppUtil.authenticateDropbox(this);
            pendingDropboxLink = false;
        }
    }

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	    // The superclass opens nested screens. For a PreferenceScreen a toolbar is then added to
	    // its dialog, and any exception from that layout work is logged so the screen still opens
	    // without a toolbar. The method returns false whatever the superclass returned.
	    super.onPreferenceTreeClick(preferenceScreen, preference);
	    if (preference instanceof PreferenceScreen) {
	    	try {
	    		addToolbarToDialog((PreferenceScreen) preference);
	    	}
			catch (Exception e) {
				Log.e("PreferencesEdit","onPreferenceTreeClick() Problem with PreferenceScreen",e);
			}
	    }
	    return false;
	}
 
}
