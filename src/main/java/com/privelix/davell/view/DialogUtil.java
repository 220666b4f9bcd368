/*
 * Builds, but does not show, a dialog that cannot be cancelled, holding a progress spinner beside
 * a message. Because Back and outside taps cannot close it, the caller must keep the returned
 * dialog and dismiss it.
 */
package com.privelix.davell.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogUtil {

	/**
	 * A spinner with a message; the caller shows it.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(40, 40, 40, 40);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(msg);
		layout.addView(text);
		Dialog dialog = new Dialog(context);
		dialog.setCancelable(false);
		dialog.setContentView(layout);
		return dialog;
	}
}
