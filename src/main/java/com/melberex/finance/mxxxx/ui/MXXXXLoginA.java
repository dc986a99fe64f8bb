/*
 * Logs a user in with a phone number and password. onClick validates the form, checks the network,
 * hides the keyboard and starts LoginTask. LoginTask calls UserApiClient.login on a background
 * thread while a progress dialog shows, then hands the ApiResponse to handleLoginResult on the UI
 * thread. On code "0" the credentials and user fields go into the shared "tlogin_config"
 * preferences that other screens use to decide login state. validateInput captures phone and
 * password into fields that the task reads later, so validation must run before any task starts.
 */
package com.melberex.finance.mxxxx.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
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

/**
 * 用户登录
 */
public class MXXXXLoginA extends BaseActivity {

    View snackbarPosition;
    private TextInputLayout passwordLayout;
    private TextInputLayout phoneLayout;
    private EditText phoneInput;
    private EditText passwordInput;
    /**
     * Set only by validateInput; LoginTask sends them and handleLoginResult stores them, so both
     * see the values from the last validation.
     */
    private String phone;
    private String password;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ProgressDialog progressDialog;
    private ProgressHelper progressHelper;
    // 登录类型：true 实操  false 模拟
    private boolean realNameLogin;
    /**
     * Its listener switches realNameLogin between true and false as the two radio buttons are
     * checked.
     */
    private RadioGroup loginTypeGroup;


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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mxxxx_register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for items handled here; other items take whatever the superclass returns.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.menu_register:
                // The register screen opens on top of this one, so finishing it returns here.
                startActivity(new Intent(MXXXXLoginA.this, MXXXXRegisterA.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View
        setContentView(R.layout.mxxxx_login);

        Intent intent = getIntent();
        // A caller may pass a "content" extra, and it is shown once as a short toast when the
        // screen opens.
        String toast = intent.getStringExtra("content");
        snackbarPosition = findViewById(R.id.snackbarPosition);
        if (toast != null) {
            Toast.makeText(MXXXXLoginA.this, toast, Toast.LENGTH_SHORT).show();
        }

        // Loading progress dialog
        this.realNameLogin = true;
        // One dialog is built here and reused by every login attempt through progressHelper.
        progressDialog = new ProgressDialog(MXXXXLoginA.this);
        progressHelper = new ProgressHelper();
        this.phoneInput = (EditText) findViewById(R.id.edit_phone);
        this.passwordInput = (EditText) findViewById(R.id.edit_pwd);
        this.phoneLayout = (TextInputLayout) findViewById(R.id.tl_phone);
        this.passwordLayout = (TextInputLayout) findViewById(R.id.tl_pwd);
        // Errors are enabled up front so later setError calls can show messages under the fields.
        this.phoneLayout.setErrorEnabled(true);
        this.passwordLayout.setErrorEnabled(true);
        prefs = getSharedPreferences("tlogin_config", Context.MODE_MULTI_PROCESS);

        loginTypeGroup = (RadioGroup) findViewById(R.id.login_type_rg);
        loginTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the two buttons leaves realNameLogin unchanged.
                switch (checkedId) {
                    case R.id.real_rb:
                        realNameLogin = true;
                        break;
                    case R.id.simu_rb:
                        realNameLogin = false;
                        break;
                }
            }
        });

    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.edit_submit:
                // 验证输入数据
                if (validateInput()) {
                    // 无网络
                    if (!NetworkUtil.isNetworkAvailable(MXXXXLoginA.this)) {
                        // With no network the click ends here and no request is started.
                        return;
                    }
                    // 收软件盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the request so it does not cover the progress
                    // dialog or the toast that follows.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    executeLogin();
                }
                break;
            case R.id.btn_findpswd:
                // 找回密码
                startActivity(new Intent(MXXXXLoginA.this, MXXXXFindPswdA.class));
                break;
            case R.id.backbtn:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * 验证输入数据
     */
    private Boolean validateInput() {
        // Checks run in order and stop at the first failure, so only one error shows at a time and
        // the password is checked only after the phone passes. For example, phone "1380013" has 7
        // characters and gets the digit-count error, and the password is never checked.
        boolean flag = true;
        this.phone = this.phoneInput.getText().toString().trim();
        this.password = this.passwordInput.getText().toString().trim();
        // Clearing both errors first makes sure a message from an earlier attempt does not stay
        // after the input is corrected.
        this.phoneLayout.setError(null);
        this.passwordLayout.setError(null);

        if (phone.equals("")) {
            this.phoneLayout.setError("手机号不能为空！");
            flag = false;
        } else if (phone.length() < 11) {
            this.phoneLayout.setError("位数错误");
            flag = false;
        } else if (!PhoneValidator.isValid(phone)) {
            this.phoneLayout.setError("非手机号");
            flag = false;
        } else if (password.equals("")) {
            this.passwordLayout.setError("密码不能为空！");
            flag = false;
        } else if (password.length() < 6) {
            this.passwordLayout.setError("最低6位密码");
            flag = false;
        }
        return flag;
    }


    @SuppressLint("NewApi")
    private void executeLogin() {

        // A new task is built on every submit because an AsyncTask instance can be executed only
        // once.
        LoginTask task = new LoginTask();
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
        // is chosen to start at once. The three empty strings are ignored by doLogin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "", "");
        } else {
            task.execute("", "", "");
        }
    }


    private void handleLoginResult(ApiResponse apiResponse) {
        // A null response does nothing beyond the dialog that onLoginFinished has already
        // dismissed.
        if (apiResponse != null) {
            // Only code "0" counts as success; any other code takes the toast branch.
            if ("0".equals(apiResponse.getCode())) {
                // 登录成功
                prefsEditor = prefs.edit();
                prefsEditor.putString("username", phone);
                prefsEditor.putString("password", password);

                // Server user type "1" is stored as type "1" and user type "21" as type "2"; each
                // branch stores its own set of fields.
                if ("1".equals(apiResponse.getUser().getUserType())) {
                    prefsEditor.putString("user_id", apiResponse.getUser().getUserId());
                    prefsEditor.putString("adviser_id", apiResponse.getUser().getAdviserId());
                    prefsEditor.putString("name", apiResponse.getUser().getName());
                    prefsEditor.putString("avatar_small", apiResponse.getUser().getAvatarSmall());
                    prefsEditor.putString("avatar_original", apiResponse.getUser().getAvatarOriginal());
                    prefsEditor.putString("avatar", apiResponse.getUser().getAvatar());
                    prefsEditor.putString("token", apiResponse.getUser().getToken());
                    prefsEditor.putString("type", "1");

                    // Chat account fields are written only when the response carries a chat user.
                    if (apiResponse.getChatUser() != null) {
                        prefsEditor.putString("chat_user_id", apiResponse.getChatUser().getChatUserId());
                        prefsEditor.putString("avatar_small_2", apiResponse.getChatUser().getAvatarSmall());
                        prefsEditor.putString("avatar", apiResponse.getUser().getAvatar());
                        prefsEditor.putString("avatar_original_2", apiResponse.getChatUser().getAvatarOriginal());
                    }

                    // finish only schedules the activity to close, so the rest of this method,
                    // including the commit below, still runs.
                    finish();
                } else if ("21".equals(apiResponse.getUser().getUserType())) {
                    prefsEditor.putString("user_id", apiResponse.getUser().getUserId());
                    prefsEditor.putString("token", apiResponse.getUser().getToken());
                    prefsEditor.putString("key", apiResponse.getUser().getKey());
                    prefsEditor.putString("name", apiResponse.getUser().getName());
                    prefsEditor.putString("avatar_small", apiResponse.getUser().getAvatarSmall());
                    prefsEditor.putString("avatar_original", apiResponse.getUser().getAvatarOriginal());
                    prefsEditor.putString("avatar", apiResponse.getUser().getAvatar());
                    prefsEditor.putString("type", "2");
                    finish();
                }
                // commit writes synchronously. For a user type other than "1" or "21", only
                // username and password are saved and the screen stays open.
                prefsEditor.commit();
            } else {
                // A failure with no message is reported as a network problem; otherwise the
                // server's own message is shown.
                if (apiResponse.getMessage() == null) {
                    Toast.makeText(MXXXXLoginA.this, "登录失败，网络连接异常", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MXXXXLoginA.this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Declared as an inner class so it can read phone and password and call back into the
     * activity.
     */
    class LoginTask extends AsyncTask<String, Integer, ApiResponse> {
        private UserApiClient userClient;

        @Override
        protected ApiResponse doInBackground(String... params) {
            return doLogin(params);
        }


        @Override
        protected void onPostExecute(ApiResponse result) {
            onLoginFinished(result);
        }

        protected ApiResponse doLogin(String[] strs) {
            // The timestamp comes from RequestSigner and is passed along with the phone and
            // password captured at validation.
            return userClient.login(getContext2(), phone, password, RequestSigner.getTimestamp(MXXXXLoginA.this));
        }

        @Override
        protected void onPreExecute() {
            // The client is created on the UI thread just before doInBackground runs, and the
            // dialog appears at the same moment.
            userClient = new UserApiClient();
            progressHelper.showProgress(progressDialog, "验证中...");
        }

        protected void onLoginFinished(ApiResponse apiResponse) {
            // The dialog is dismissed before the result is handled, so it is gone before any toast
            // or finish.
            progressHelper.dismissProgress(progressDialog);

            handleLoginResult(apiResponse);
        }

    }
}
