/*
 * Builds the About dialog by inflating a layout under the AboutDialog theme, filling or hiding
 * each view it finds, and wrapping the result in an AlertDialog with an OK button and the launcher
 * icon. Every view lookup is null-checked, so a layout that lacks any of these IDs still yields a
 * dialog without that part. The version line gets the installed package's versionName from
 * getAppVersion.
 */
package com.obnono.kisho.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory {

	static AlertDialog createAboutDialog(Context context) {

		final String title = context
				.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
		// The themed wrapper is used both to inflate the content and to build the dialog, so the
		// views and the dialog frame share one style.
		final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context,
				R.style.AboutDialog);
		final View contentView = View.inflate(contextThemeWrapper, R.layout.about_dialog, null);
		TextView textView = (TextView) contentView
				.findViewById(R.id.app_version);
		if (null != textView) {
			// fromHtml renders the markup in the formatted string, and an unknown version is shown
			// as an empty string.
			textView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version,
					getAppVersion(context))));
		}
		textView = (TextView) contentView
				.findViewById(R.id.app_developer);
		if (null != textView) {
			// LinkMovementMethod makes the anchor in the HTML text respond to taps; without it the
			// link is drawn but does nothing.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by,
					"<b><a href=\"https://developer.example/\">Example Developer</a></b>")));
			// This is the only view the method makes visible, which overrides whatever visibility
			// the layout gives it.
			textView.setVisibility(View.VISIBLE);
		}
		textView = (TextView) contentView
				.findViewById(R.id.build_version);
		if (null != textView) {
			textView.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
		}
		textView = (TextView) contentView
				.findViewById(R.id.copyright);
		if (null != textView) {
			textView.setText(context.getString(R.string.about_dialog_copyright, "2017"));
		}
		/* Begin Andromo */
		final AndromoClickListener andromo = new AndromoClickListener(context);
		// The separator, the custom text and the analytics notice are all set to GONE, so they
		// take no space in the dialog.
		View otherView = contentView.findViewById(R.id.about_separator);
		if (null != otherView) {
			otherView.setVisibility(View.GONE);
		}
		textView = (TextView) contentView
				.findViewById(R.id.about_andromo);
		if (null != textView) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(Html.fromHtml(context.getString(R.string.about_dialog_andromo_blurb,
					"<b><a href=\"https://developer.example/\">Andromo</a></b>")));
		}
		otherView = contentView.findViewById(R.id.andromo_logo);
		if (null != otherView) {
			// The logo and the banner share one listener instance built from the same context.
			otherView.setOnClickListener(andromo);
		}
		otherView = contentView.findViewById(R.id.andromo_banner);
		if (null != otherView) {
			otherView.setOnClickListener(andromo);
		}
		/* End Andromo */
		textView = (TextView) contentView
				.findViewById(R.id.custom_text);
		if (null != textView) {
			textView.setVisibility(View.GONE);
		}
		/* Begin Analytics */
		AnalyticsHelper.isAnalyticsEnabled();
		otherView = contentView.findViewById(R.id.analytics_notice);
		if (null != otherView) {
			otherView.setVisibility(View.GONE);
		}
		/* End Analytics */
		return new AlertDialog.Builder(contextThemeWrapper).setTitle(title).setView(contentView)
				.setPositiveButton(android.R.string.ok, null).setIcon(
						R.drawable.ic_launcher_icon)
				.create();
	}

	/**
	 * Returns the installed versionName, or an empty string when the package manager throws
	 * NameNotFoundException.
	 */
	private static String getAppVersion(final Context context) {
		String version = "";
		try {
			version = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.versionName;
		} catch (PackageManager.NameNotFoundException ignore) {
		}
		return version;
	}
}
