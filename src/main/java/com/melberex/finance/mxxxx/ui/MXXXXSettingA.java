/*
 * Presents the app's settings screen, in which each switch reads its starting state from ThemeUtil
 * and writes every later change back to it. The live-news switches are linked: the master switch
 * starts or stops the M1005LiveS service, and the three level switches turn the master on when any
 * of them is checked. A Handler defers two kinds of work. One is turning push on or off through
 * the push agent. The other is the check that turns the master off once no level is left checked.
 * The ringtone row opens the system picker, and the chosen URI and title are saved when it
 * returns.
 */
package com.melberex.finance.mxxxx.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.common.format.SystemUtil;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.m1005.model.M1005LiveS;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

/**
 * 设置
 */

public class MXXXXSettingA extends BaseActivity {

	/**
	 * Obtained in onCreate. The handler's 0x111 and 0x222 cases and the news-notify listener all
	 * use it, so they must not run before onCreate assigns it.
	 */
	private PushAgent pushAgent ;
	private Context context ;
	private TextView ringtoneText;
	private SwitchCompat nightSwitch  , refresh10sSwitch  , refresh5sSwitch ,
			newsNotifySwitch , liveSelfFreshSwitch, liveStateBarFreshSwitch,liveStateHighSwitch, liveStateMidSwitch, liveStateLowSwitch;

	/**
	 * Messages are handled on the UI thread after the current listener returns. So the 0x376 check
	 * sees the switches only after a chain of setChecked calls has finished.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x111:

				// The disable callbacks are empty, so a failure leaves the switch and the stored
				// preference saying off without any retry.
				pushAgent.disable(new IUmengCallback() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure(String s, String s1) {
					}
				});


				
				break;

			case 0x222:

				pushAgent.enable(new IUmengCallback() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure(String s, String s1) {
					}
				});
				
				break;

			// Runs after a level switch changed. If all three levels are now off, the master
			// switch is unchecked, and its listener stops the service.
			case 0x376:

				//关闭所有的推送提醒才真正要关闭后台的监测服务
				if(!liveStateHighSwitch.isChecked() && !liveStateMidSwitch.isChecked() && !liveStateLowSwitch.isChecked()){
					liveSelfFreshSwitch.setChecked(false);
				}
				break;
			default:
				break;
			}
		}
		
	};

	@Override
	public void onResume() {
		super.onResume();
		  MobclickAgent.onResume(this);

		//如果没有开启系统通知，则提醒前去开启
		if(!SystemUtil.isNotificationEnabled(context)) {
			// With system notifications off, this dialog leaves only two paths: open the app's
			// system settings or close this screen.
			showNotificationDialog(getContext2());
		}else{
			// The listeners are already attached here, so a changed value also fires the
			// news-notify listener. That listener rewrites the preference and repeats the push
			// enable or disable.
			if(ThemeUtil.isNewsNotifyOn(this)){
				newsNotifySwitch.setChecked(true);
			}else{
				newsNotifySwitch.setChecked(false);
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		  MobclickAgent.onPause(this);
	}

	public void showNotificationDialog(Context context){
		// Both buttons are required to leave the dialog, because setCancelable(false) blocks
		// back-press dismissal. Cancel also finishes this activity.
		new android.app.AlertDialog.Builder(context).setTitle("提示").setMessage("　　请前往系统设置开启本应用通知").setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openAppSettings();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				MXXXXSettingA.this.finish();
			}
		}).setCancelable(false).create().show();
	}

	private void openAppSettings(){
		// Opens the system details page for this package, built from a "package:<name>" URI.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.parse("package:" + getPackageName());
		intent.setData(uri);
		startActivity(intent);
	}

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

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// All switch states are set before any listener is attached. Restoring the saved values
		// therefore writes no preferences and starts no service.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mxxxx_setting);
		context = this ;

		newsNotifySwitch = (SwitchCompat)findViewById(R.id.switch_news_notify) ;

		nightSwitch = (SwitchCompat) findViewById(R.id.switch_night);

		liveSelfFreshSwitch = (SwitchCompat) findViewById(R.id.switch_live_selffresh);

		liveStateBarFreshSwitch = (SwitchCompat) findViewById(R.id.switch_live_statebarfresh);
		liveStateHighSwitch = (SwitchCompat) findViewById(R.id.switch_live_statehigh);
		liveStateMidSwitch = (SwitchCompat) findViewById(R.id.switch_live_statemid);
		liveStateLowSwitch = (SwitchCompat) findViewById(R.id.switch_live_statelow);
		/**
		 * 获取 选择铃声音色
		 */
		ringtoneText = (TextView) findViewById(R.id.tv_chooselivenotifysounds);

		refresh10sSwitch = (SwitchCompat) findViewById(R.id.switch_refresh_10s);
		refresh5sSwitch = (SwitchCompat)findViewById(R.id.switch_refresh_5s) ;


		/**
		 * 获得/取消获得通知
		 */
		pushAgent = PushAgent.getInstance(context);

		/**
		 * 设置铃音
		 */
		ringtoneText.setText(ThemeUtil.getRingtoneTitle(this));

		/**
		 * 设置得到通知的开关按钮
		 */
		if(ThemeUtil.isNewsNotifyOn(this)){
			newsNotifySwitch.setChecked(true);
		}else{
			newsNotifySwitch.setChecked(false);
		}

		/**
		 * 设置夜间模式的开关按钮
		 */
		if(ThemeUtil.isNightMode(this)){
			nightSwitch.setChecked(true);
		}else{
			nightSwitch.setChecked(false);
		}

		/**
		 * 设置刷新频率
		 */
		if(ThemeUtil.getRefreshInterval(this).equals("10")){
			// The stored interval picks at most one of the two switches. Any value other than "10"
			// or "5", such as "refresh_non_auto", leaves both off.
			refresh10sSwitch.setChecked(true);
			refresh5sSwitch.setChecked(false);
		}else if(ThemeUtil.getRefreshInterval(this).equals("5")) {
			refresh5sSwitch.setChecked(true);
			refresh10sSwitch.setChecked(false);
		}else{
			refresh10sSwitch.setChecked(false);
			refresh5sSwitch.setChecked(false);
		}

		/**
		 * 起点列表与导航栏快讯 和 独立状态栏快讯是否开启
		 */
		if(ThemeUtil.isLiveSelfFresh(this)){
			liveSelfFreshSwitch.setChecked(true);
		}else {
			liveSelfFreshSwitch.setChecked(false);
		}

		/**
		 * 状态栏口播快讯开启
		 */
		if(ThemeUtil.isLiveStateBarFresh(this)){
			liveStateBarFreshSwitch.setChecked(true);
		}else {
			liveStateBarFreshSwitch.setChecked(false);
		}

		/**
		 * 状态高刷新频率
		 */
		if(ThemeUtil.isLiveStateHigh(this)){
			liveStateHighSwitch.setChecked(true);
		}else {
			liveStateHighSwitch.setChecked(false);
		}

		/**
		 * 状态中刷新频率
		 */
		if(ThemeUtil.isLiveStateMid(this)){
			liveStateMidSwitch.setChecked(true);
		}else{
			liveStateMidSwitch.setChecked(false);
		}

		/**
		 * 状态低刷新频率
		 */
		if(ThemeUtil.isLiveStateLow(this)){
			liveStateLowSwitch.setChecked(true);
		}else{
			liveStateLowSwitch.setChecked(false);
		}

		/**
		 * 设置得到通知的开关按钮监听
		 */
		newsNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Saves the choice first. On enable, the device is registered only when no device
			// token is stored yet; otherwise push is re-enabled through message 0x222.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ThemeUtil.setNewsNotifyOn(MXXXXSettingA.this, isChecked);
				if(isChecked){
					findViewById(R.id.tv_notifyswitch).setVisibility(View.GONE);
					/**
					 * 先注册，获得device id
					 */
					if(TextUtils.isEmpty(ThemeUtil.getDeviceToken(context))){
						// On success the new token is stored, so the next enable skips
						// registration and takes the 0x222 path. On failure nothing is stored.
						pushAgent.register(new IUmengRegisterCallback() {
							@Override
							public void onSuccess(String deviceToken) {
								ThemeUtil.setDeviceToken(context , deviceToken);
							}

							@Override
							public void onFailure(String s, String s1) {

							}
						}) ;
					}else{
						handler.sendEmptyMessage(0x222);
					}
				}else {
					findViewById(R.id.tv_notifyswitch).setVisibility(View.VISIBLE);
					// Disabling goes through message 0x111 and also shows the tv_notifyswitch
					// hint, which enabling hides.
					handler.sendEmptyMessage(0x111);
				}
			}
		});

		/**
		 * 设置夜间模式的开关按钮监听
		 */
		nightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ThemeUtil.setNightMode(MXXXXSettingA.this, true);
				} else {
					ThemeUtil.setNightMode(MXXXXSettingA.this, false);
				}
				applyNightMode() ;
			}
		});

		/**
		 * 设置刷新频率10秒
		 */
		refresh10sSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// The 10s and 5s switches are mutually exclusive. Unchecking either one stores
			// "refresh_non_auto".
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


				if (isChecked) {
					// Unchecking the other switch runs its own listener before the next line. When
					// 5s was on, that listener first stores "refresh_non_auto", and then "10"
					// overwrites it, so the final value is "10".
					refresh5sSwitch.setChecked(false);
					ThemeUtil.setRefreshInterval(MXXXXSettingA.this, "10");
				} else {
					ThemeUtil.setRefreshInterval(MXXXXSettingA.this, "refresh_non_auto");
				}
			}
		});
		
		/**
		 * 设置刷新频率5秒
		 */
		refresh5sSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Same ordering as the 10s listener. The 10s listener stores
					// "refresh_non_auto" first, then "5" is written and is the final value.
					refresh10sSwitch.setChecked(false);
					ThemeUtil.setRefreshInterval(MXXXXSettingA.this, "5");
				} else {
					ThemeUtil.setRefreshInterval(MXXXXSettingA.this, "refresh_non_auto");
				}
			}
		});

		//起点列表与导航栏快讯 和 独立状态栏快讯  监听
		liveSelfFreshSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// The master switch for the live service. Turning it off stops the service and clears
			// all three levels. Turning it on restarts the service and checks the high level.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ThemeUtil.setLiveSelfFresh(MXXXXSettingA.this, isChecked) ;

				if(!isChecked){
					stopLiveService();
					liveStateHighSwitch.setChecked(false);
					liveStateMidSwitch.setChecked(false);
					liveStateLowSwitch.setChecked(false);
				}else {
					//start service
					stopLiveService();
					// The service is stopped before it is started, so enabling always begins from
					// a fresh start rather than reusing a running instance.
					startLiveService();
					liveStateHighSwitch.setChecked(true);
				}
			}
		});

		//状态栏口播快讯开启
		liveStateBarFreshSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ThemeUtil.setLiveStateBarFresh(MXXXXSettingA.this, isChecked) ;
			}
		});

		//状态刷新频率高,中,低
		liveStateHighSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ThemeUtil.setLiveStateHigh(MXXXXSettingA.this, isChecked);
				// Checking a level forces the master on. If the master was off, its listener
				// starts the service and checks high, which calls this listener again with no
				// change.
				if(isChecked){
					liveSelfFreshSwitch.setChecked(true);
				}
				// Queued rather than checked inline, so the 0x376 check reads all three levels
				// once any cascade of setChecked calls has settled.
				handler.sendEmptyMessage(0x376);
			}
		});
		liveStateMidSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ThemeUtil.setLiveStateMid(MXXXXSettingA.this, isChecked);
				if(isChecked){
					liveSelfFreshSwitch.setChecked(true);
				}
				handler.sendEmptyMessage(0x376);
			}
		});
		liveStateLowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ThemeUtil.setLiveStateLow(MXXXXSettingA.this, isChecked);
				if(isChecked){
					liveSelfFreshSwitch.setChecked(true);
				}
				handler.sendEmptyMessage(0x376);
			}
		});
	}

	/**
	 * Only R.id.chooseringtone is handled. It opens the system picker for notification sounds with
	 * the silent option hidden.
	 */
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.chooseringtone:
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER) ;
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE , "选择快讯铃声") ;
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE , RingtoneManager.TYPE_NOTIFICATION) ;
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT , false) ;
			// Request code 123 must match the case in onActivityResult, which is where the choice
			// gets saved.
			startActivityForResult(intent , 123);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes change nothing.
		super.onActivityResult(requestCode, resultCode, data);
		//当返回码是-1的时候是 确定按钮
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 123:

				// A null URI skips saving, so the previous ringtone and its title stay as they
				// were.
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) ;
				if (uri != null) {
					//保存一下最后传递进来的URI地址
					ThemeUtil.setRingtoneUri(this ,uri.toString()) ;
					// The title shown and stored is the one Ringtone reports for the URI, not a
					// value passed back by the picker.
					Ringtone r = RingtoneManager.getRingtone(this, uri);
					String title = r.getTitle(this);
					ringtoneText.setText(title);
					ThemeUtil.setRingtoneTitle(MXXXXSettingA.this, title);
				}
				break;
			default:
				break;
			}
		}
		
	}

	/**
	 * Both methods build an explicit intent for M1005LiveS, so stopService targets the same
	 * component that startService launched.
	 */
	private void startLiveService() {
        startService(new Intent(this, M1005LiveS.class));
    }

    private void stopLiveService() {
		stopService(new Intent(this, M1005LiveS.class));
	}
	
}
