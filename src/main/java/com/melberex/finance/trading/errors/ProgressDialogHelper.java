/*
 * Adds to ProgressHelper three stateless helpers that the trading screens call: a network check
 * passed straight to NetworkUtil, hiding the soft keyboard, and a short toast telling the user
 * that the network is unavailable.
 */
package com.melberex.finance.trading.errors;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.ProgressHelper;

/**
 * The trading screens' progress dialog helper (showProgress, dismissProgress), with the network
 * check and the soft keyboard.
 */
public class ProgressDialogHelper extends ProgressHelper {

	public boolean isNetworkAvailable(Context context) {
		return NetworkUtil.isNetworkAvailable(context);
	}

	public void hideSoftInput(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view must be attached, since its window token picks which window's keyboard is
		// hidden.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void showNetworkError(Context context) {
		Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
	}
}
