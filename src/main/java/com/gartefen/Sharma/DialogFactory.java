package com.gartefen.Sharma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * The licence notice: this free version can no longer be used. It cannot be dismissed; its OK
 * closes the screen.
 */
class DialogFactory {

	private DialogFactory() {
	}

	static Dialog create(final Activity activity) {
		return new AlertDialog.Builder(activity)
				.setMessage(R.string.free_version_unusable)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.create();
	}
}
