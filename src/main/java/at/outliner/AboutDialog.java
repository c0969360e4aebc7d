/*
 * Builds an about dialog without showing it, so the caller must call show(). The dialog's text
 * view holds the version, contact lines, a localized about text and a device id. Web addresses and
 * e-mail addresses in that text become links.
 */
package at.outliner;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

import app.util.AppUtil;

public abstract class AboutDialog {
	public static AlertDialog createAboutDialog(Context context) {
		AppUtil.applyLanguage(context);
		// " Professional" is appended to the version only when the package check for
		// "at.ff.outliner" succeeds.
		String proString = AppUtil.verifyPackage("at.ff.outliner", context, false) ? (" Professional") : "";  
		String versionString = context.getString(R.string.menu_about);
		
		final String about = 
			String.format("Version: %s", AppUtil.getVersionName(context) + proString) + "\n\n" 
			+ String.format("Author: %s", "Jane Doe") + "\n" 
			+ String.format("URL: %s", "http://app-blog.example") + "\n" 
			+ String.format("Mail: %s", "contact@app-blog.example"); 

		final String deviceId = AppUtil.getDeviceId(context);
		// When AppUtil.getDeviceId returns null, a fixed literal is shown in place of the id.
		final String deviceIdString = String.format("Id: %s",  deviceId != null ? deviceId : "outliner2212");
		
		final String aboutText = context.getString(R.string.aboutText);

		TextView tvAbout;
		tvAbout = new TextView(context);

		
		final SpannableString sp = new SpannableString(aboutText);
		
		tvAbout.setPadding(5, 5, 5, 5);
		tvAbout.setText(about + "\n\n" + sp + "\n\n" + deviceIdString);
		// Linkify runs after setText because it scans the text the view already holds and turns
		// web and mail addresses in it into clickable spans.
		Linkify.addLinks(tvAbout, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		
		AlertDialog alert = new AlertDialog.Builder(context)
			.setTitle(versionString)
			.setCancelable(true)
			.setIcon(R.mipmap.ic_launcher)
			.setInverseBackgroundForced(true)
			.setPositiveButton(context.getString(android.R.string.ok), null)
			.setView(tvAbout)
			.create();

		
		
		return(alert);
	}
}
