/*
 * Builds the About dialog from a custom layout: the version line is filled from the "app_version"
 * argument, and the credits HTML is shown with clickable links. Its one button only closes the
 * dialog.
 */
package com.homework.mixes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * About component for the application
 */
public class DialogFragmentAbout extends DialogFragment
{

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		super.onCreateDialog(savedInstanceState);
		
		// "?" is shown when there is no arguments bundle or no "app_version" key.
		String version = "?";
		Bundle args = getArguments();

		if (null != args)
			version = args.getString("app_version", "?");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_about, null);
		TextView textVersion = view.findViewById(R.id.textDialogAboutVersion);
		textVersion.setText(String.format(getResources().getString(R.string.dialog_about_version), version));
		TextView textInfo = view.findViewById(R.id.textDialogAboutInfo);
		textInfo.setText(Html.fromHtml(getResources().getString(R.string.dialog_about_credits)));
		// LinkMovementMethod makes the links in the HTML text respond to taps.
		textInfo.setMovementMethod(LinkMovementMethod.getInstance());

		// The listener is empty because AlertDialog dismisses itself when a button is clicked.
		builder.setView(view).setPositiveButton(R.string.dialog_about_close, new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int id){ }
		});

		return builder.create();
	}

}
