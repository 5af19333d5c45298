/*
 * A dialog in the app's dialog style; show builds it, sets the message and spinner mode, and
 * displays it in one call.
 */
package com.zendavex.iworldphone.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavex.iworldphone.R;

/**
 * A spinner with a message, shown over the screen while a request runs.
 */
public class ProgressHUD extends Dialog {

	public ProgressHUD(Context context) {
		super(context, R.style.DialogStyle);
	}

	/**
	 * Returns the shown dialog so the caller can dismiss it. cancelListener runs when the dialog
	 * is cancelled, and the user can cancel only if cancelable is true.
	 */
	public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		ProgressHUD dialog = new ProgressHUD(context);
		dialog.setContentView(R.layout.progress_hud);
		((TextView) dialog.findViewById(R.id.message)).setText(message);
		((ProgressBar) dialog.findViewById(R.id.spinner)).setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
