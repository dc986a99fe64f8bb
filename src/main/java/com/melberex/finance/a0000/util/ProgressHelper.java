/*
 * Shows a caller-owned ProgressDialog as a cancelable, indeterminate spinner with a message, and
 * dismisses it.
 */
package com.melberex.finance.a0000.util;

import android.app.ProgressDialog;

public class ProgressHelper {

	public void showProgress(ProgressDialog progressDialog, String message) {
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void dismissProgress(ProgressDialog progressDialog) {
		// A null dialog is ignored and any exception from dismiss is swallowed.
		if (null != progressDialog) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {

			}
		}
	}
}
