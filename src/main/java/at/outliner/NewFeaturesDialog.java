/*
 * Builds a dialog but does not show it. The dialog is cancelable, its title is the version name,
 * and its body is a padded text view of the new-features string with web and email links made
 * clickable.
 */
package at.outliner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.util.Linkify;
import android.widget.TextView;

import app.util.AppUtil;

/**
 * Builds the dialog shown once after an update: the new version and the localized list of new
 * features.
 */
public abstract class NewFeaturesDialog {
	public static Dialog createNewFeaturesDialog(OutlineList context) {
		// Called before any string is read, so any language setting it makes is in effect for the
		// getString below.
		AppUtil.applyLanguage(context);
		String versionString = String.format("Version: %s", AppUtil.getVersionName(context));

		final String newFeaturesText = context.getString(R.string.newFeaturesText);

		TextView tvNewFeatures;
		tvNewFeatures = new TextView(context);

		tvNewFeatures.setPadding(5, 5, 5, 5);
		tvNewFeatures.setText(newFeaturesText);
		Linkify.addLinks(tvNewFeatures, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

		AlertDialog alert = new AlertDialog.Builder(context)
			.setTitle(versionString)
			.setCancelable(true)
			.setIcon(R.mipmap.ic_launcher)
			.setPositiveButton(context.getString(android.R.string.ok), null)
			.setView(tvNewFeatures)
			.create();

		return(alert);
	}
}
