/*
 * Builds an about dialog and leaves showing it to the caller. Its title is the app name. Its text
 * view stacks the version line, the about text, the history address and one extra line: a pro
 * offer or a donate line, chosen by the package check. Links are made clickable.
 */
package at.outliner;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

import app.util.AppUtil;

/**
 * Builds the version dialog: the version, a pointer to the version history, and the pro or
 * donate line.
 */
public abstract class VersionDialog {

	public static AlertDialog createVersionDialog(Context context) {
		// The full version adds " Professional" and a donate line. Otherwise the pro text and
		// store link are shown.
		boolean isFullVersion = AppUtil.verifyPackage("at.ff.outliner", context, false);
		// Both extra lines start empty and, when set, begin with a newline, so the one not chosen
		// adds nothing to the joined text.
		String versionTextPro = "";
		String versionTextDonate = "";
		String versionTextAppName = " Professional";
		if (isFullVersion) {
			versionTextDonate = "\n" + context.getString(R.string.aboutVersionDonateText);
		} else {
			versionTextAppName = "";
			versionTextPro = "\n" + context.getString(R.string.aboutVersionProText);
			versionTextPro += "\nhttps://play.google.com/store/apps/details?id=at.ff.outlinerKey";
		}

		// The app name goes through String.format, so a '%' in it is read as a format specifier.
		String applicationName = String.format(context
				.getString(R.string.app_name));
		// For example, version 2.1 on the full package gives "Version: 2.1 Professional";
		// otherwise the suffix was cleared and it reads "Version: 2.1".
		String versionName = String
				.format("Version: %s", AppUtil.getVersionName(context) + versionTextAppName);

		String url = String.format("http://app-news.example/p/version-history.html");
		String versionText = context.getString(R.string.aboutVersionText);

		TextView textView = new TextView(context);
		// Turned back into plain text by the string concatenation below, so only the links Linkify
		// adds end up clickable.
		SpannableString s = new SpannableString(versionText);
		SpannableString sPro = new SpannableString(versionTextPro);
		SpannableString sDonate = new SpannableString(versionTextDonate);
		textView.setPadding(5, 5, 5, 5);

		// add a label URL to the text view
		textView.setText(versionName + "\n\n" + s + "\n" + url + "\n" + sPro + sDonate);

		// set up the links in the text
		Linkify.addLinks(textView, Linkify.ALL);

		// A null listener makes OK only dismiss the dialog.
		AlertDialog aboutDialog = new AlertDialog.Builder(context)
				.setTitle(applicationName).setCancelable(true)
				.setIcon(R.mipmap.ic_launcher)
				.setInverseBackgroundForced(true)
				.setPositiveButton(context.getString(android.R.string.ok), null).setView(textView).create();
		// Only created, not shown; each call builds a new text view and dialog.
		return aboutDialog;

	}
}
