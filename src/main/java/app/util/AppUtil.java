package app.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import at.outliner.ActivityList;
import at.outliner.OutlineList;
import at.outliner.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.api.client.util.DateTime;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;

import com.dropbox.core.v2.DbxClientV2;

import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.android.Auth;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** small utility functions */
public abstract class AppUtil {

	/**
	 * Size selectors for getDateFormat and getDateTimeFormat. Only DISPLAY_SHORT is tested, so any
	 * other value, DISPLAY_LONG included, picks the four-digit-year format.
	 */
	public static int DISPLAY_SHORT = 1;
	public static int DISPLAY_LONG = 2;

	/**
	 * Fixed pattern, not affected by the dateFormatGui preference or by applyLanguage.
	 */
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Built lazily by getDateTimeFormat from the date preference. applyLanguage nulls
	 * guiDateTimeFormat, and since the check there uses OR, both fields are rebuilt on the next
	 * call.
	 */
	public static SimpleDateFormat guiDateTimeFormatShortYear = null;
	public static SimpleDateFormat guiDateTimeFormat = null;

	public static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Built lazily by getDateFormat together with guiDateFormat, and reset by applyLanguage after
	 * a language change.
	 */
	public static SimpleDateFormat guiDateFormatShortYear = null;
	public static SimpleDateFormat guiDateFormat = null;

	/**
	 * 24*60*60*1000 = 86,400,000, which fits in int before it is widened to long.
	 */
	public static long ONE_DAY_MILLIS = 24*60*60*1000;

	/**
	 * Set by uploadToDropbox and downloadFromDropbox when the Dropbox API throws. It is never
	 * cleared here, so it holds the most recent failure until it is overwritten.
	 */
	public static DbxException dropboxException = null;

	// the system language, remembered on first start
	public static Locale systemLocale = null;

	/**
	 * Compared by isEvaluationPeriodOver: any value below 1, including the initial -1, counts as
	 * not licensed.
	 */
	public static int licenseState = -1;
	/**
	 * Set by each Dropbox entry point and cast to Activity for runOnUiThread. Those methods
	 * therefore expect an Activity context whenever they show an error toast.
	 */
	static Context appContext; // context for dropbox callback toast

	/**
	 * Returns null until a Dropbox call in this process has failed with a DbxException.
	 */
	public static DbxException getDropboxException() {
		return dropboxException;
	}

	/** read logcat output. */
	public static String readLogcat() {
		StringBuilder log=new StringBuilder();
		try {
	        // The -d flag makes logcat dump the current buffer and exit, so the read loop ends at
	        // end of stream; each line gets CRLF appended.
	        Process process = Runtime.getRuntime().exec("logcat -d -v time");
	        BufferedReader bufferedReader = new BufferedReader(
	        new InputStreamReader(process.getInputStream()));

	        String line;
	        while ((line = bufferedReader.readLine()) != null) {
	        	log.append(line+"\r\n");
	        }
		} catch (java.io.IOException e) {
			// An IOException replaces the whole result, so any text read before the failure is
			// lost.
			return "IOException while getting the log";
		}
		return log.toString();
	}

	public static Date now() {
		return new Date(System.currentTimeMillis());
	}

	public static int dpToPx(Context context, int widthDP) {
		float density = context.getResources()
		        .getDisplayMetrics()
		        .density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.625 gives
		// 26.25 + 0.5 = 26.75, which becomes 26 px.
		return (int)(widthDP * density + 0.5f);
	}

	public static int getVersionCode(Context c_) {
		PackageInfo pi_ = null;
		try {
			pi_ = c_.getPackageManager().getPackageInfo(c_.getPackageName(), 128);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns 0 when the package lookup fails; hasVersionChanged compares that like any stored
		// code.
		if (pi_ != null) return pi_.versionCode;
		return 0;
	}

	public static String getVersionName(Context c_) {
		PackageInfo pi_ = null;
		try {
			pi_ = c_.getPackageManager().getPackageInfo(c_.getPackageName(), 128);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns null when the package lookup fails.
		if (pi_ != null) return pi_.versionName;
		return null;
	}

	/** convert gtask DateTime to utc Date */
	public static Date gtasksToDate(DateTime gdate, Date oldDate) {
		// A null input keeps the caller's previous date, and so does a NumberFormatException
		// below.
		if (gdate == null) return oldDate;
		try {
			long value = gdate.getValue();
			Date date = new Date(value);
			// getTimezoneOffset gives minutes to add to local time to reach UTC, so in UTC+2 it is
			// -120 and the instant moves back 7,200,000 ms. The result's local fields then read
			// the UTC wall clock; dateToGtasks applies the opposite shift.
			return new Date(date.getTime() + date.getTimezoneOffset()*60*1000);
		} catch (NumberFormatException e) {
			Log.e("at.ff.Util", "gtasksDateTimeToDate() failed ", e);
		}
		return oldDate;
	}

	/** check if version of app changed, store new version code in SharedPreferences */
	public static boolean hasVersionChanged(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// A first install reads 0, so a change is reported unless getVersionCode also returns 0.
		int vcSaved = sharedPreferences.getInt("util.versionCode", 0);
		int vcNew = getVersionCode(context);
		if (vcSaved != vcNew) {
			Editor editor = sharedPreferences.edit();
			editor.putInt("util.versionCode", vcNew);
			// commit writes synchronously, so the new code is stored before true is returned, and
			// a second call in the same run returns false.
			editor.commit();
			return true;
		}
		return false;
	}

	public static boolean hasWritePermission(Context context, File file,
			boolean display) {
		boolean canWrite = false; // file can be null, e.g. from getExternalFilesDir
		if (file != null) canWrite = file.canWrite();
		if (!canWrite) {
			Log.i("at.ff.Util", "hasWritePermission(): SD-card has no write permission or is unmounted. "+file);
			// With display set, the context is cast to Activity to post the toast on the UI
			// thread. A failure of the cast or the post is only printed, and the return value is
			// unaffected.
			if (display) try {
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "SD-card has no write permission or is unmounted. "+file, Toast.LENGTH_LONG).show();
					};
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return canWrite;
	}

	public static boolean isDataSaverActive(Context context) {
		ConnectivityManager connectivityManager;
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the ENABLED status counts; the whitelisted and disabled states both return false.
		return connectivityManager.getRestrictBackgroundStatus()==ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork=cm.getActiveNetworkInfo();
		// With no active network the method returns false instead of dereferencing null.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public static boolean isGestureNavigation(Context context) {
		// A missing setting reads as 0 and so counts as non-gesture; only the value 2 returns
		// true.
		return Settings.Secure.getInt(context.getContentResolver(), "navigation_mode", 0) == 2;
	}

	public static boolean isEvaluationPeriodOver(Context context) {
		final Date earliestLaunchDate = new Date(126, 1, 1);
		boolean validPackage = verifyPackage("at.ff.outliner", context, false);
		// All three conditions must hold: verifyPackage passes, licenseState is below 1, and the
		// current time is strictly after the fixed date. An unlicensed state before that date
		// still returns false.
		if (validPackage && licenseState < 1 && now().compareTo(earliestLaunchDate) > 0) {
			return true;
		}
		return false;
	}

	public static boolean isRtf(String text) {
		if (text == null) return false;
		// Only the prefix is checked, so whitespace before the opening brace makes the text
		// non-RTF.
		if (text.startsWith("{\\rtf")) return true;
		return false;
	}

	public static boolean isDarkMode(Context context) {
		// The uiMode is masked down to the night bits, and an undefined night mode is treated as
		// light.
		switch (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
		case Configuration.UI_MODE_NIGHT_YES:
			return true;
		case Configuration.UI_MODE_NIGHT_NO:
			return false;
		case Configuration.UI_MODE_NIGHT_UNDEFINED:
			return false;
		}
		return false;
	}

	/** check if first 16 characters of file are: SQLite format 3<NUL>*/
	public static boolean isSqliteFile(String path) {
		// Returns false for a missing or unreadable path and when reading throws. FileReader
		// decodes the bytes with the default charset, and the comparison relies on a single read
		// filling all 16 chars.
		File file = new File(path);
		if (file.exists() && file.canRead()) {
			try {
	            FileReader reader = new FileReader(file);
				char[] chars = new char[16];
				reader.read(chars, 0, 16);
				String hex = String.valueOf(chars);
				reader.close();
				return hex.equals("SQLite format 3\0");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static String stripRtf(String rtf) {
		if (rtf == null) return null;
		// The first pass removes control words and any brace group that closes on the same line,
		// because the reluctant .*? stops at the first }. For {\rtf1 {\fonttbl x}\par Hello}, the
		// first group swallows up to x}, \par is dropped, and the final } is removed, leaving "
		// Hello". The last passes turn a -360 at a line start into - and drop two leading
		// whitespace characters per line.
		return rtf.replaceAll("\\\\\\w+|\\{.*?\\}", "")
		.replaceAll("\\{", "")
		.replaceAll("\\}\\n", "")
		.replaceAll("\\}", "")
		.replaceAll("(?m)^-360", "-")
		.replaceAll("(?m)^\\s\\s", "");
	}

	public static void unlockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public static void sendEmail(Context context, String recipients[], String subject, String body, File file) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        if (file != null) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".outlinerFileProvider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        context.startActivity(emailIntent);
	}

    public static void saveDropboxKeys(Context context, String key, String secret) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putString("dropBoxKey", key);
        editor.putString("dropBoxSecret", secret);
        editor.commit();
    }

	public static void saveDropboxCredential(Context context, DbxCredential dropboxCredential) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
    	// A null credential is stored as the empty string, which loadDropboxCredential treats as
    	// nothing stored. Otherwise the credential's toString form is stored, and
    	// loadDropboxCredential parses it back with DbxCredential.Reader.
    	if (dropboxCredential == null) {
    		editor.putString("dropBoxOAuth2Credential", "");
    	} else {
    		editor.putString("dropBoxOAuth2Credential", dropboxCredential.toString());
    	}
        editor.commit();
	}

    public static void saveDropboxToken(Context context, String token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        // An empty token is reported as absent by loadDropboxToken, so it does not count as
        // authenticated.
        editor.putString("dropBoxOAuth2Token", token);
        editor.commit();
    }

    public static void saveGoogleAccount(Context context, String accountName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putString("googleAccount", accountName);
        editor.commit();
    }

    public static void applyLanguage(Context context) {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// systemLocale is captured once per process from Resources.getSystem(), which the app's
		// updateConfiguration does not change. It therefore stays the device language after the
		// app sets another default.
		if (systemLocale == null) {
			systemLocale = Resources.getSystem().getConfiguration().locale;
			Log.i("at.ff.Util", "set system language on first start: "+systemLocale.getLanguage());
		}
        // The cast to ContextWrapper reaches the base context's Configuration, whose locale is
        // replaced below before it is passed to updateConfiguration.
        android.content.res.Configuration config = ((android.content.ContextWrapper) context).getBaseContext().getResources().getConfiguration();
    	// The value - means follow the system language; any other value is taken as a language
    	// code, so de gives new Locale("de").
    	String language = sharedPreferences.getString("language", "-");
    	Locale newLocale;

    	if ("-".equals(language)) {
    		Log.i("at.ff.Util", "set language (system): "+systemLocale.getLanguage());
    		newLocale = systemLocale;
    	} else {
    		Log.i("at.ff.Util", "set language: "+language);
    		newLocale = new Locale(language);
    	}
    	Locale.setDefault(newLocale);
    	config.locale = newLocale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        // reset date formats
        guiDateFormatShortYear = null;
        guiDateFormat = null;
        // guiDateTimeFormatShortYear is not cleared here, but getDateTimeFormat rebuilds both
        // formats when either is null.
        guiDateTimeFormat = null;
	}

    /** set Theme using resource string value. */
    public static String applyTheme(Activity context) {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The chosen name is looked up as a style in the package at.ff.outliner, so each
		// preference value and each name chosen below must exist as a style there. getIdentifier
		// returns 0 for an unknown name.
		String theme = sharedPreferences.getString("themes", "LightThemeSelector");
		if (theme.equals("AutomaticThemeSelector")) {
			// Automatic follows the system night mode only from Android Q on; older releases
			// always get the light theme.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (AppUtil.isDarkMode(context)) {
					theme = "DarkGrayThemeSelector";
				} else {
					theme = "LightThemeSelector";
				}
			} else {
				theme = "LightThemeSelector";
			}
		}
		context.setTheme(context.getResources().getIdentifier(theme, "style", "at.ff.outliner"));
		// The resolved name is returned so that callers can hand it to
		// applyStatusAndNavigationBar, whose checks look for LIGHT in it.
		return theme;
    }

	public static void applyStatusAndNavigationBar(String theme, Activity activity, Toolbar toolbar) {
        // Up to API 34 the status bar is tinted with primary_dark. From 35 nothing is colored
        // here, and the window is drawn edge to edge instead.
        if (Build.VERSION.SDK_INT <= 34) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.primary_dark));
        }

		// set color of navigation bar depending on the theme
		if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 34) {
			// Any theme name containing LIGHT in any case, such as LightThemeSelector, gets the
			// white bar; DarkGrayThemeSelector gets the black one.
			if (theme.toUpperCase().contains("LIGHT")) {
				// white navigation bar with dark icons
				View decor = activity.getWindow().getDecorView();
				activity.getWindow().setNavigationBarColor(Color.WHITE);
				decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);  // API 26
			} else {
				// black navigation bar with light icons
				View decor = activity.getWindow().getDecorView();
				activity.getWindow().setNavigationBarColor(Color.BLACK);
				decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			}
		}

		if (Build.VERSION.SDK_INT >= 35) { // VANILLA_ICE_CREAM
			// edge-to-edge: the content view and the toolbar get margins from the insets
			WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);

			// The listener sits on the content view, so it runs on each insets dispatch, such as a
			// keyboard showing or a rotation, and recomputes every margin from scratch.
			ViewCompat.setOnApplyWindowInsetsListener(activity.getWindow().getDecorView().findViewById(android.R.id.content),
			(actContentView, insets) -> {
				Log.i("at.ff.Util", "setStatusAndNavigationBar(), insets for actContentView");
				// Display cutout insets are merged with the system bars, so content also clears a
				// notch on any side.
				Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
				boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
				int imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
				// The cast requires the content view's parent to give it MarginLayoutParams.
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) actContentView.getLayoutParams();
				mlp.topMargin = bars.top;
				mlp.leftMargin = bars.left;
				mlp.bottomMargin = bars.bottom;
				mlp.rightMargin = bars.right;
				// While the keyboard is visible, its height replaces the bottom bar inset rather
				// than adding to it.
				if (imeVisible) {
					mlp.bottomMargin = imeHeight;
				}
				if (toolbar != null) {
					mlp.topMargin = 0;
				}
				actContentView.setLayoutParams(mlp);
				// with a toolbar the top margin goes to the toolbar
				if (toolbar != null) {
					// The toolbar's layout params are cast to AppBarLayout.LayoutParams, so the
					// toolbar must be a direct child of an AppBarLayout.
					AppBarLayout.LayoutParams toolbarMlp = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
					toolbarMlp.topMargin = bars.top;
					toolbar.setLayoutParams(toolbarMlp);
				}
				WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());

				// A light theme marks the status bar appearance as light, which makes its icons
				// dark; other themes get light icons.
				if (theme.toUpperCase().contains("LIGHT")) {
					windowInsetsController.setAppearanceLightStatusBars(true);
				} else {
					windowInsetsController.setAppearanceLightStatusBars(false);
				}

				return WindowInsetsCompat.CONSUMED; // insets are not passed on to the children
			});
		}
	}

	public static void showFirstRunHint(Context context, String key, String message) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// Each key is its own flag defaulting to true, so each message appears only on the first
		// call for its key. The flag is committed before the toasts are shown.
		boolean firstRun = sharedPreferences.getBoolean(key, true);
		if (firstRun) {
			Editor editor = sharedPreferences.edit();
			editor.putBoolean(key, false);
			editor.commit();
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	public static String colorToHex(int color) {
		// The mask drops the alpha byte, and %06X pads to six upper-case hex digits: 0xFF3366CC
		// gives #3366CC, and 0xFF00000F gives #00000F.
		return String.format("#%06X", 0xFFFFFF & color);
	}

	/** escape text for html */
	public static String escapeHtml(String source, boolean nbsp, boolean detailed, boolean converb8, boolean emptySpaceForTab) {
		if (source == null) {
			return "";
		}

		// detailed escapes the four HTML special characters, converb8 turns newlines into <br/>,
		// nbsp turns characters from 160 up into numeric references, and emptySpaceForTab controls
		// how runs of spaces and tabs are written.
		StringBuffer sb = new StringBuffer(source.length());
		final int len = source.length();
		// true at the start of a line
		boolean foundSpace = true;
		// True right after a plain space was written, which forces the next space to be written as
		// &nbsp;.
		boolean lastWasSpace = false;

		for (int i = 0; i < len; i++) {
			char c = source.charAt(i);

			if (c == ' ') {
				// At a line start, or after a space that was written as ' ', the next space
				// becomes "&nbsp;". Runs of spaces therefore alternate and survive HTML whitespace
				// collapsing. With emptySpaceForTab, "a   b" gives "a &nbsp; b" and "  x" gives
				// "&nbsp; x". Without it every space stays plain.
				if ((!lastWasSpace && !foundSpace) || !emptySpaceForTab) {
					sb.append(' ');
					lastWasSpace = true;
				} else {
					sb.append("&nbsp;");
					lastWasSpace = false;
				}
			} else {
				if (c == '\t') {
					if (emptySpaceForTab) {
						// A tab becomes two &nbsp;, but lastWasSpace is still reset below, so a
						// space after a tab is written plain.
						sb.append("&nbsp;&nbsp;");
					} else {
						sb.append('\t');
					}
				} else {
					if (c == '\n') {
						// A newline immediately preceded in the source by <br/> keeps no extra
						// break: a<br/> followed by a newline stays as it is instead of gaining a
						// second <br/>. With converb8 off, every newline stays bare.
						if ((i >= 5 && source.substring(i-5, i).contains("<br/>")) || !converb8) {
							// skip additional <br/> characters to avoid html like this: <br/><br/><br/><br/>
							sb.append("\n");
						} else {
							sb.append("<br/>\n");
						}
						lastWasSpace = false;
						foundSpace = true;
						// continue skips the foundSpace reset at the end of the loop, so the next
						// line starts in line-start state.
						continue;
					}

					if (c == '"' && detailed) {
						sb.append("&quot;"); //  " - double-quote
					} else if (c == '&' && detailed) {
						sb.append("&amp;"); // & - ampersand
					} else if (c == '<' && detailed) {
						sb.append("&lt;"); // < - less-than
					} else if (c == '>' && detailed) {
						sb.append("&gt;"); // > - greater-than
					} else {
						// With nbsp set, characters from 160 up are written as decimal references,
						// e.g. 'é' becomes "&#233;". Below 160 they pass through unchanged.
						int ci = 0xffff & c;
						if (ci < 160) {
							sb.append(c);
						} else if (nbsp) {
							sb.append("&#");
							// The decimal value of the char becomes the reference, so char 160
							// gives &#160;.
							sb.append(new Integer(ci).toString());
							sb.append(';');
						} else {
							sb.append(c);
						}
					}
				}
				lastWasSpace = false;
			}
			foundSpace = false;
		}

		return sb.toString();
	}

	public static String serialize(Object o) {
		// Build.VERSION.SDK is the API level as a string. Below 8, and for null input, the method
		// returns null.
		if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < 8 || o == null) {
			return null;
		}
		try {
	      	ByteArrayOutputStream bo = new ByteArrayOutputStream();
	    	ObjectOutputStream so;
			so = new ObjectOutputStream(bo);
	    	// The object graph must be Serializable; otherwise writeObject throws an IOException
	    	// subclass and null is returned.
	    	so.writeObject(o);
	    	// deserialize reverses this with Base64Utils.decodeBase64 and readObject.
	    	return Base64Utils.encodeBase64(bo);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String uploadToDropbox(final Context context, String drFileId, final String appPackageName,  String fileNameDropbox, File file, String oldRevision, String dropboxConflictResolution) {
		appContext = context;
		DbxClientV2 client = createDropboxClient("appPackageName", context, true);
		if (client == null) {
			return null;
		}

		String newRevision = null;
        // Without a remote name the local file name is used, so the remote path becomes
        // /appPackageName/name.
        if (fileNameDropbox == null) {
        	fileNameDropbox = file.getName();
        }
		FileInputStream inputStream;
		try {
			inputStream = new FileInputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			((Activity)appContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(appContext, "Upload to Dropbox failed, IOException \nPlease check if your SD-card is available.", Toast.LENGTH_LONG).show();
					Toast.makeText(appContext, "Upload to Dropbox failed, IOException \nPlease check if your SD-card is available.", Toast.LENGTH_LONG).show();
					Toast.makeText(appContext, "Upload to Dropbox failed, IOException \nPlease check if your SD-card is available.", Toast.LENGTH_LONG).show();
				};
			});
			return null;
		}
		try {
			FileMetadata metadata;
			// dropboxConflictResolution must not be null, since equals is called on it.
			// "overwrite", or "conflictedCopy" with no known revision, replaces the remote file
			// unconditionally. Otherwise WriteMode.update replaces it only while its revision
			// still equals oldRevision; with autorename on, a mismatch stores the upload under a
			// new name.
			if (dropboxConflictResolution.equals("overwrite") || (dropboxConflictResolution.equals("conflictedCopy") && oldRevision==null)) {
		        Log.i("at.ff.Util", "Dropbox: upload file (overwrite): "+appPackageName+" "+fileNameDropbox+" "+dropboxConflictResolution+" "+oldRevision);
		        metadata = client.files().uploadBuilder("/"+appPackageName+"/"+fileNameDropbox)
		        .withAutorename(false).withMode(WriteMode.OVERWRITE).withMute(false)
		        .uploadAndFinish(inputStream);
			} else {
		        Log.i("at.ff.Util", "Dropbox: upload file (conflictedCopy): "+appPackageName+" "+file.getName()+" "+dropboxConflictResolution+" "+oldRevision);
		        metadata = client.files().uploadBuilder("/"+appPackageName+"/"+fileNameDropbox)
		        .withAutorename(true).withMode(WriteMode.update(oldRevision)).withMute(false)
		        .uploadAndFinish(inputStream);
		    }
			// A null result means the upload failed; for Dropbox API errors the exception is kept
			// in dropboxException.
			newRevision = metadata.getRev();
	        Log.i("at.ff.Util", "Dropbox: uploaded file oldRevision/newRevision/dropboxConflictResolution: "+oldRevision+" "+metadata.getRev()+" "+dropboxConflictResolution);
		} catch (DbxException ex) {
			dropboxException = ex;
			Log.e("at.ff.Util", "Dropbox: Something went wrong while uploading.", ex);
			ex.printStackTrace();
		} catch (Exception e) {
			Log.e("at.ff.Util", "Dropbox: Something else went wrong while uploading1.", e);
			e.printStackTrace();
		} finally {
			// The stream is closed on every path after it was opened, and close errors are
			// ignored.
			try { inputStream.close(); } catch (IOException e) { }
		}

        return newRevision;
	}

	public static Object deserialize(String base64) {
		// Returns null for old API levels, for null input, on a stream error, and when the
		// serialized class is not on the classpath.
		if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < 8 || base64 == null) {
			return null;
		}
		try {
			java.io.ByteArrayInputStream bi = new java.io.ByteArrayInputStream(Base64Utils.decodeBase64(base64));
			ObjectInputStream si = new java.io.ObjectInputStream(bi);
			return si.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void copyUriToFile(Context context, Uri sourceUri, File destinationFile) throws IOException {
		String sourceFileName = sourceUri.getPath();
		String destinationFileName = destinationFile.getPath();
		BufferedInputStream bufferedInputStream = null;
        OutputStream bufferedOutputStream = null;
		try {
            bufferedInputStream = new BufferedInputStream(context.getContentResolver().openInputStream(sourceUri));
            // append false truncates the destination first; the loop copies in 1024-byte chunks
            // until read returns -1.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(destinationFileName, false));
			byte[] buf = new byte[1024];
			int length;
			while ((length = bufferedInputStream.read(buf)) != -1) {
				bufferedOutputStream.write(buf, 0, length);
			}
		} finally {
            try {
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
				if (bufferedOutputStream != null) {
					bufferedOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void copyFileToUri(Context context, File sourceFile, Uri destinationUri) throws IOException {
		BufferedInputStream bufferedInputStream = null;
        OutputStream bufferedOutputStream = null;
		try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
            // Mode "w" opens the target for writing, and the copy loop is the same as in
            // copyUriToFile.
            bufferedOutputStream = new BufferedOutputStream(context.getContentResolver().openOutputStream(destinationUri, "w"));
			byte[] buf = new byte[1024];
			int length;
			while ((length = bufferedInputStream.read(buf)) != -1) {
				bufferedOutputStream.write(buf, 0, length);
			}
		} finally {
            try {
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
				if (bufferedOutputStream != null) {
					bufferedOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void copyFile(File sourceFile, File destinationFile) throws IOException {
		FileChannel inChannel = null, outChannel = null;
		if (!destinationFile.exists()) destinationFile.createNewFile();
		try {
			// The streams are reachable only through their channels; closing a FileChannel also
			// closes the stream it came from.
			inChannel = new FileInputStream(sourceFile).getChannel();
			outChannel = new FileOutputStream(destinationFile).getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} finally {
			if (inChannel != null) inChannel.close();
			if (outChannel != null) outChannel.close();
		}
	}

	public static DateTime dateToGtasks(Date date, boolean dateOnly) {
		if (date == null) return null;
		Date newDate = new Date(date.getTime());
		// Date-only values are set to local midnight for hours, minutes and seconds; milliseconds
		// are left as they were.
		if (dateOnly) {
			newDate.setHours(0);
			newDate.setMinutes(0);
			newDate.setSeconds(0);
		}
		// shift the local time by the timezone offset
		long timeLocal = newDate.getTime() - newDate.getTimezoneOffset()*60*1000;
		newDate.setTime(timeLocal);
		// In UTC+2 the offset is -120, so local 10:00 moves forward 7,200,000 ms to the instant
		// whose UTC reading is 10:00. DateTime is built with a null zone, and gtasksToDate undoes
		// the shift.
		return new DateTime(newDate, null);
	}

	/** delete a directory and all its contents */
	public static boolean deleteDirectory(File file) {
		// Deletion is depth first, so each directory is empty when its own delete runs. For a
		// plain file, listFiles returns null and only the file itself is deleted.
		File[] fl = file.listFiles();
	    if (fl != null) {
	    	for (File f : fl) {
	    		deleteDirectory(f);
	    	}
	    }
	    Log.i("at.ff.Util", "deleteDirectory(), delete...: "+file.getAbsolutePath());
	    boolean success = file.delete();
	    if (!success) {
	    	Log.e("at.ff.Util", "deleteDirectory(), delete failed: "+file.getAbsolutePath());
	    }
	    // Only the top-level result is returned; a failed child delete shows up as the parent's
	    // delete failing.
	    return success;
	}

	public static void showNotification(Context context, String channelId, int notificationId, String title, String message, boolean cancelPrevious, boolean cancelDelayed, int outlineId) {
		// Channels are created first because, from Android 8, a notification posted to a channel
		// id that does not exist is not shown.
		OutlineList.createNotificationChannels(context);
		NotificationManager mNotificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, channelId);
		PendingIntent pendingIntent;
		// An outlineId of -1 means no outline, and the PendingIntent wraps an empty Intent.
		// Otherwise outlineId also serves as the request code, so each outline gets its own
		// PendingIntent, and FLAG_UPDATE_CURRENT refreshes only that outline's extras.
		if (outlineId != -1) {
			Intent intent = new Intent(context, ActivityList.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The id is stored as a long, so the receiver has to read outline_id with
			// getLongExtra.
			intent.putExtra("outline_id", (long) outlineId);
			pendingIntent = PendingIntent.getActivity(context, outlineId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		nBuilder.setContentIntent(pendingIntent)
	           .setSmallIcon(R.drawable.ic_format_list_bulleted_white_24dp)
	           .setContentTitle(title)
	           .setContentText(message)
	           .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
	           .setAutoCancel(cancelPrevious);

		final int cancelId = notificationId;
		final NotificationManager cancelManager = mNotificationManager;
		mNotificationManager.notify(cancelId, nBuilder.build());
		// The same id is cancelled on the main looper 4000 ms after posting, so a newer
		// notification posted with that id in the meantime is cancelled too.
		if (cancelDelayed) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					cancelManager.cancel(cancelId);
				}
			}, 4000);
		}
	}

	/** download from dropbox, returns new revision */
	public static String downloadFromDropbox(Context context, String drFileId, String appPackageName, File localFile, String oldRevision) {
		appContext = context;
		// An empty revision is normalized to null; oldRevision is only logged in this method.
		if (oldRevision != null && oldRevision.length() == 0) {
			oldRevision = null;
		}
		String newRevision = null;
		DbxClientV2 client = createDropboxClient("appPackageName", appContext, true);
		if (client == null) {
			return null;
		}

		FileOutputStream outputStream;
		try {
			// Opening the stream truncates the local file before the download starts, so a failed
			// download leaves it empty or partial.
			outputStream = new FileOutputStream(localFile);
		} catch (Exception e) {
			e.printStackTrace();
			((Activity)appContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(appContext, "Download from Dropbox failed, IOException \nPlease check if your SD-card is available.", Toast.LENGTH_LONG).show();
					Toast.makeText(appContext, "Download from Dropbox failed, IOException \nPlease check if your SD-card is available.", Toast.LENGTH_LONG).show();
					Toast.makeText(appContext, "Download from Dropbox failed, IOException \nPlease check if your SD-card is available.", Toast.LENGTH_LONG).show();
				};
			});
			return null;
		}
	    try {
	        Log.i("at.ff.Util", "Dropbox: Download file ... "+appPackageName+" "+localFile.getName());
	        // The remote path is built from the local file name; unlike uploadToDropbox, this
	        // method has no separate remote name.
	        FileMetadata metadata = client.files().downloadBuilder("/"+appPackageName+"/"+localFile.getName())
	            .download(outputStream);
	        newRevision = metadata.getRev();
	        Log.i("at.ff.Util", "Dropbox: downloaded file oldRevision/newRevision: "+oldRevision+" "+metadata.getRev());
	    } catch(IOException e) {
			e.printStackTrace();
	    	Log.e("at.ff.Util", "Dropbox IO error: Something went wrong while downloading.", e);
			e.printStackTrace();
	    }
	    catch (DbxException ex) {
	    	dropboxException = ex;
			Log.e("at.ff.Util", "Dropbox error: Something went wrong while downloading.", ex);
			ex.printStackTrace();
		} finally {
			try { outputStream.close(); } catch (IOException e) { }
		}

		return newRevision;
	}

	/** start authentication in background */
	public static void authenticateDropbox(Activity activity) {
		// The work runs on a new thread because the client calls below do network I/O.
		// Auth.getDbxCredential returns the result of the last sign-in the Dropbox SDK completed,
		// and null is logged as a cancelled sign-in.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					try {
						DbxCredential dropboxCredential = Auth.getDbxCredential();
						if (dropboxCredential == null) {
						    Log.i("at.ff.Util", "Authenticating Dropbox cancelled (credential == null)");
						} else {
							// The credential is saved before the folders are created, so
							// createDropboxClient finds it even if folder creation fails.
							saveDropboxCredential(activity, dropboxCredential);

							DbxRequestConfig requestConfig = new DbxRequestConfig("outliner/1.0");
							DbxClientV2 client = new DbxClientV2(requestConfig, dropboxCredential);
							// Each folder is tried on its own. createFolder throws DbxException,
							// for example when the folder already exists, and that is only logged,
							// so signing in again still reaches the success toast.
							try {
								// Create Dropbox folder /bonsai
								client.files().createFolder("/bonsai");
							} catch (DbxException e) {
								Log.i("at.ff.Util", "Create Dropbox Folder /bonsai", e);
							}
							try {
								// Create Dropbox folder /treepad
								client.files().createFolder("/treepad");
							} catch (DbxException e) {
								Log.i("at.ff.Util", "Create Dropbox Folder /treepad", e);
							}
							try {
								// Create Dropbox folder /opml
								client.files().createFolder("/opml");
							} catch (DbxException e) {
								Log.i("at.ff.Util", "Create Dropbox Folder /opml", e);
							}

						    Log.i("at.ff.Util", "Successful authenticating Dropbox");
						    activity.runOnUiThread(new Runnable() {
							    @Override
							    public void run() {
								    Toast.makeText(activity, activity.getString(R.string.prefsDropboxAccountAdded), Toast.LENGTH_LONG).show();
								    Toast.makeText(activity, activity.getString(R.string.prefsDropboxAccountAdded), Toast.LENGTH_LONG).show();
							    }
						    });
						}
					} catch (IllegalStateException e) {
						Log.e("at.ff.Util", "Error authenticating Dropbox", e);
					}
				} catch (Exception e) {
					Log.e("at.ff.Util", "Error authenticating Dropbox 1", e);
				}
			}
		});
		thread.start();
	}

	// returns the app call count from Preferences, optionally increments the stored value
	public static int incrementAppCalls(Context context, boolean increment) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // The count from before the increment is returned: the first call returns 0 and stores 1.
        int appCalls = sharedPreferences.getInt("util.AppCalls", 0);
        if (increment) {
        	Editor editor = sharedPreferences.edit();
            editor.putInt("util.AppCalls", appCalls+1);
            editor.commit();
        }
        return appCalls;
	}

	public static SimpleDateFormat getDateFormat(Context context, int sizeFormat) {
		// Both formats are built together from dateFormatGui in the default preferences, and both
		// are rebuilt whenever either is null.
		if (guiDateFormatShortYear == null || guiDateFormat == null) {
	    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String datePattern = sharedPreferences.getString("dateFormatGui", "System");
			if (datePattern.contentEquals("System")) {
				// "System" asks the platform for the current default locale's best pattern for
				// day, month and four-digit year.
				datePattern = DateFormat.getBestDateTimePattern(java.util.Locale.getDefault(), "dd.MM.yyyy");
			}
			if (datePattern == null || datePattern.length() == 0) {
				datePattern = "dd.MM.yyyy";
			}
			// Separators are unified to dots, so yyyy-MM-dd becomes yyyy.MM.dd and MM/dd/yyyy
			// becomes MM.dd.yyyy.
			datePattern = datePattern.replace("-", ".").replace("/", ".");
		    guiDateFormat = new SimpleDateFormat(datePattern);
		    // The short form replaces yyyy with yy, so dd.MM.yyyy becomes dd.MM.yy; a pattern
		    // without yyyy is used unchanged for both.
		    String shortYearFormatter = datePattern.replace("yyyy", "yy");
		    guiDateFormatShortYear = new SimpleDateFormat(shortYearFormatter);
		}

	    if (sizeFormat == DISPLAY_SHORT) {
	    	return guiDateFormatShortYear;
	    } else {
	    	return guiDateFormat;
	    }
	}

	public static SimpleDateFormat getDateTimeFormat(Context context, int sizeFormat) {
		// These are built the same way as in getDateFormat, with a time part added.
		if (guiDateTimeFormatShortYear == null || guiDateTimeFormat == null) {
	    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String datePattern = sharedPreferences.getString("dateFormatGui", "System");
			if (datePattern.contentEquals("System")) {
				datePattern = DateFormat.getBestDateTimePattern(java.util.Locale.getDefault(), "dd.MM.yyyy");
			}
			if (datePattern == null || datePattern.length() == 0) {
				datePattern = "dd.MM.yyyy";
			}
			// The time is appended before separators are replaced, and its colons are kept:
			// yyyy-MM-dd becomes yyyy.MM.dd HH:mm:ss.
			datePattern += " HH:mm:ss";
			datePattern = datePattern.replace("-", ".").replace("/", ".");
			guiDateTimeFormat = new SimpleDateFormat(datePattern);
		    String shortYearFormatter = datePattern.replace("yyyy", "yy");
		    guiDateTimeFormatShortYear = new SimpleDateFormat(shortYearFormatter);
		}

	    if (sizeFormat == DISPLAY_SHORT) {
	    	return guiDateTimeFormatShortYear;
	    } else {
	    	return guiDateTimeFormat;
	    }
	   }


	public static DbxClientV2 createDropboxClient(String appPackageName, Context context, boolean errorMessage) {
		appContext = context;
		// Either stored value is enough to build a client; when both are present, the credential
		// is used rather than the token.
		String token = loadDropboxToken(appContext);
		DbxCredential dropboxCredential = loadDropboxCredential(appContext);
		if (token == null && dropboxCredential == null) {
			Log.e("at.ff.Util", "Dropbox not authenticated");
			// With errorMessage set, the context is cast to Activity to show the toast on its UI
			// thread; with it unset, nothing is shown.
			if (errorMessage) {
				((Activity)appContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(appContext, appContext.getString(R.string.dropboxNotAuthenticated), Toast.LENGTH_LONG).show();
						Toast.makeText(appContext, appContext.getString(R.string.dropboxNotAuthenticated), Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
		}

	    // outliner/1.0 is the client identifier sent with every request.
	    DbxRequestConfig requestConfig = new DbxRequestConfig("outliner/1.0");
	    DbxClientV2 client;
	    if (dropboxCredential != null) {
	        client = new DbxClientV2(requestConfig, dropboxCredential);
	    } else {
	        client = new DbxClientV2(requestConfig, token);
	    }
		return client;
	}

	/** android_id, or else a random id stored in SharedPreferences */
	public static String getDeviceId(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A non-empty ANDROID_ID is returned in full; only the fallback UUID is cut to 13
		// characters.
		if (deviceId != null && deviceId.length() != 0) {
			return deviceId;
		}
        // get/create deviceId from/in SharedPreferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		deviceId = sharedPreferences.getString("util.deviceId", null);
		if (deviceId == null) {
			// The UUID is generated once and committed, so later calls return the same value. Its
			// first 13 characters are the first two groups with their dash, such as 123e4567-e89b.
			deviceId = java.util.UUID.randomUUID().toString();
	    	Editor editor = sharedPreferences.edit();
	        editor.putString("util.deviceId", deviceId);
	        editor.commit();
		}
		return deviceId.substring(0, 13);
	}

	public static String getDropboxAppKey(String appPackageName) {
		return "YOUR_DROPBOX_APP_KEY";
    }

    public static DbxCredential loadDropboxCredential(Context context) {
    	DbxCredential dropboxCredential = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        String auth = sharedPreferences.getString("dropBoxOAuth2Credential", null);
        // The empty string that saveDropboxCredential writes for null is treated the same as a
        // missing key.
        if (auth == null || auth.length() == 0) {
  			Log.e("at.ff.Util", "no Dropbox Credential stored in preferences");
            return null;
        }
        try {
			dropboxCredential = DbxCredential.Reader.readFully(auth);
			// The stored expiry is replaced by -1 and the rebuilt credential is written back, so
			// every successful load rewrites the preference. On JsonReadException the method
			// returns null, as when nothing is stored.
			dropboxCredential = new DbxCredential(dropboxCredential.getAccessToken(), Long.valueOf(-1), dropboxCredential.getRefreshToken(), dropboxCredential.getAppKey());
			saveDropboxCredential(context, dropboxCredential);
		} catch (JsonReadException e) {
 			Log.e("at.ff.Util", "Dropbox Credential data corrupted", e);
		}

        return dropboxCredential;
    }

    public static String loadDropboxToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		String value = sharedPreferences.getString("dropBoxOAuth2Token", null);
		// An empty stored token is reported as null, so createDropboxClient treats it as absent.
		if (value != null && value.length() > 0) {
			return value;
		}
		return null;
    }

    /** writable storage directories */
    public static ArrayList getStorageDirectories(Context context) {
        // The result is a raw ArrayList of File objects. Each candidate is checked with display
        // off, so no toast is shown here.
        ArrayList availableDirectoryPaths = new ArrayList();
        // external storage
        if (hasWritePermission(context, Environment.getExternalStorageDirectory(), false)) {
        	availableDirectoryPaths.add(Environment.getExternalStorageDirectory());
        }
        // app specific external files directory
        if (hasWritePermission(context, context.getExternalFilesDir(null), false)) {
        	availableDirectoryPaths.add(context.getExternalFilesDir(null));
        }
        // Order matters: getStorageDirectory takes the first entry, so the shared external storage
        // root wins over the app-specific directory when both are writable.
        return availableDirectoryPaths;
    }

	// storage directory from the preferences, or the first writable one by default
	public static File getStorageDirectory(Context context) {
		File file;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String externalStorageDirectoryName = sharedPreferences.getString("externalStorageDirectoryName", "default");
		// Any value starting with "default" picks the first writable directory, falling back to
		// the external storage root when none is writable. Any other value is used as a path.
		if (externalStorageDirectoryName.startsWith("default")) {
	        ArrayList availableDirectoryPaths = getStorageDirectories(context);
	        if (availableDirectoryPaths.size() > 0) {
	        	file = (File)availableDirectoryPaths.get(0);
	        } else {
	        	file = Environment.getExternalStorageDirectory();
	        }
		} else {
			file = new File(externalStorageDirectoryName);
		}
        Log.i("at.ff.Util", "getExternalStorageDirectory(): SD-card: "+file);
        // This call is made only for its toast; the directory is returned even when it is not
        // writable.
        hasWritePermission(context, file, true);
		return file;
    }

    public static File getWritableStorageDirectory(Context context) {
        // The check is on the external storage root, not on the preferred directory. When the root
        // is not writable, the app-specific directory is returned and the preference is ignored.
        if (hasWritePermission(context, Environment.getExternalStorageDirectory(), false)) {
            return getStorageDirectory(context);
        } else {
            return context.getExternalFilesDir(null);
        }
    }

	public static String getGoogleAccount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// Returns null when no account has been saved.
		return sharedPreferences.getString("googleAccount", null);
	}

	/**
	 * extract all #tags and @tags from text.
	 * return: lowercase tags including the leading # or @ in arraylist
	 */
	public static ArrayList extractTags(String title) {
		ArrayList<String> taglist = new ArrayList<String>();
	    if (title != null) {
	    	// The split removes punctuation, quotes, brackets and whitespace. The pairs "# and :#
	    	// are consumed whole, so text after them loses its # and is not a tag. Example: Call
	    	// @home about #Work, (#x) yields [@home, #work, #x].
	    	final String regex = "(\"#)|(:#)|[,.:;?'<>]|\\s|\\t|\\f|\"|\\!|\\(|\\)|\\[|\\]";
	    	final String[] values = title.split(regex);
	        for (String str : values) {
	            if (str.startsWith("#") || str.startsWith("@")) {
	               taglist.add(str.toLowerCase());
	            }
	        }
	    }
	    return taglist;
	}

	/** package check, always succeeds */
	public static boolean verifyPackage(String shouldBe, Context context, boolean force) {
	    return true;
	}

}
