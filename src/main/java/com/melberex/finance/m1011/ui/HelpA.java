/*
 * Help center screen: taps confirm and then open the dialer with the support number, open an
 * e-mail chooser addressed to support, offer a QQ chat with customer service, or open the
 * suggestion screen. The support number is read from resources once in onCreate and shared by the
 * confirmation text and the dial intent. Each external launch is wrapped, so a missing handler app
 * ends in a toast or dialog rather than a crash.
 */
package com.melberex.finance.m1011.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.ActivityHelper;
import com.melberex.finance.mxxxx.api.DiagnosticReporter;
import com.umeng.analytics.MobclickAgent;

/**
 * 帮助中心
 *
 */
public class HelpA extends BaseActivity {
    private Context context;
    private DiagnosticReporter supportClient;
    /**
     * Read from R.string.support_phone in onCreate, and null until then.
     */
    private String supportPhone;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the screen, and the method then returns false instead of reporting the
            // item as consumed.
            case android.R.id.home:
                finish();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1011_help_a);
        ButterKnife.inject(this);
        context = this;
        supportClient = new DiagnosticReporter(context);
        // Loaded before any click can reach the dialog and dial code that use it.
        supportPhone = getResources().getString(R.string.support_phone);
        ActivityHelper.initActivity(this);
    }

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

    /**
     * Dispatches by view id; an unknown id does nothing.
     */
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.about_phone:// 客服电话
                showCallConfirmDialog();
                break;
            case R.id.about_email:// 投诉邮箱
                sendSupportEmail();
                break;
            case R.id.about_qq:// 在线客服
                openQqChat();
                break;
            case R.id.about_suggest:// 意见建议
                intent = new Intent(this, SuggestA.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 确定打开拨号界面，并输入客服号码
     */
    private void showCallConfirmDialog() {
        // The later setCancelable(true) overrides the earlier false, so Back also closes the
        // dialog; only the positive button dials.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The number is placed in the confirmation text, padded with line breaks and spaces for
        // layout.
        builder.setMessage("\n      " + "确定拨打技术支持电话：" + "\n      " + "\n      " + supportPhone
                + " 吗？\n").setCancelable(false).setPositiveButton("好", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialSupportPhone();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /** 拨打客服电话 */
    private void dialSupportPhone() {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed.
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        Uri uri = Uri.parse("tel:" + supportPhone);
        phoneIntent.setData(uri);
        // On a device with no dialer, starting the intent throws, and the user gets a toast
        // instead.
        try {
            startActivity(phoneIntent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "(｡•ˇ‸ˇ•｡) 您的设备貌似不能打电话...", Toast.LENGTH_SHORT).show();
        }
    }

    /** 打开技术支持邮箱，自动填充邮件信息，并打开可用的邮件应用程序列表 */
    private void sendSupportEmail() {
        // 调用系统Email
        try {
            Uri uri = Uri.parse("mailto:support@finance.example");
            // SENDTO with a mailto URI limits the choice to mail apps. The subject carries the app
            // name and a fixed version tag, and the body starts with a prompt.
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + "(Android_V1.1.0)");
            intent.putExtra(Intent.EXTRA_TEXT, "意见正文：");
            // The chooser lets the user pick a mail app every time.
            startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
        } catch (Exception e) {

            // Any failure to start the chooser is shown as a dialog asking the user to set up a
            // mail account.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示").setMessage("无邮件账户，请设置邮件账户来发送电子邮件")
                    .setNegativeButton("确认", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            e.printStackTrace();
        }
    }

    /** 打开QQ聊天页面 */
    private void openQqChat() {
        // A new instance is created on every tap, and it is only checked for null before the chat
        // opens.
        final com.tencent.tauth.Tencent mTencent = com.tencent.tauth.Tencent.createInstance("YOUR_QQ_APP_ID", this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // As with the call dialog, the final setCancelable(true) wins.
        builder.setMessage("\n      " + "有问题需要咨询客服？" + "\n      ").setCancelable(false)
                .setPositiveButton("咨询", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            if (mTencent != null) {
                                // The chat target comes from R.string.qq_to_ht. The QQ app handles
                                // the mqqwpa URI, and if nothing handles it, the exception leads
                                // to the same not-installed toast.
                                String url = "mqqwpa://im/chat?chat_type=wpa&uin="
                                        + getResources().getString(R.string.qq_to_ht);
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } else {
                                Toast.makeText(getContext2(), "客户端未安装QQ", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getContext2(), "客户端未安装QQ", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

}
