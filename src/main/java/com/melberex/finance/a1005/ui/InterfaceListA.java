/*
 * Hosts one InterfaceMainFragment for a news channel list and reacts to its callbacks. Title and
 * ad-key updates are posted as messages to a Handler, which sets the title text or sets up the ad
 * button. A flag from NewsFlagCallback decides whether Back sends a close broadcast or runs the
 * normal Back behaviour. Resume and pause are reported to the Umeng analytics agent.
 */
package com.melberex.finance.a1005.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a1005.view.InterfaceMainFragment;
import com.melberex.finance.news.callback.NewsFlagCallback;
import com.umeng.analytics.MobclickAgent;

/**
 * 资讯Tab 的文章列表页面
 */
public class InterfaceListA extends BaseActivity implements ActionListener, NewsFlagCallback {

    private TextView titleView;

    /**
     * 进度条
     */
    private ProgressBar progressBar;
    /**
     * 根据传出的参数更改自身文字和显示的按钮
     */
    private Button actionButton;
    /**
     * pageState为频道参数，不同参数对应不同频道
     */
    public String pageState;

    /**
     * Created without an explicit Looper, so it binds to the main thread that constructs the
     * activity; what 936 sets the title text and 937 sets up the ad button from msg.obj.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 936:
                    titleView.setText((String) msg.obj);
                    break;
                case 937:
                    // 按钮初始化
                    NavHelper.setupAdButton(getActivityContext(), actionButton, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onSuccess() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailure() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1010_tab_news);
        titleView = (TextView) findViewById(R.id.title);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        actionButton = (Button) findViewById(R.id.btn_ad);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        InterfaceMainFragment newsFragment = new InterfaceMainFragment();
        // currentNewsType is static, so this value is shared by every InterfaceMainFragment
        // instance, not only the one created here.
        InterfaceMainFragment.currentNewsType = pageState;
        // replace removes any fragment already in the container before adding the new one; commit
        // schedules the change rather than running it at once.
        transaction.replace(R.id.fragment_container, newsFragment);
        transaction.commit();
    }

    /**
     * 按下topbar的左箭头
     *
     * @param item 选项
     * @return 是否已处理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With nothing written to outState, recreation restores no fragments, and the replace in
     * onCreate supplies a fresh one.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不调用super，不保存实例状态
    }

    @Override
    protected void onDestroy() {
        // Resets the public channel field to "1" before the superclass teardown runs.
        pageState = "1";
        super.onDestroy();
    }

    @Override
    public void onTitleChanged(String title) {
        // Posts through messageHandler, so the title is set in handleMessage on the handler's
        // thread rather than inside this callback.
        Message message = new Message();
        message.obj = title;
        message.what = 936;
        messageHandler.sendMessage(message);
    }

    @Override
    public void onAdKeyChanged(String adKey) {
        // 按钮初始化
        NavHelper.setupAdButton(getActivityContext(), actionButton, adKey);
        // Also posts the key as message 937, so handleMessage runs setupAdButton again with the
        // same key on the handler's thread.
        Message message = new Message();
        message.obj = adKey;
        message.what = 937;
        messageHandler.sendMessage(message);
    }

    //按返回键时是否发送关闭广播
    boolean closeOnBack;

    @Override
    public void setCloseOnBack(boolean enabled) {
        // True makes back send the close broadcast instead of finishing.
        closeOnBack = enabled;
    }

    @Override
    public void onBackPressed() {
        // When the flag is set, super is not called, so this activity is not finished here; only
        // the close broadcast is sent.
        if (closeOnBack) {
            // 发送关闭广播
            Intent intent = new Intent();
            intent.setAction("com.melberex.finance.m1010.receiver.close");
            sendBroadcast(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFlagChanged(boolean hide) {
        // Inverted mapping: hide=true turns off the close broadcast so Back behaves normally, and
        // hide=false turns it on.
        setCloseOnBack(!hide);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MobclickAgent onResume and onPause calls bracket this page's session in Umeng
        // analytics, so each resume needs its matching pause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
