/*
 * Collects a suggestion and an optional contact, then submits them with a device description and a
 * signed timestamp through submitFeedback. onClick is the submit handler, and it works only after
 * onCreate has bound both inputs. The server's message is always shown, and the screen closes only
 * when the reply's code is "0".
 */
package com.melberex.finance.m1011.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.ActivityHelper;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a0000.version.ApkInstaller;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.network2.RxUtils;

import rx.Subscriber;

/**
 * 意见建议: sends the suggestion and the contact through submitFeedback; an empty suggestion is
 * refused.
 */
public class SuggestA extends BaseActivity {

    private EditText contentInput;
    private EditText contactInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1011_suggest_a);
        contentInput = (EditText) findViewById(R.id.suggest_content);
        contactInput = (EditText) findViewById(R.id.suggest_contact);
        ActivityHelper.initActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The submit button. */
    public void onClick(View view) {
        String content = contentInput.getText().toString().trim();
        // The input is trimmed, so text made only of whitespace counts as empty and is never sent.
        if ("".equals(content)) {
            showToast("请填写您的意见或建议");
            return;
        }
        String time = RequestSigner.getTimestamp(this);
        // Combines the device model, the Android release and the app version, for example
        // "MODEL,Android 10,V2.1".
        String info = Build.MODEL + ",Android " + Build.VERSION.RELEASE + ",V" + ApkInstaller.getVersionName(this);
        // The signature covers the content followed by the same timestamp that is sent as the time
        // parameter.
        RxUtils.subscribeTo(ApiClient.getInstance().getApiService(this).submitFeedback(MarketConfig.getAppSecret(""), "android",
                info, content, contactInput.getText().toString().trim(), time, RequestSigner.sign(content + time)),
                new Subscriber<RestModel.CommonResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request only shows a toast and keeps the screen open, so the
                        // text stays for another attempt.
                        showToast("提交失败，网络连接异常");
                    }

                    @Override
                    public void onNext(RestModel.CommonResponse response) {
                        showToast(response.getMsg());
                        // Any code other than "0" keeps the screen open after showing the server's
                        // message.
                        if ("0".equals(response.getCode())) {
                            finish();
                        }
                    }
                });
    }
}
