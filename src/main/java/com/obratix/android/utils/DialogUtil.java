/*
 * A one-line wrapper over ProgressDialog.show. With cancelable true, the user can close the dialog
 * with Back before the caller dismisses it.
 */
package com.obratix.android.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

	/**
	 * Shows a progress dialog at once and returns it; the caller dismisses it. Call it on the UI
	 * thread.
	 */
	public static ProgressDialog showProgress(Context ctx, CharSequence title, String message,
			boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(ctx, title, message, indeterminate, cancelable);
	}
}
