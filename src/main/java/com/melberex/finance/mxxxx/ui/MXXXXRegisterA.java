/*
 * Registers a phone number and password, confirmed by a code requested from the server. The verify
 * button validates phone and password and runs SendCodeTask. On code "0" a 90-second lockout
 * starts, stored as "timeback" (seconds left) and "timeback_start" (epoch seconds) in the shared
 * "tlogin_config" preferences so it survives pausing and recreation. CountdownTask fires every
 * second on a Timer and posts a message to handler, which counts down and updates the button on
 * the UI thread. Submit checks the account, then the code, then runs RegisterTask; success shows a
 * toast and finishes.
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

/**
 * 注册
 */
public class MXXXXRegisterA extends BaseActivity {

    /**
     * Message id that marks handler messages as countdown ticks.
     */
    private static final int WHAT_COUNTDOWN_STEP = 898;
    /**
     * Set by validateAccount and read later by both background tasks.
     */
    private String phone;
    private String password;

    private Button verifyButton;
    private EditText verifyInput;
    /**
     * Set by validateVerifyCode just before RegisterTask reads it.
     */
    private String verifyCode;

    private TextInputLayout passwordLayout;
    private TextInputLayout usernameLayout;
    private TextInputLayout verifyLayout;
    private EditText phoneInput;
    private EditText passwordInput;

    private ProgressDialog progressDialog;
    private ProgressHelper progressHelper;

    private SharedPreferences prefs;
    /**
     * Created in onCreate and cancelled in onDestroy; countdownTask is replaced every time a
     * countdown starts or resumes.
     */
    private Timer timer;
    private TimerTask countdownTask;

    /**
     * Read from preferences in onCreate: by default the stored username is filled in and the
     * stored password is not.
     */
    private boolean rememberUsername;
    private boolean rememberPassword;

    /**
     * 是否已经初始化
     */
    private boolean initialized;

    /**
     * The Handler is created on the main thread, so handleMessage runs there. That lets ticks from
     * the timer thread change the button.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_COUNTDOWN_STEP:
                    // Each tick lowers the stored seconds while more than 1 remain. Starting from
                    // 90, the first tick (zero delay) writes 89, the 89th tick writes 1, and the
                    // 90th, about 89 seconds after sending, takes the reset branch.
                    if (prefs.getInt("timeback", 0) > 1) {

                        prefs.edit().putInt("timeback", (prefs.getInt("timeback", 0) - 1)).commit();
                        verifyButton.setClickable(false);
                        verifyButton.setBackgroundResource(R.drawable.rect_with_edge_grey);
                        verifyButton.setText(prefs.getInt("timeback", 0) + "秒后可重新获取");
                    } else {
                        // Zeroing the start time stops onResume from restarting a countdown that
                        // has already ended.
                        prefs.edit().putLong("timeback_start", 0).commit();

                        verifyButton.setText("获取验证码");
                        verifyButton.setClickable(true);
                        verifyButton.setBackgroundResource(R.drawable.rect_with_edge_activity_bg);
                        // Only the task is cancelled; the timer itself stays usable for the next
                        // countdown.
                        countdownTask.cancel();
                    }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // A countdown is restored only if a start time is recorded and fewer than 90 seconds have
        // passed. For example, start 1000 and now 1030 gives 1090 > 1030, so timeback becomes 90 -
        // 30 = 60 and the ticks go on from 60.
        if (prefs.getLong("timeback_start", 0) > 0
                && ((prefs.getLong("timeback_start", 0) + 90) > (System.currentTimeMillis() / 1000))) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("timeback", 90 - (int) ((System.currentTimeMillis() / 1000) - prefs.getLong("timeback_start", 0)));
            editor.commit();
            // A cancelled TimerTask cannot be scheduled again, so any old task is stopped and a
            // fresh one is built. This keeps only one task ticking.
            if (countdownTask != null) {
                countdownTask.cancel();
            }
            countdownTask = new CountdownTask();
            timer.schedule(countdownTask, 0, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ticks stop while paused. The time left is worked out again from timeback_start on the
        // next resume, so time spent away still counts.
        if (countdownTask != null) {
            countdownTask.cancel();
        }
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        // Cleared before the timer is cancelled, so a send-code result that arrives later does not
        // schedule onto a cancelled Timer, which would throw IllegalStateException.
        this.initialized = false;
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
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

        setContentView(R.layout.mxxxx_reg);

        // Toast 提示
        Intent intent = getIntent();
        // An optional "content" extra is shown once as a toast.
        String toast = intent.getStringExtra("content");
        if (toast != null) {
            Toast.makeText(MXXXXRegisterA.this, toast, Toast.LENGTH_SHORT).show();
        }

        this.initialized = true;

        progressDialog = new ProgressDialog(MXXXXRegisterA.this);
        progressHelper = new ProgressHelper();
        timer = new Timer();

        // View
        this.phoneInput = (EditText) findViewById(R.id.edit_name);
        this.passwordInput = (EditText) findViewById(R.id.edit_phone);
        this.verifyButton = (Button) findViewById(R.id.btn_verify);
        this.verifyInput = (EditText) findViewById(R.id.et_verify);

        this.usernameLayout = (TextInputLayout) findViewById(R.id.tl_username);
        this.passwordLayout = (TextInputLayout) findViewById(R.id.tl_pwd);
        this.verifyLayout = (TextInputLayout) findViewById(R.id.tl_verify);

        this.usernameLayout.setErrorEnabled(true);
        this.passwordLayout.setErrorEnabled(true);
        this.verifyLayout.setErrorEnabled(true);

        // This is the same preferences file the login and list screens use, so a stored login can
        // prefill this form.
        prefs = getSharedPreferences("tlogin_config", Context.MODE_MULTI_PROCESS);
        String username = prefs.getString("username", "");
        String pwd = prefs.getString("password", "");
        rememberUsername = prefs.getBoolean("username_flag", true);
        rememberPassword = prefs.getBoolean("password_flag", false);
        if (rememberUsername) {
            phoneInput.setText(username);
        }
        // When the password is remembered, both fields are filled with the stored credentials.
        if (rememberPassword) {
            phoneInput.setText(username);
            passwordInput.setText(pwd);
        }
    }

    public void onClick(View v) {

        switch (v.getId()) {
            // The && short-circuits, so the code is checked only after the account passes, and one
            // error shows at a time.
            case R.id.edit_submit:
                // 验证输入数据
                if (validateAccount() && validateVerifyCode()) {
                    // 无网络
                    if (!NetworkUtil.isNetworkAvailable(MXXXXRegisterA.this)) {
                        return;
                    }
                    // 收软件盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    submitRegister();
                }
                break;
            case R.id.backbtn:
                finish();
                break;
            // Asking for a code needs a valid password too, because validateAccount checks both
            // fields.
            case R.id.btn_verify:
                if (validateAccount()) {// 无网络
                    if (!NetworkUtil.isNetworkAvailable(MXXXXRegisterA.this)) {
                        return;
                    }
                    sendVerifyCode();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 验证用户密码
     */
    private boolean validateAccount() {
        // Starts false and becomes true only in the final else, after every check has passed in
        // order.
        boolean flag = false;
        // edit_name holds the phone number, edit_phone holds the password
        phone = phoneInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        usernameLayout.setError(null);
        passwordLayout.setError(null);
        if (phone.equals("")) {
            usernameLayout.setError("手机号不能为空！");
        } else if (phone.length() < 11) {
            usernameLayout.setError("位数错误");
        } else if (!PhoneValidator.isValid(phone)) {
            usernameLayout.setError("非手机号");
        } else if (password.equals("")) {
            passwordLayout.setError("密码不能为空！");
        } else if (password.length() < 6) {
            passwordLayout.setError("最低6位密码");
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * 验证码
     */
    private boolean validateVerifyCode() {
        // The code is not trimmed, so spaces count toward its length. Any length of 4 or more
        // passes: "12 " (3 characters) fails, "12 3" passes.
        boolean flag = false;
        verifyCode = verifyInput.getText().toString();
        verifyLayout.setError(null);
        if (this.verifyCode == null || this.verifyCode.equals("")) {
            verifyLayout.setError("验证码不能为空！");
        } else if (this.verifyCode.length() < 4) {
            verifyLayout.setError("4位验证码");
        } else {
            flag = true;
        }
        return flag;
    }

    @SuppressLint("NewApi")
    private void sendVerifyCode() {
        // A new task is built on each request because an AsyncTask runs only once; the thread pool
        // executor lets it start right away on Honeycomb and later.
        SendCodeTask sendCodeTask = new SendCodeTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sendCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "", "");
        } else {
            sendCodeTask.execute("", "", "");
        }
    }

    @SuppressLint("NewApi")
    private void submitRegister() {
        // Same pattern as sendVerifyCode; the empty string arguments are ignored by doRegister.
        RegisterTask task = new RegisterTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "", "");
        } else {
            task.execute("", "", "");
        }
    }


    /**
     * A null response is ignored. A null message is shown as a network error and starts no
     * countdown. Otherwise the server message is shown whether or not the request succeeded.
     */
    private void handleSendCodeResult(ApiResponse apiResponse) {
        if (apiResponse != null) {
            if (apiResponse.getMessage() == null) {
                Toast.makeText(MXXXXRegisterA.this, "登陆失败，网络连接异常", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MXXXXRegisterA.this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                // 启动计时器
                if ("0".equals(apiResponse.getCode())) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The start is stored in epoch seconds so onResume can compare it with
                    // currentTimeMillis / 1000.
                    editor.putInt("timeback", 90);
                    editor.putLong("timeback_start", System.currentTimeMillis() / 1000);
                    editor.commit();
                    if (countdownTask != null) {
                        countdownTask.cancel();
                    }
                    countdownTask = new CountdownTask();
                    // Only an activity that has not been destroyed schedules the task, since its
                    // timer is still live.
                    if (initialized) {
                        timer.schedule(countdownTask, 0, 1000);
                    }
                }
            }
        }
    }


    class SendCodeTask extends AsyncTask<String, Integer, ApiResponse> {
        private com.melberex.finance.mxxxx.api.UserApiClient userClient;

        @Override
        protected ApiResponse doInBackground(String... params) {
            return doSendCode(params);
        }


        @Override
        protected void onPostExecute(ApiResponse result) {
            onSendCodeFinished(result);
        }

        protected ApiResponse doSendCode(String[] strs) {
            // Only the phone from the last validateAccount is sent, along with a RequestSigner
            // timestamp.
            return userClient.sendVerifyCode(phone, RequestSigner.getTimestamp(MXXXXRegisterA.this));
        }

        @Override
        protected void onPreExecute() {
            userClient = new com.melberex.finance.mxxxx.api.UserApiClient();
            progressHelper.showProgress(progressDialog, "请稍等...");
        }

        protected void onSendCodeFinished(ApiResponse apiResponse) {
            progressHelper.dismissProgress(progressDialog);

            handleSendCodeResult(apiResponse);
        }
    }

    /**
     * Success writes no preferences; the user is asked to log in with the new number and password,
     * and the screen closes.
     */
    private void handleRegisterResult(ApiResponse apiResponse) {
        if (apiResponse != null) {
            if (!"0".equals(apiResponse.getCode())) {
                if (apiResponse.getMessage() == null) {
                    Toast.makeText(MXXXXRegisterA.this, "登陆失败，网络连接异常", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MXXXXRegisterA.this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(MXXXXRegisterA.this, "注册成功，请用注册的手机号和密码登录", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    class RegisterTask extends AsyncTask<String, Integer, ApiResponse> {
        private com.melberex.finance.mxxxx.api.UserApiClient userClient;

        @Override
        protected ApiResponse doInBackground(String... params) {
            return doRegister(params);
        }


        @Override
        protected void onPostExecute(ApiResponse result) {
            onRegisterFinished(result);
        }

        protected ApiResponse doRegister(String[] strs) {
            // Sends the phone, password and code captured by the two validators just before this
            // task started.
            return userClient.register(phone, password, verifyCode, RequestSigner.getTimestamp(MXXXXRegisterA.this));
        }

        @Override
        protected void onPreExecute() {
            userClient = new com.melberex.finance.mxxxx.api.UserApiClient();
            progressHelper.showProgress(progressDialog, "请稍等...");
        }

        protected void onRegisterFinished(ApiResponse apiResponse) {
            progressHelper.dismissProgress(progressDialog);

            handleRegisterResult(apiResponse);
        }

    }

    /**
     * Runs on the Timer's own thread, so it only posts a message and leaves all view and
     * preference updates to handler.
     */
    class CountdownTask extends TimerTask {
        public void run() {
            handler.sendEmptyMessage(WHAT_COUNTDOWN_STEP);
        }

    }


}
