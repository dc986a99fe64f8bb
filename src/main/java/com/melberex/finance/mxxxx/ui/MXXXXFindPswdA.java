/*
 * Recovers a forgotten password using the phone number. The verify button checks the number and,
 * when the network is available, SendCodeTask asks the server for a code. The submit button checks
 * the number and the code, hides the keyboard, and ResetPswdTask sends both; the password in a
 * successful reply is shown in the second field. A successful code request starts a 90-second
 * resend lockout, kept in "tlogin_config" as a start time in seconds ("timeback2_start2") and a
 * remaining count ("timeback2"). A Timer fires CountdownTask every second to drive the button's
 * countdown on the main thread. The validators store phone and verifyCode in fields, and the tasks
 * read them later.
 */
package com.melberex.finance.mxxxx.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.ProgressHelper;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.mxxxx.model.ApiResponse;
import com.melberex.finance.mxxxx.api.PhoneValidator;
import com.melberex.finance.mxxxx.api.UserApiClient;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class MXXXXFindPswdA extends BaseActivity {
    private EditText usernameInput;
	private String phone, verifyCode;
	private ProgressHelper progressHelper;
	private boolean initialized;
	private ProgressDialog progressDialog;
	private Timer timer ;
	private EditText passwordInput, verifyInput;
	private Button verifyButton;
	private TimerTask task;
	private SharedPreferences prefs;
	private boolean rememberUsername, rememberPassword;
	private TextInputLayout usernameLayout, verifyLayout;
	@Override
	public void onResume() {    
	    super.onResume();
	    MobclickAgent.onResume(this);
		// Rebuilds a running countdown from the stored start time, so it continues after the
		// screen is reopened. For example, a start of 1000 and a current time of 1030 gives 90 -
		// 30 = 60 seconds left, and the first tick, fired with no delay, shows 59. Nothing happens
		// if the start is 0, which is written when a countdown expires, or if 90 seconds have
		// passed.
		if (prefs.getLong("timeback2_start2", 0) > 0
				&& prefs.getLong("timeback2_start2", 0) + 90 > System
						.currentTimeMillis() / 1000) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(
					"timeback2",
					90 - (int) (System.currentTimeMillis() / 1000 - prefs
							.getLong("timeback2_start2", 0)));
			editor.commit();
			// Cancels the earlier countdown task, so two tasks never decrement the same counter.
			if (task != null) {
				task.cancel();
			}
			task = new CountdownTask();
			timer.schedule(task, 0, 1000);
		}
	}    
	@Override
	public void onPause() {    
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		// Clearing the flag stops onVerifyCodeResult from scheduling on the timer after it is
		// cancelled, since Timer.schedule throws IllegalStateException on a cancelled Timer.
		initialized = false;
		timer.cancel();
		super.onDestroy();
	}
	//菜单处理
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isRet;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			isRet = true;
			break;
		default:
			isRet = super.onOptionsItemSelected(item);
		}
		return isRet;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mxxxx_findpswd);
		// An optional "content" extra is shown to the user as a toast.
		String warning = getIntent().getStringExtra("content");
		if (warning != null) {
			Toast.makeText(this, warning, Toast.LENGTH_SHORT).show();
		}
		initialized = true;
		progressDialog = new ProgressDialog(this);
		progressHelper = new ProgressHelper();
		timer = new Timer() ;
		usernameInput = (EditText) findViewById(R.id.edit_name);
		passwordInput = (EditText) findViewById(R.id.edit_phone);
		verifyButton = (Button)findViewById(R.id.btn_verify);
		verifyInput = (EditText)findViewById(R.id.et_verify);
		usernameLayout = (TextInputLayout) findViewById(R.id.tl_username);
		verifyLayout = (TextInputLayout) findViewById(R.id.tl_verify);
		usernameLayout.setErrorEnabled(true);
		verifyLayout.setErrorEnabled(true);
		prefs = getSharedPreferences("tlogin_config", Context.MODE_MULTI_PROCESS);
		String name = prefs.getString("username","");
		String pswd = prefs.getString("password","");
		// The username is remembered by default and the password is not; when the password is
		// remembered, both fields are filled.
		rememberUsername = prefs.getBoolean("username_flag", true);
		rememberPassword = prefs.getBoolean("password_flag", false);
		if (rememberUsername) {
			usernameInput.setText(name);
		}
		if (rememberPassword) {
			usernameInput.setText(name);
			passwordInput.setText(pswd);
		}
	}

	//界面事件处理
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_verify:
			// A failed check shows its error on the layout; a missing network connection only
			// skips the request here.
			if(isPhoneValid()) {
				if(NetworkUtil.isNetworkAvailable(this)) {
					sendVerifyCode();
				}
			}
			break;
		case R.id.edit_submit:
			// && short-circuits, so the code is checked, and its error shown, only after the phone
			// number passes; the network is checked last.
			if(isPhoneValid() && isVerifyCodeValid()&& NetworkUtil.isNetworkAvailable(this)) {
				InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
				manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				submitReset();
			}
			break;
		case R.id.backbtn:
			finish();
			break;
		}

	}

	//客户端电话号验证模式
	private boolean isPhoneValid() {
		boolean isRet = false;
		// The trimmed number is stored in phone, which both tasks read, so this check must run
		// before each task starts. An empty entry, one shorter than 11 characters, or one rejected
		// by PhoneValidator each set their own error.
		phone = usernameInput.getText().toString().trim();
		usernameLayout.setError(null);
		if (phone.equals("")) {
			usernameLayout.setError("账号不能为空！");
		} else if (phone.length() < 11) {
			usernameLayout.setError("位数错误");
		} else if(!PhoneValidator.isValid(phone)) {
			usernameLayout.setError("非手机号");
		}
		else {
			isRet = true;
		}
		return isRet;	
	}

	// 客户端验证码验证模式
	private boolean isVerifyCodeValid() {
		boolean isRet = false;
		verifyCode = verifyInput.getText().toString();
		verifyLayout.setError(null);
		if (verifyCode == null || verifyCode.equals("")) {
			verifyLayout.setError("验证码不能为空！");
		} else if(verifyCode .length() < 4) {
			verifyLayout.setError("4位验证码");
		}else {
			isRet = true;
		}
		return isRet;	
	}

	@SuppressLint("NewApi")
	private void sendVerifyCode() {
		SendCodeTask task = new SendCodeTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// requestCode takes the number from the phone field set by isPhoneValid, not from
			// these arguments.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "", "");
		} else {
			task.execute("", "", "");
		}
	}
	
	@SuppressLint("NewApi")
	private void submitReset() {
		ResetPswdTask task = new ResetPswdTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "", "");
		} else {
			task.execute("", "", "");
		}
	}
	private void onVerifyCodeResult(ApiResponse ret) {
		if (ret != null) {
			// The server message is shown whether or not the request succeeded; only code "0"
			// starts the lockout, by writing 90 and the current time in seconds, then replacing
			// any running countdown task.
			if (ret.getMessage() == null) {
				Toast.makeText(this, "登陆失败，网络连接异常", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, ret.getMessage(), Toast.LENGTH_SHORT).show();
				if ("0".equals(ret.getCode())) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("timeback2", 90);
					editor.putLong("timeback2_start2", System
							.currentTimeMillis() / 1000);
					editor.commit();
					if (task != null) {
						task.cancel();
					}
					task = new CountdownTask();
					// Skips scheduling when a response arrives after onDestroy has cancelled the
					// timer.
					if (initialized) {
						timer.schedule(task, 0, 1000);
					}
				}
			}
		}

	}
	private void onResetResult(ApiResponse ret) {
		if (ret != null) {
			if (!"0".equals(ret.getCode())) {
				if (ret.getMessage() == null) {
					Toast.makeText(this, "登陆失败，网络连接异常", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, ret.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else {
				// On success, the password in the response is shown in the second field; if it is
				// null, nothing is shown.
				if (ret.getUser().getPassword() != null) {
					Toast.makeText(this, "密码找回成功，已显示", Toast.LENGTH_LONG).show();
					passwordInput.setText(ret.getUser().getPassword());
				}
			}
		}
	}
	
	/**
	 * Runs on the Timer's own thread, so it only posts message 898; the handler does the
	 * preference and button updates on the main thread.
	 */
	class CountdownTask extends TimerTask {
		@Override
		public void run() {
			handler.sendEmptyMessage(898);
		}
	}
	
	class SendCodeTask extends AsyncTask<String, Void, ApiResponse> {
		private UserApiClient apiClient;
		@Override
		protected ApiResponse doInBackground(String... params) {
			return requestCode(params);
		}

		@Override
		protected void onPostExecute(ApiResponse ret) {
			onCodeResult(ret);
		}

		protected ApiResponse requestCode(String... params) {
			return apiClient.sendResetCode(phone, RequestSigner.getTimestamp(MXXXXFindPswdA.this));
		}

		@Override
		protected void onPreExecute() {
			apiClient = new UserApiClient();
			progressHelper.showProgress(progressDialog, "请稍等...");
		}
		protected void onCodeResult(ApiResponse ret) {
			progressHelper.dismissProgress(progressDialog);
			onVerifyCodeResult(ret);
		}

	}
	
	class ResetPswdTask extends AsyncTask<String, Void, ApiResponse> {
		private UserApiClient apiClient;
		@Override
		protected ApiResponse doInBackground(String... params) {
			return requestReset(params);
		}

		@Override
		protected void onPostExecute(ApiResponse ret) {
			onResetDone(ret);
		}

		protected ApiResponse requestReset(String... params) {
			// Sends the phone and code stored by the validators; the returned user's password is
			// what onResetResult displays.
			return apiClient.loginWithVerifyCode(phone,
					verifyCode, RequestSigner.getTimestamp(MXXXXFindPswdA.this));
		}

		@Override
		protected void onPreExecute() {
			apiClient = new UserApiClient();
			progressHelper.showProgress(progressDialog, "请稍等...");
		}
		protected void onResetDone(ApiResponse ret) {
			progressHelper.dismissProgress(progressDialog);
			onResetResult(ret);
		}

	}



	/**
	 * Created while the activity is built on the main thread, so handleMessage runs on the main
	 * thread and can touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 898:
				// Counts down while the stored value is above 1. For example, at 2 it writes 1 and
				// shows 1; the next tick sees 1, clears the start time, restores the button and
				// cancels the current task, so onResume no longer resumes it.
				if (prefs.getInt("timeback2", 0) > 1) {
					//倒计时进行中
					prefs.edit().putInt("timeback2",
							prefs.getInt("timeback2", 0) - 1).commit();
					verifyButton.setClickable(false);
					verifyButton.setBackgroundResource(R.drawable.rect_with_edge_grey);
					verifyButton.setText(prefs.getInt("timeback2", 0) + "秒后可重新获取");
				} else {
					//等待超时
					prefs.edit().putLong("timeback2_start2", 0).commit();
					verifyButton.setText("获取验证码");
					verifyButton.setClickable(true);
					verifyButton.setBackgroundResource(R.drawable.rect_with_edge_activity_bg);
					//取消任务
					task.cancel();
				}
				break;
			}
		}
	};
}
