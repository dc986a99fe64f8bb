/*
 * Shows the trading login form, pre-filled from a shared-preferences store when the remember boxes
 * were ticked, and lets the user log in, register or recover a password. Each of the three actions
 * runs its own AsyncTask. The task builds a TradingClient for the current marketcode and shows a
 * progress dialog on the UI thread, calls the server on a worker thread, then dismisses the dialog
 * and passes the raw reply to a handler method. A reply starting with "OK" saves the remember
 * settings and opens TMainA with the username, token, account type and marketcode. Register and
 * recover replies are parsed as JSON and written back into the form.
 */
package com.melberex.finance.trading.tactivitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.melberex.finance.trading.data.TradingPrefs;
import com.melberex.finance.trading.errors.ErrorMessages;
import com.melberex.finance.trading.errors.ProgressDialogHelper;
import com.melberex.finance.trading.errors.TradingClient;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易登录界面
 */
public class TLoginA extends BaseActivity {	
	private EditText usernameEdit;
	private EditText passwordEdit;
	
	private TextInputLayout usernameLayout;
	private TextInputLayout passwordLayout;
	
	private RadioGroup loginTypeGroup;
	
	private CheckBox keepNameCheckBox;
	private CheckBox keepPasswordCheckBox;
	
	// 保存配置
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;	
	/**
	 * Mirror the two checkboxes through their listeners; they are loaded from prefs in onCreate
	 * and written back only after a successful login.
	 */
	private boolean rememberUsername;
	private boolean rememberPassword;
	
	// 用户名 密码
	private String username;
	private String password;
	
	//  是否真实交易
	private boolean realAccount;
	
	// 代号
	private String marketcode;
	/**
	 * Parallel arrays with one entry per configured server, filled in onCreate from TradingPrefs.
	 */
	private String[] simucodes;
	private String[] simunames;
	
	// 进度条
	private ProgressDialogHelper tradingHelper ;
	
	//友盟统计sdk
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.t_login);
		
		String msg =getIntent().getStringExtra("content");
		if(msg!=null)
		{
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
		
		// 默认真实交易
		this.realAccount = true;
		
		tradingHelper = new ProgressDialogHelper();
		
		// 服务器个数
		int len = TradingPrefs.getServerNumber(this);
		
		// One slot per server; marketcode is taken from slot 0, so a server count of zero would
		// make that read throw.
		simucodes = new String[len];
		simunames = new String[len];
		for (int i = 0; i < len; i++) {
			simucodes[i] = TradingPrefs.getSimuTradingExcode(this, i);
			simunames[i] = TradingPrefs.getSimuTradingName(this, i);
		}		
		
		usernameEdit = (EditText) findViewById(R.id.edit_name);
		passwordEdit = (EditText) findViewById(R.id.edit_phone);
		usernameLayout = (TextInputLayout) findViewById(R.id.tl_username);
		passwordLayout = (TextInputLayout) findViewById(R.id.tl_pwd);
		usernameLayout.setErrorEnabled(true);
		passwordLayout.setErrorEnabled(true);
		
		// marketcode
		marketcode = simucodes[0];
		// Records position 0 so the stored position matches the marketcode just taken from
		// simucodes[0].
		TradingPrefs.saveMarketCodePosition(this, 0);		
		
		// 获取已保存的用户名或密码
		prefs = getSharedPreferences("tlogin_config", MODE_MULTI_PROCESS);			
		// Missing keys read as empty strings or false, so a first launch shows an empty form with
		// both boxes unticked.
		String tn = prefs.getString("trading_username", "");
		String tp = prefs.getString("trading_password", "");		
		
		// 获取保存记住密码信息
		this.rememberUsername = prefs.getBoolean("username_flag", false);
		this.rememberPassword = prefs.getBoolean("password_flag", false);
		
		this.keepNameCheckBox=(CheckBox)findViewById(R.id.keepname_cb);
		keepNameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				rememberUsername=isChecked;									
			}
		});
		
		this.keepPasswordCheckBox=(CheckBox)findViewById(R.id.keeppswd_cb);
		// Ticking the password box also ticks the name box, so a saved password is never stored
		// without its username being remembered.
		keepPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				rememberPassword=isChecked;
				if(isChecked){
					keepNameCheckBox.setChecked(true);
				}
			}
		});
		
		// The listeners are attached before these calls, so restoring the flags runs them too; a
		// saved true password flag also forces the name box on.
		this.keepNameCheckBox.setChecked(this.rememberUsername);
		this.keepPasswordCheckBox.setChecked(this.rememberPassword);			
		
		if(this.rememberUsername)
		{
			usernameEdit.setText(tn);					
		}
		
		// This branch fills the username as well, so both fields are restored whenever the
		// password flag is set.
		if(this.rememberPassword)
		{
			usernameEdit.setText(tn);
			passwordEdit.setText(tp);
		}
		
		// 类型组
		loginTypeGroup = (RadioGroup) findViewById(R.id.login_type_rg);
		// Checked ids other than the two known buttons leave realAccount unchanged; it starts as
		// true from onCreate.
		loginTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.real_rb:
					realAccount = true;
					break;
				case R.id.simu_rb:
					realAccount = false;
					break;
				}
			}
		});
	}

	/**
	 * Dispatches on the clicked view's id. Submit only starts a login when both fields are
	 * non-empty and the network is available, and hides the soft keyboard first.
	 */
	public void onClick(View sender) {
		switch (sender.getId()) {
		case R.id.edit_submit:
			if(validateInput()){
				if(tradingHelper.isNetworkAvailable(this)){
					tradingHelper.hideSoftInput(this,sender);
					startLogin();		
				}else{
					tradingHelper.showNetworkError(this);
				}							
			}
			break;
		case R.id.backbtn:
			finish();			
			break;
		case R.id.btn_register:
			startRegister();
			break;
		case R.id.btn_findpswd:
			startFindPassword();
			break;
		default:
			break;
		}
	}

	/**
	 * Trims both fields into the username and password fields that LoginTask later sends. Because
	 * of the else-if, at most one error is shown: with both fields empty only the account error
	 * appears.
	 */
	private Boolean validateInput() 
	{
		Boolean validateResult=true;					
		
		username = usernameEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();
		// Clears errors left by an earlier attempt before checking again.
		usernameLayout.setError(null);
		passwordLayout.setError(null);
		
		if (username.equals("")) {
			usernameLayout.setError("账号不能为空！");
			validateResult = false;
		}
		else if (password.equals("")) {
			passwordLayout.setError("密码不能为空！");
			validateResult = false;
		}				
		
		return validateResult;
	}

	/**
	 * 开始登录
	 */
	private void startLogin() {
		LoginTask task = new LoginTask();
		// From Honeycomb on, tasks run on the thread pool instead of the serial default executor.
		// The empty-string params are never read by the tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "", "");
		}else {
			task.execute("", "", "");
		}
	}

	/**
	 * A null result shows nothing. An empty string shows a no-data toast. Any other text that is
	 * neither "OK"-prefixed nor the online message is mapped to a user message by ErrorMessages.
	 */
	private void handleLoginResult(String result) {		
		if (result != null) {			
			if ("".equals(result)) {
				Toast.makeText(TLoginA.this, "未取得数据", Toast.LENGTH_SHORT).show();
			}				
			else if (result.indexOf("OK")==0) {
				prefsEditor = prefs.edit();
				// The username is saved if either flag is set, the password only with
				// rememberPassword. Values saved earlier are not removed when a flag is off; the
				// stored false flag just stops onCreate from showing them.
				if (this.rememberPassword)
				{
					prefsEditor.putString("trading_username", this.username);
					prefsEditor.putString("trading_password", this.password);
				}					
				if (this.rememberUsername)
				{
					prefsEditor.putString("trading_username", this.username);
				}					
				// 保存本次记住密码信息
				prefsEditor.putBoolean("username_flag", this.rememberUsername);
				prefsEditor.putBoolean("password_flag", this.rememberPassword);
				prefsEditor.commit();				
				
				Intent intent = new Intent(TLoginA.this, TMainA.class);
				intent.putExtra("username", username);
				// Drops the first three characters, which are the "OK" prefix and one character
				// after it; for example "OK|abc123" gives the token "abc123".
				intent.putExtra("token", result.substring(3, result.length()));
				// realAccount reflects the radio group at the moment the reply arrives.
				if (realAccount)
					intent.putExtra("real_simu_flag", true);
				else
					intent.putExtra("real_simu_flag", false);
				intent.putExtra("marketcode", marketcode);
				startActivity(intent);
			}else if ("Account is OnLine.".equals(result)) {
				Toast.makeText(this, "账号已登陆，请尝试重新登录", Toast.LENGTH_SHORT).show();
			}else {
				showToast(new ErrorMessages().getErrorMessage(result));
			}
		}
	}
	
	/**
	 * 开始注册
	 */
	private void startRegister() {
		RegisterTask task = new RegisterTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "", "");
		}else {
			task.execute("", "", "");
		}
	}	
	
	/**
	 * 注册主体信息提交的异步类
	 *
	 */
	class RegisterTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Created in onPreExecute on the UI thread and used again in onPostExecute, so each task
		 * owns its own dialog and client.
		 */
		private ProgressDialog progressDialog;
		private TradingClient tradingClient;
		
		@Override
		protected String doInBackground(String... params) {		
			return requestRegister(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showRegisterResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			// 显示进度窗口
	        progressDialog = new ProgressDialog(TLoginA.this);
	        tradingClient = new TradingClient(getApplicationContext(), marketcode);
	        TLoginA.this.tradingHelper.showProgress(progressDialog,"注册中...");
		}
		
		/**
		 * Builds the request from the ThemeUtil user id and token, the marketcode and a
		 * RequestSigner timestamp; the params array is not used.
		 */
		protected String requestRegister(String... params) {
			return tradingClient.register(ThemeUtil.getUserId(TLoginA.this),ThemeUtil.getUserToken(TLoginA.this),marketcode,RequestSigner.getTimestamp(TLoginA.this));
		}
		
		/**
		 * Runs on the UI thread; the dialog is dismissed before the result is shown, including on
		 * failure.
		 */
		protected void showRegisterResult(String result) {
			TLoginA.this.tradingHelper.dismissProgress(progressDialog);
			handleRegisterResult(result);
		}		
	}
	
	/**
	 * On code "0", puts trade_user and trade_password into the form. Ticking both boxes sets both
	 * remember flags through their listeners, so the next successful login saves these
	 * credentials. Any other code shows the server's msg.
	 */
	private void handleRegisterResult(String result)
	{
		JSONObject json;
		if (result != null && !"".equals(result)) {
			try {
				json=new JSONObject(result);
				if("0".equals(json.getString("code")))
				{
					Toast.makeText(TLoginA.this,"妥善保存好您的账号和密码", Toast.LENGTH_SHORT).show();
					usernameEdit.setText(json.getString("trade_user"));
					passwordEdit.setText(json.getString("trade_password"));
					
					keepNameCheckBox.setChecked(true);
					keepPasswordCheckBox.setChecked(true);
					// Shows the password in the layout's error line so it stays visible under the
					// masked field.
					passwordLayout.setError("密码："+json.getString("trade_password"));					
				}
				else {
					Toast.makeText(TLoginA.this,json.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, "未取得数据", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			Toast.makeText(this, "未取得数据", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 开始找回密码
	 */
	private void startFindPassword() {
		FindPasswordTask task = new FindPasswordTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "", "");
		}else {
			task.execute("", "", "");
		}
	}
	
	/**
	 * 找回密码的异步类
	 *
	 */
	class FindPasswordTask extends AsyncTask<String, Void, String>
	{
		private ProgressDialog progressDialog;
		private TradingClient tradingClient;
		
		@Override
		protected String doInBackground(String... params) {		
			return requestFindPassword(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showFindPasswordResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			// 显示进度窗口
	        progressDialog = new ProgressDialog(TLoginA.this);
	        tradingClient = new TradingClient(getApplicationContext(), marketcode);
	        TLoginA.this.tradingHelper.showProgress(progressDialog,"找回密码中...");
		}
		
		/**
		 * Sends the same four values as the register request.
		 */
		protected String requestFindPassword(String... params) {
			return tradingClient.findPassword(ThemeUtil.getUserId(TLoginA.this),ThemeUtil.getUserToken(TLoginA.this),marketcode,RequestSigner.getTimestamp(TLoginA.this));
		}
		
		/**
		 * Uses handleRegisterResult, so the reply is read with the same code, trade_user,
		 * trade_password and msg keys and fills the form the same way.
		 */
		protected void showFindPasswordResult(String result) {
			TLoginA.this.tradingHelper.dismissProgress(progressDialog);
			handleRegisterResult(result);
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 处理按钮事件
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}		
	}
	
	/**
	 * Just closes the screen.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * 登录主体信息提交的异步类
	 *
	 */
	class LoginTask extends AsyncTask<String, Void, String>
	{
		private ProgressDialog progressDialog;
		private TradingClient tradingClient;
		
		@Override
		protected String doInBackground(String... params) {		
			return requestLogin(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showLoginResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			// 显示登陆状态的窗口
	        progressDialog = new ProgressDialog(TLoginA.this);
	     
	      
	        tradingClient = new TradingClient(getApplicationContext(), marketcode);	      
	        TLoginA.this.tradingHelper.showProgress(progressDialog,"登录验证中...");
		}
		
		/**
		 * Reads the username and password fields that validateInput set on the UI thread before
		 * this task started.
		 */
		protected String requestLogin(String... params) {
			// 登陆成功并获取用于标记用户身份的token
	        return tradingClient.login(username, password);
		}
		
		/**
		 * Dismisses the dialog before handling, so it closes whatever the result.
		 */
		protected void showLoginResult(String result) {
			
			TLoginA.this.tradingHelper.dismissProgress(progressDialog);
				
			handleLoginResult(result);
		}		
	}
}
