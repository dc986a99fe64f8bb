/*
 * Main trading screen opened after login. It reads the username, token and marketcode from its
 * intent and passes them to each of five tab activities and to the config, heartbeat and logout
 * services. A Timer fires every 7 seconds and posts a message to a main-thread Handler, which
 * starts the heartbeat service each time. Two broadcast receivers switch to the positions or
 * orders tab after an order, or close the screen. The TabHost is kept in a static field so
 * selectFirstTab can be called without an instance.
 */
package com.melberex.finance.trading.tactivitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseTabActivity;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.melberex.finance.trading.tservice.TConfigIS;
import com.melberex.finance.trading.tservice.THeartBeatIS;
import com.melberex.finance.trading.tservice.TLogoutIS;

import java.util.Timer;
import java.util.TimerTask;

public class TMainA extends BaseTabActivity 
{
	/**
	 * Static so selectFirstTab works without an instance; it is null before the first setupTabs
	 * and after onDestroy clears it.
	 */
	private static   TabHost tabHost;
	private String username,token;
	public  String marketCode;

	// 设定的心跳时间
	private Timer timer;
	private TimerTask heartBeatTask;
	
	/**
	 * Time of the last back press that showed the exit toast; 0 means none yet.
	 */
	private long firstTime=0;
	// 接收 心跳服务intent
	private Intent heartBeatIntent,logoutIntent;
	
   /**
    * Moves to tab 2 (positions) after a market order or tab 3 (orders) after a limit order; any
    * other changehost value is ignored.
    */
   public class BR_MarketOpenOK extends BroadcastReceiver{
       @Override
       public void onReceive(Context context, Intent intent) {
    	   String appMsg= intent.getStringExtra("changehost");
    	   if("marketopenok".equals(appMsg)){//市价下单成功
    		 tabHost.setCurrentTab(2);
    	   }else if("limitopenok".equals(appMsg)){//指价下单成功
    		tabHost.setCurrentTab(3);
    	   }   	   
       }
   }
   private BR_MarketOpenOK marketOpenBroadcastReceiver;
   private IntentFilter marketOpenIntentFilter;
   
   public class BR_TabHostClose extends BroadcastReceiver{
       @Override
       public void onReceive(Context context, Intent intent) {
    	   finish();   	   
       }
   }
   private BR_TabHostClose tabHostCloseBroadcastReceiver;
   private IntentFilter tabHostCloseIntentFilter;
   
   /**
    * Sets tabHost again, since a later instance may have set or cleared the static field. Index 1
    * is the quotes tab, styled the same way as "tab2" in the tab-change listener.
    */
   @Override
	protected void onResume(){
	   super.onResume();
	   tabHost = getTabHost();
	   if(tabHost.getCurrentTab()==1){
		   if(ThemeUtil.isNightMode(TMainA.this)){
				findViewById(R.id.divider_line).setBackgroundResource(R.drawable.divider_bg_night);
				setStatusBarColor(R.color.top_notify_night);
			}else{
				findViewById(R.id.divider_line).setBackgroundResource(R.drawable.divider_bg);
				setStatusBarColor(R.color.top_notify);
			}
	   }  
   }
   
   @Override
	protected void onPause() {
       super.onPause();
   }
   
    /**
     * Each receiver is nulled after unregistering so a second pass cannot unregister it twice.
     * Cancelling the task and timer stops further heartbeat starts.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// 注销广播接收器
		if (marketOpenBroadcastReceiver != null) {
			this.unregisterReceiver(marketOpenBroadcastReceiver);
		    marketOpenBroadcastReceiver=null;
		}
		if (tabHostCloseBroadcastReceiver != null) {
			this.unregisterReceiver(tabHostCloseBroadcastReceiver);
			tabHostCloseBroadcastReceiver=null;
		}
    	//停止定时任务
    	heartBeatTask.cancel();
    	timer.cancel();
    	// Clears the static field only when it still points at this activity's host, so a newer
    	// instance's reference is kept.
    	if (tabHost == getTabHost()) {
    		tabHost = null;
    	}
    }
    
	// 存放各标签的Tag	
	private String[] tabTags = { "tab1", "tab2", "tab3","tab4", "tab5" };
	// 各标签对应的Activity
	private Class[] tabClass = 
	{
		Tab_TBuySellA.class,
		TPriceListA.class, 
		Tab_TOrderdataA.class,
		Tab_LimitedataA.class,
		Tab_HistoryA.class 
	};
	// 保存标签图标
	private int[] tabImg = { 
			R.drawable.trading_bottombar_01,
			R.drawable.trading_bottombar_02, 
			R.drawable.trading_bottombar_03,
			R.drawable.trading_bottombar_04, 
			R.drawable.trading_bottombar_05 
	};
	//保存tab标题
	private String[] tabTxt = 
	{ 
		"交易",
		"行情",
		"持仓",
		"委托",
		"历史"
	};
	
    /**
     * Order matters: the timer and the extras must exist before setupTabs, whose tab intents copy
     * username, token and marketCode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// 无标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.trading_main_a);
        
        timer = new Timer();
		heartBeatTask = new HeartBeatTask();
        
    	Intent intent = getIntent();   	
    	username = intent.getStringExtra("username");    
        token = intent.getStringExtra("token");    	
    	marketCode = intent.getStringExtra("marketcode");    
    			
		// 加载标签主框架
		setupTabs();		
		
		marketOpenBroadcastReceiver = new BR_MarketOpenOK();
		marketOpenIntentFilter = new IntentFilter();
		// Senders must use these exact action strings to reach the receivers.
		marketOpenIntentFilter.addAction("android.intent.action.fx678trading.tmainchangehost");//换主持仓
		this.registerReceiver(marketOpenBroadcastReceiver, marketOpenIntentFilter);
		
		tabHostCloseBroadcastReceiver = new BR_TabHostClose();
		tabHostCloseIntentFilter = new IntentFilter(); 
		tabHostCloseIntentFilter.addAction("android.intent.action.fx678trading.tmainclose");
		this.registerReceiver(tabHostCloseBroadcastReceiver, tabHostCloseIntentFilter);    	
	
		// 启动获取配置信息任务
		Intent configIntent = new Intent(this,TConfigIS.class);
		// The config service receives the same three credentials the tabs get.
		configIntent.putExtra("username", username);
		configIntent.putExtra("token", token);
		configIntent.putExtra("marketcode", marketCode);	
		startService(configIntent);
		
		heartBeatTask = new HeartBeatTask();		
  		// Delay 0 and period 7000 ms: the first heartbeat starts at once, then one every 7 seconds
  		// until onDestroy cancels the timer.
  		timer.schedule(heartBeatTask, 0, 7*1000);// 立即执行，之后每7秒执行一次
    }
    
    // 主界面所用心跳
	class HeartBeatTask extends TimerTask
	{
		/**
		 * Runs on the Timer's background thread, so it only posts a message; the Handler does the
		 * work on the main thread.
		 */
		@Override
		public void run() {
			handler.sendEmptyMessage(5655);			
		}
	}
    
    final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The message code is the one HeartBeatTask sends; each tick starts the service again
			// with the current credentials.
			case 5655:
				
				// 启动心跳服务
				heartBeatIntent = new Intent(TMainA.this,THeartBeatIS.class);	
				heartBeatIntent.putExtra("username", username);
				heartBeatIntent.putExtra("token", token);
				heartBeatIntent.putExtra("marketcode", marketCode);	
				startService(heartBeatIntent);	
				
				break;
			default:
				break;
			}
		}
	};    
    
    /*
     * 加载Tab标签框架
     */  
    private void setupTabs() {  
    	
      	// The loop is driven by tabTags.length, so tabClass, tabImg and tabTxt must have at least
      	// as many entries, matched by index.
      	tabHost=getTabHost();  
          
        for (int i = 0; i < tabTags.length; i++) {  
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTags[i]).setIndicator(createTabIndicator(i))  
                    .setContent(getTabItemIntent(i));  
            // 把Item添加到TabHost中  
            tabHost.addTab(tabSpec);  
        }
        
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {			
			@Override
			public void onTabChanged(String tabId) {
				// Night styling applies only to "tab2" in night mode; every other tab, or day
				// mode, resets the status bar, divider and tab bar to the day resources.
				if("tab2".equals(tabId)&&ThemeUtil.isNightMode(TMainA.this)){					
					findViewById(R.id.divider_line).setBackgroundResource(R.drawable.divider_bg_night);
					setStatusBarColor(R.color.top_notify_night);
					findViewById(android.R.id.tabs).setBackgroundResource(R.drawable.bottombar_bg_night);
				}else{
					setStatusBarColor(R.color.top_notify);
					findViewById(R.id.divider_line).setBackgroundResource(R.drawable.divider_bg);	
					findViewById(android.R.id.tabs).setBackgroundResource(R.drawable.bottombar_bg);
				}
			}
		});
        
    }  
  
    /* 
     * 给Tab按钮设置图标和文字 
     */  
    private View createTabIndicator(int index) {  
    
        // Inflated with no parent; the TabHost attaches it as the tab indicator.
        View view = LayoutInflater.from(this).inflate(R.layout.tabview_img_text, null);  
       
        TextView tv = (TextView) view.findViewById(R.id.titletab);       
        
        ImageView img=(ImageView)view.findViewById(R.id.img);
        
        img.setImageDrawable(getResources().getDrawable(tabImg[index]));
       tv.setText(tabTxt[index]);  
        return view;  
    } 
      
    /** 
     * 根据Tag来决定该跳转到哪个界面 
     */  
    private Intent getTabItemIntent(int index) {  
        
    	// Every tab activity gets the same three credentials as extras.
    	Intent intent = new Intent(this,tabClass[index]);
      	intent.putExtra("username", username);
        intent.putExtra("token", token); 
        intent.putExtra("marketcode", marketCode);   
        
        return intent;  
    }
    
    /**
     * Safe to call when no TMainA is alive, because a null tabHost is skipped.
     */
    public static void selectFirstTab()
    {
       	if (tabHost != null) {
       		tabHost.setCurrentTab(0);
       	}
    }
    
	@Override
	public void onBackPressed() 
	{
		// Back must be pressed twice within 2000 ms to exit. For example, a press at 10000 ms
		// stores the time and shows the toast; a press at 11500 ms (1500 later) logs out, but one
		// at 12500 ms (2500 later) only shows the toast again.
		if (this.firstTime == 0	|| (System.currentTimeMillis() - this.firstTime) >= 2000) 
		{
			this.firstTime = System.currentTimeMillis();
			Toast.makeText(this, "再按一次退出交易", Toast.LENGTH_SHORT).show();
		}
		else //  两秒内再次按下则退出登录
		{	
			// 启动退出任务任务
			logoutIntent = new Intent(this,TLogoutIS.class);
			// The logout service receives the same credentials before the screen closes.
			logoutIntent.putExtra("username", username);
			logoutIntent.putExtra("token", token);
			logoutIntent.putExtra("marketcode", marketCode);	
			startService(logoutIntent);
			
			// 结束当前Activity
			finish();
			
			super.onBackPressed();
		}
	}
	
}
