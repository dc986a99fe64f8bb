/*
 * Lets the signed-in user change their nickname. The OK menu item first checks that the field is
 * not empty, then UpdateNameTask sends the token and user_id read from the "tlogin_config"
 * preferences, plus the new name, to UserApiClient on a worker thread. A progress dialog is shown
 * before the call and dismissed after it. onNameChanged then either shows the server's message
 * under the field or, on code "0", stores the returned name in preferences and closes the screen.
 */
package com.melberex.finance.mxxxx.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.ProgressHelper;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.mxxxx.model.ApiResponse;
import com.melberex.finance.mxxxx.api.UserApiClient;
import com.umeng.analytics.MobclickAgent;

public class MXXXXChangeName extends BaseActivity {
	private EditText nameInput;
	private TextInputLayout nameLayout;
	private ProgressDialog progressDialog;
	private ProgressHelper progressHelper;
	private SharedPreferences prefs;
	@Override
	public void onResume() {    
	    super.onResume(); 
	    // Reports the session resume to MobclickAgent analytics; it is paired with the call in
	    // onPause.
	    MobclickAgent.onResume(this);
	}    
	@Override
	public void onPause() {    
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ok, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isRet;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			isRet = true;
			break;

		case R.id.menu_ok:
			// Invalid input only sets an error on the layout, but the item is still reported as
			// handled.
			if (isNameValid()) {
				submitName(nameInput.getText().toString());
			}
			isRet = true;
			break;
		default:
			isRet = super.onOptionsItemSelected(item);
		}
		return isRet;
	}

	private boolean isNameValid() {
		boolean isRet;
		// Clears the previous error first, so a corrected entry does not keep stale error text.
		nameLayout.setError(null);
		if (nameInput.getText().toString() == null
				|| "".equals(nameInput.getText().toString())) {
			nameLayout.setError("不能为空");
			isRet = false;
		} else {
			isRet = true;
		}
		return isRet;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mxxxx_changename);
		nameInput = (EditText) findViewById(R.id.et_newname);
		nameLayout = (TextInputLayout) findViewById(R.id.tl_newname);
		nameLayout.setErrorEnabled(true);
		progressHelper = new ProgressHelper();
		progressDialog = new ProgressDialog(this);
		// MODE_MULTI_PROCESS makes the preferences be reread if another process of the app has
		// written them; the task reads the token and user_id from here.
		prefs = getSharedPreferences("tlogin_config",
				Context.MODE_MULTI_PROCESS);
	}

	@SuppressLint("NewApi")
	private void submitName(String newname) {
		UpdateNameTask task = new UpdateNameTask();
		// From Honeycomb on, execute() runs tasks one after another, so the thread pool executor
		// lets this request run alongside other tasks; requestUpdate reads only the first
		// argument.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newname, "",
					"");
		} else {
			task.execute(newname, "", "");
		}
	}

	private void onNameChanged(ApiResponse ret) {
		// A null response gives no feedback, and the progress dialog has already been dismissed by
		// this point.
		if (ret != null) {
			// Any code other than "0" is a failure: with no message a generic toast appears,
			// otherwise the server text is shown as the field error.
			if (!"0".equals(ret.getCode())) {
				if (ret.getMessage() == null) {
					Toast.makeText(this, "登陆失败，网络连接异常", Toast.LENGTH_SHORT)
							.show();
				} else {
					nameLayout.setError(ret.getMessage());
				}
			} else {
				Toast.makeText(this, "昵称修改成功", Toast.LENGTH_SHORT).show();
				// commit writes synchronously, so the new name is stored before finish closes the
				// activity.
				prefs.edit().putString("name", ret.getUser().getName()).commit();
				finish();
			}
		}
	}

	class UpdateNameTask extends AsyncTask<String, Void, ApiResponse> {
		private UserApiClient apiClient;

		@Override
		protected ApiResponse doInBackground(String... params) {
			return requestUpdate(params);
		}

		@Override
		protected void onPostExecute(ApiResponse ret) {
			onUpdateResult(ret);
		}

		protected ApiResponse requestUpdate(String... params) {
			return apiClient.updateName(
					prefs.getString("token", ""),
					prefs.getString("user_id", ""), params[0],
					RequestSigner.getTimestamp(MXXXXChangeName.this));
		}

		@Override
		protected void onPreExecute() {
			// The client is created here on the main thread, before doInBackground runs, so
			// requestUpdate can rely on it being set.
			apiClient = new UserApiClient();
			progressHelper.showProgress(progressDialog, "验证中...");
		}

		protected void onUpdateResult(ApiResponse ret) {
			progressHelper.dismissProgress(progressDialog);
			onNameChanged(ret);
		}

	}
}
