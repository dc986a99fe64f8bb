/*
 * Shows one quoted instrument: a price banner filled from the launch extras and later quote
 * strings, a chart area that swaps time-line, K-line and blank fragments, a tick panel that can be
 * opened and closed, and watchlist, alert and news buttons. Callbacks such as onResult,
 * onPriceUpdate, onLoadStart and onLoadEnd post numbered messages, and the handler does the
 * drawing on the main thread. Chart state lives in shared fields (klineMode, period, timeValue,
 * indexValue, fenbiOpen) that onTabClicked, the two popup listeners and buildFragmentArgs read and
 * write. onResume restores that state from the a1006_land preferences and then clears them. The
 * activity registers the fragments' receiver classes for the index and tick actions, sends those
 * actions itself, and unregisters the receivers in onPause.
 */
package com.melberex.finance.a1006.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.common.callback.StringCallback;
import com.melberex.finance.common.format.Formats;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.a0000.util.ActivityHelper;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.a0000.util.ScreenUtil;
import com.melberex.finance.a1004.db.CustomPriceDao;
import com.melberex.finance.a1004.model.CustomPrice;
import com.melberex.finance.a1006.listener.QuoteListener;
import com.melberex.finance.alert.data.KData;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.a1006.fragment.BlankFragment;
import com.melberex.finance.a1006.fragment.Line_k_Fragment;
import com.melberex.finance.a1006.fragment.Line_tick_Fragment2;
import com.melberex.finance.a1006.fragment.Line_time_Fragment;
import com.melberex.finance.alert.sync.AlertPriceLoader;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

public class PriceFA extends BaseActivity implements ActionListener, StringCallback, QuoteListener{
	/**
	 * Parses the float fields of quotes, formats quote times and turns quote strings into
	 * PriceData for updatePrice and onResult.
	 */
	private QuoteUtils quoteUtils = new QuoteUtils();
	/**
	 * Set by onResume when the preferences hold the tickFlagLand marker. Message 2 consumes it
	 * once, and only while fenbiOpen is true.
	 */
	private boolean openTickOnStart = false;
	
	// 有单独新闻栏目的交易所及其对应的栏目ID
	String newsExchanges[] = {"NJSCAE", "ZNYPJY", "JINMAJIA", "CNSCEE", "JSCAEE", "WJYBK", "HUAXIACAE", "HBCPRE","LNDDWJS"};
	/**
	 * Parallel to newsExchanges: the exchange at index i uses the column id at the same index. For
	 * example, CNSCEE at index 3 maps to wsgg04.
	 */
	String newsColumnIds[] = {"wsgg01","wsgg02","wsgg03","wsgg04","wsgg05","wsgg06","wsgg07","wsgg08","wsgg09"};
	/** 按小数位数取用的格式 */
	private DecimalFormat[] decimalFormats = new DecimalFormat[] {
			Formats.noDecimals, Formats.oneDecimal, Formats.twoDecimals,
			Formats.threeDecimals, Formats.fourDecimals
	};

	/**
	 * Selected minute period: -1 after the time-line, day or week tab, 1 to 6 after a minute
	 * choice (the index into minPeriodIds and minPeriodNames), 0 only before any tab has set it.
	 */
	public int timeValue = 0;
	/**
	 * Selected indicator, 0 to 5, matching the order of indexIds and indexNames. It is sent to the
	 * K-line fragment by broadcast and in the fragment arguments.
	 */
	public int indexValue = 0;
	
	@ViewInject(R.id.ll_price_value)
	LinearLayout priceValuePanel;
	@ViewInject(R.id.tv_time)
	TextView timeView;
	@ViewInject(R.id.tv_amount)
	TextView amountView;
	@ViewInject(R.id.tv_quote)
	TextView quoteView;
	@ViewInject(R.id.tv_high)
	TextView highView;
	@ViewInject(R.id.tv_open)
	TextView openView;
	@ViewInject(R.id.tv_low)
	TextView lowView;
	@ViewInject(R.id.tv_close)
	TextView closeView;

	private String stockCode;
	private String exchange;
	private String stockName;
	private String exchangeName;
	private String decimalDigits;
	private String lastPrice;
	private String lastClose;
	private String launchSource;
	private PriceData priceData;
	private boolean inWatchlist;
	private String selected;
	private TextView nowPriceView;
	private TextView changePercentView;
	private TextView closeValueView;
	/**
	 * Last close parsed by updatePrice. It is the base for the banner's change and percent.
	 */
	private float mLastclose = 0f;
	private TextView highValueView;
	private TextView openValueView;
	private TextView lowValueView;
	private TextView timeNowView;
	private ProgressBar progressBar;
	/**
	 * Chosen once in onCreate from decimalFormats by the decimal extra. It is used for every price
	 * and change value on this screen.
	 */
	private DecimalFormat decimalFormat;
	
	/**
	 * Category passed to CustomPriceDao and the fragments. It defaults to hq, and the value
	 * flag_yb hides the alert and news buttons, the 2h and 4h periods, and switches string arrays
	 * and ad keys.
	 */
	public String flag;
	
	private int normalTextColor;
	private int pressedTextColor;
	private int normalBackground;
	private int selectedBackground;
	
	IntentFilter indexFilter;
	IntentFilter tickFilter;
	/**
	 * The registered flags keep registerReceiver and unregisterReceiver paired. An exception
	 * swallowed during either call leaves the flag as it was.
	 */
	boolean setTypeReceiverRegistered;
	boolean tickReceiverRegistered;
	
	RadioButton klineMinButton;
	RadioButton klineIndexButton;
	
	private Line_k_Fragment.SetTypeReceiver setTypeReceiver;
	private Line_tick_Fragment2.ShowTickReceiver tickReceiver;
	
	/**
	 * Unregisters both broadcast receivers while the activity is paused. onResume re-registers
	 * them through message 2, for the index receiver via message 11 when klineMode is set.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
		if(setTypeReceiverRegistered){
			try{
				unregisterReceiver(setTypeReceiver);
				setTypeReceiverRegistered=false;
			}catch(Exception e){}
		}
		if(tickReceiverRegistered){
			try{
				unregisterReceiver(tickReceiver);
				tickReceiverRegistered=false;
			}catch(Exception e){}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
		// These preferences hold the chart state to restore. Whatever path is taken below, the
		// finally block clears them, so each saved state is applied once.
		SharedPreferences prefs = getSharedPreferences("a1006_land", Context.MODE_PRIVATE);
		try{
			boolean larger = prefs.getString("k_flag", "").equals("true");
			String tickFlagLand = prefs.getString("tickFlagLand", "");
			// The tick marker is erased at once, so the tick panel is reopened only on this
			// resume.
			if(tickFlagLand.equals("tickFlagLand")){
				openTickOnStart = true;
				prefs.edit().putString("tickFlagLand", "").commit();
			}
			// With no k_flag stored there is nothing to restore. The finally block still runs
			// after this and each later return, so it clears the preferences and posts message 2
			// again.
			if(prefs.getString("k_flag", "").equals("")){
				handler.sendEmptyMessage(2);
				return;
			}
			// A stored k_flag other than true restores the time-line tab. Message 1 then rebuilds
			// the fragment for klineMode, which is now false.
			if(!larger){
				klineMode = false;
				onTabClicked(tabButtonIds[0]);
				handler.sendEmptyMessage(1);
				return;
			}
			klineMode = true;
			indexValue = prefs.getInt("indexValue", 0);
			String timeflag = prefs.getString("timeflag", period);
			// restoringSelection makes showIndexPopup check the saved indicator radio instead of
			// showing the popup. The check fires the indicator listener, which updates the button
			// text and broadcasts indexValue because klineMode is now true.
			restoringSelection = true;
			showIndexPopup();
			// This block is entered when the saved period differs from the current one, or when
			// both are min5. In the min5 case the fragment is rebuilt only if the saved minute
			// choice differs from timeValue; otherwise message 1 rebuilds the chart as it is.
			if(!timeflag.equals(period)||timeflag.equals("min5")){
				if(timeflag.equals(period)&&timeflag.equals("min5")){
					int newTimeValue = prefs.getInt("timeValue", 1);
					if(newTimeValue!=timeValue){
						timeValue = newTimeValue;
						restoringSelection = true;
						showMinPopup();
					}else{
						handler.sendEmptyMessage(1);
					}
				}else{
					// A different saved period is applied by simulating the matching tab click.
					// For min5, restoringSelection is set again so showMinPopup checks the saved
					// minute radio without showing the popup.
					period = timeflag;
					if(period.equals("day")){
						onTabClicked(tabButtonIds[1]);
					}else if(period.equals("week")){
						onTabClicked(tabButtonIds[2]);
					}else if(period.equals("min5")){
						int newTimeValue = prefs.getInt("timeValue", 1);
						MyApplication.tracker.log("timeValue_temp->"+newTimeValue+",timeValue->"+timeValue);
						if(newTimeValue!=timeValue){
							timeValue = newTimeValue;
							restoringSelection = true;
							onTabClicked(tabButtonIds[3]);
						}else{
							handler.sendEmptyMessage(1);
						}
					}
				}
			}else{
				handler.sendEmptyMessage(1);
			}
		}catch(Exception e){
			// 清理由 finally 完成
		}finally{
			prefs.edit().clear().commit();
			handler.sendEmptyMessage(2);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initTitle() {
		TextView titleView = (TextView) findViewById(R.id.title);
        // Names longer than 10 characters get a smaller 18sp title.
        if(stockName.length()> 10){
        	titleView.setTextSize(18f);
		}
		titleView.setText(stockName);
	}

	private void initPriceViews() {
		priceBanner = (ViewGroup) findViewById(R.id.price_banner);
		nowPriceView = (TextView) findViewById(R.id.nowvalue);
		arrowView = (ImageView) findViewById(R.id.iv_price_up);
		changePercentView = (TextView) findViewById(R.id.updownpercent);
		changeView = (TextView) findViewById(R.id.updownvalue);
		openValueView = (TextView) findViewById(R.id.openvalue);
		highValueView = (TextView) findViewById(R.id.highvalue);
		lowValueView = (TextView) findViewById(R.id.lowvalue);
		closeValueView = (TextView) findViewById(R.id.closevalue);
		timeNowView = (TextView) findViewById(R.id.timenow);
		// Posts message 912, which draws the banner from the priceData that onCreate built from
		// the extras. So priceData must exist before initViews runs.
		postMessage(912);
	}
	
	private String cacheKey;
	
	public void onClick(View view) {
		Intent intent;

		switch (view.getId()) {
		case R.id.btn_to_news:
			// An exchange listed in newsExchanges opens its own news column. Any other exchange
			// opens the RSS news feed, with type N for news and A for notices.
			if(getNewsColumnId().equals("") == false){
				NavHelper.openNewsColumn(getContext2(),"1",getNewsColumnId(),"新闻");
			}else{
				NavHelper.openRssNews(getContext2(), getExchange(), stockCode, "N","新闻");
			}
			break;
		case R.id.btn_to_notice:
			if(getNewsColumnId().equals("") == false){
				NavHelper.openNewsColumn(getContext2(),"1",getNewsColumnId(),"公告");
			}else{
				NavHelper.openRssNews(getContext2(), getExchange(), stockCode, "A","公告");
			}
			break;
		case R.id.alert_btn: // 提醒
			// Passes the banner's currently displayed price, change and percent texts to the alert
			// screen, together with the instrument identity.
			intent = new Intent(this, AlertPriceA.class);
			intent.putExtra("code", stockCode);
			intent.putExtra("ex", exchange);
			intent.putExtra("name", stockName);
			intent.putExtra("ex_name", exchangeName);
			intent.putExtra("df", decimalDigits);
			intent.putExtra("price",
					nowPriceView.getText().toString().trim());
			intent.putExtra("change",
					changeView.getText().toString().trim());
			intent.putExtra("change100",
					changePercentView.getText().toString().trim());
			startActivity(intent);

			break;
		case R.id.addbtn:
			// inWatchlist decides whether this button adds or removes the entry. Both paths toast
			// and redraw the button through setInWatchlist.
			if (inWatchlist) {
				removeFromWatchlist(stockCode);
			} else {
				addToWatchlist(stockName, stockCode, selected);
			}
			break;
		default:
			break;
		}
	}

	private void addToWatchlist(String name, String code, String selected) {
		CustomPriceDao dao = new CustomPriceDao(this, flag);
		// The current count becomes the new row's position, so the item is placed at the end.
		int position = dao.count();
		CustomPrice customPrice = new CustomPrice();
		// If the name, code or selected exchange is null, nothing is saved and no toast or button
		// change happens.
		if ((name != null) && (code != null) && selected != null) {
			// The limit is 20 entries: once 20 are stored, a new add is refused with a toast and
			// nothing is saved.
			if (dao.count() > 19) {
				Toast.makeText(this, "最多20条自选",
						Toast.LENGTH_SHORT).show();
				dao.close();
			} else {
				customPrice.setCodeName(name);
				customPrice.setCode(code);
				customPrice.setEx(selected);
				customPrice.setPosition(position);
				dao.save(customPrice);
				dao.close();
				setInWatchlist(true);
			}
		}
	}

	private void removeFromWatchlist(String code) {
		CustomPriceDao dao = new CustomPriceDao(this, flag);

		if (code != null) {
			// After the row is deleted, rewriteWatchlist reloads every remaining row and passes
			// them all to updateAll.
			dao.deleteByCode(code);
			dao.close();
			setInWatchlist(false);
			rewriteWatchlist();
		}
	}

	private void rewriteWatchlist() {
		CustomPriceDao dao = new CustomPriceDao(this, flag);
		dao.updateAll(dao.getAll());
		dao.close();
	}

	private boolean isInWatchlist(String code) {
		CustomPriceDao dao = new CustomPriceDao(this, flag);
		boolean found = false;
		// A null code returns false without querying the store.
		if (code != null) {
			found = dao.exists(code);
			dao.close();
		}
		return found;
	}

	/**
	 * listed true means the item is already in the watchlist, so the button is drawn in its
	 * "delete" style; false draws the "add" style. Each style has day and night colours.
	 */
	private void updateAddButton(boolean listed) {
		if (listed) {
			if (ThemeUtil.isNightMode(this)) {
				((LinearLayout) findViewById(R.id.addbtn))
						.setBackgroundColor(getResources().getColor(
								R.color.hq_zixuan_delete_bg_night));
				((TextView) findViewById(R.id.tv_add))
						.setTextColor(getResources().getColor(
								R.color.hq_zixuan_delete_bg));
				((ImageView) findViewById(R.id.iv_add))
						.setImageResource(R.drawable.img_delete_zixuan_night);
			} else {
				((LinearLayout) findViewById(R.id.addbtn))
						.setBackgroundColor(getResources().getColor(
								R.color.hq_zixuan_delete_bg));
				((TextView) findViewById(R.id.tv_add))
						.setTextColor(getResources().getColor(
								R.color.text_color_dark));
				((ImageView) findViewById(R.id.iv_add))
						.setImageResource(R.drawable.img_delete_zixuan);
			}
		} else {
			((TextView) findViewById(R.id.tv_add)).setTextColor(getResources()
					.getColor(R.color.hq_zixuan_delete_bg));
			((ImageView) findViewById(R.id.iv_add))
					.setImageResource(R.drawable.img_add_zixuan);
			if (ThemeUtil.isNightMode(this)) {
				((LinearLayout) findViewById(R.id.addbtn))
						.setBackgroundColor(getResources().getColor(
								R.color.hq_zixuan_add_bg_night));
			} else {
				((LinearLayout) findViewById(R.id.addbtn))
						.setBackgroundColor(getResources().getColor(
								R.color.hq_zixuan_add_bg));
			}
		}
	}

	private void refreshWatchlistState() {
		// Reads membership from the watchlist store, then draws the add or delete style to match.
		inWatchlist = isInWatchlist(stockCode);
		updateAddButton(inWatchlist);
	}

	private void setInWatchlist(boolean watchlist) {
		inWatchlist = watchlist;
		if (inWatchlist) {
			Toast.makeText(PriceFA.this, "添加自选成功",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(PriceFA.this, "删除自选成功",
					Toast.LENGTH_SHORT).show();
		}
		updateAddButton(inWatchlist);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// When launched from a notification, the main screen is brought to the front with
			// come4 set to alert_notify. Message 111 then finishes this screen.
			if ((launchSource != null) && "notification".equals(launchSource)) {
				Intent intent = new Intent(getContext2(), MainA.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("come4", "alert_notify");
				startActivity(intent);
			}
			handler.sendEmptyMessage(111);
			return true;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The no-title feature must be requested before the content view is set, or Android
		// throws.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		flag = extras.getString("flag");
		// Without a flag extra, the screen behaves as the default hq category.
		if (flag == null) {
			flag = "hq";
		}
		
		// The night and day branches pick matching layouts and keep the text colours and tab
		// backgrounds that onTabClicked and the minute popup apply later.
		if(ThemeUtil.isNightMode(this)){
			setContentView(R.layout.a1006_price_fa_night);
			setStatusBarColor(R.color.top_notify_night);
			normalTextColor = R.color.normal_text_color_in_module;
			pressedTextColor = R.color.press_text_color_in_module_night;
			normalBackground = R.drawable.a1006_kline_btn_bg_normal_night;
			selectedBackground = R.drawable.a1006_kline_btn_bg_select_night;
		}else{
			setContentView(R.layout.a1006_price_fa);
			setStatusBarColor(R.color.top_notify);
			normalTextColor = R.color.normal_text_color_in_module;
			pressedTextColor = R.color.press_text_color_in_module;
			normalBackground = R.drawable.a1006_kline_btn_bg_normal;
			selectedBackground = R.drawable.a1006_kline_btn_bg_select;
		}
		
		// Injection must follow setContentView so the ViewInject fields find their views in the
		// inflated layout.
		ViewUtils.inject(this);
		
		if(flag.equals("flag_yb")) {
			findViewById(R.id.alert_btn).setVisibility(View.GONE);
		}
		
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ActivityHelper.initActivity(this);
		inflater = LayoutInflater.from(this);
		stockCode = extras.getString("code");
		exchange = extras.getString("ex");
		// indexOf searches the comma-joined list, so any exchange code found in that string hides
		// the notice button.
		if(noticeHiddenExchanges.indexOf(exchange) >= 0) {
			findViewById(R.id.btn_to_notice).setVisibility(View.GONE);
		}
		stockName = extras.getString("name");
		exchangeName = extras.getString("ex_name");
		selected = extras.getString("selected");
		decimalDigits = extras.getString("decimal");
		launchSource = extras.getString("come4");
		lastClose = extras.getString("lastclose");
		lastPrice = extras.getString("last");
		// priceData starts from the quote values passed in the extras. The banner shows these
		// until a fresh quote arrives through onResult.
		priceData = new PriceData();

		priceData.setCode(stockCode);
		priceData.setPriceExcode(exchange);
		priceData.setLast(extras.getString("last"));
		priceData.setOpen(extras.getString("open"));
		priceData.setHigh(extras.getString("high"));
		priceData.setLow(extras.getString("low"));
		priceData.setLastClose(lastClose);
		priceData.setUpdown(extras.getString("updown"));
		priceData.setUpdownRate(extras.getString("updownrate"));
		priceData.setQuoteTime(extras.getString("time"));

		progressBar = (ProgressBar) findViewById(R.id.pb);
		cacheKey = "";
		String adKey = flag.equals("flag_yb") ? "WEN_" + selected : "MARKET_" + selected;
		NavHelper.bindAdButtonFromActivity(getContext2(), adKey);
		// The decimal extra indexes decimalFormats, so it must parse to a value from 0 to 4. For
		// example, "2" selects the two-decimal format, and a missing or larger value throws.
		decimalFormat = decimalFormats[Integer.parseInt(decimalDigits)];
		
		tickNotShown = true;
		
		indexFilter = new IntentFilter();
		indexFilter.addAction("com.melberex.finance.a1006.receiver.index");
		
		tickFilter = new IntentFilter();
		tickFilter.addAction("com.melberex.finance.a1006.receiver.tick");
		
		initViews();
		refreshWatchlistState(); 
		// Both delayed messages run one second after creation: 273 loads the alert prices and 913
		// carries the initial quote.
		handler.sendEmptyMessageDelayed(273, 1000);
		// Message 913 draws this quote again and also broadcasts it on the tick action, so a tick
		// fragment can receive the initial quote.
		Message msg = handler.obtainMessage();
		msg.what = 913;
		msg.obj = priceData;
		handler.sendMessageDelayed(msg, 1000);
	}
	
	/**
	 * 获取交易所
	 */
	public String getExchange(){
		return exchange;
	}
	
	/**
	 * 获取当前交易所对应的新闻栏目ID，没有则返回空串
	 */
	public String getNewsColumnId(){
		// Linear search over the parallel arrays. It returns an empty string when the exchange is
		// not listed, and callers test for that value.
		for(int i=0; i<newsExchanges.length; i++){
			if(newsExchanges[i].equals(getExchange())){
				return newsColumnIds[i];
			}
		}
		return "";
	}

    /**
     * Posts an empty message of the given number to the handler.
     */
    private void postMessage(int type){
    	handler.sendEmptyMessage(type);
    }
	
	/**
	 * Redraws the banner from a quote. updown holds the absolute change and rate the percent.
	 * For example, last 10.5 and last close 10 give a change of 0.5 and 5.00%. A last close of 0
	 * or less leaves the percent at 0.
	 */
	public void updatePrice(PriceData pr) {
		priceData = pr;
		mLastclose = quoteUtils.parseFloat(priceData.getLastClose());
		float updown = quoteUtils.parseFloat(priceData.getLast()) - mLastclose;
		float rate;
		if (mLastclose > 0)
			 rate = updown / mLastclose * 100;
		else
			rate = 0;

		float nowValue = quoteUtils.parseFloat(priceData.getLast());
		// Price and arrow are dimmed here, and message 914 restores full opacity 100 ms later, so
		// each update shows a short flash.
		arrowView.setAlpha(0.5f);
		nowPriceView.setAlpha(0.5f);
		// 红涨绿跌
		if (nowValue - mLastclose > 0) {
			arrowView.setVisibility(View.VISIBLE);
			arrowView.setImageResource(R.drawable.arraw_red);
			nowPriceView.setTextColor(getResources().getColor(
					R.color.red_graph));
			changePercentView.setTextColor(getResources().getColor(
					R.color.red_graph));
			changeView.setTextColor(getResources().getColor(
					R.color.red_graph));
		} else {
			if (nowValue - mLastclose < 0) {
				arrowView.setVisibility(View.VISIBLE);
				arrowView.setImageResource(R.drawable.arraw_green);
				nowPriceView.setTextColor(getResources().getColor(
						R.color.green_graph));
				changePercentView.setTextColor(getResources().getColor(
						R.color.green_graph));
				changeView.setTextColor(getResources().getColor(
						R.color.green_graph));
			} else {
				arrowView.setVisibility(View.GONE);
				if (ThemeUtil.isNightMode(this)) {
					nowPriceView.setTextColor(getResources().getColor(R.color.title_color_night));
					changePercentView.setTextColor(getResources().getColor(
							R.color.title_color_night));
					changeView.setTextColor(getResources().getColor(
							R.color.title_color_night));
				} else {
					nowPriceView.setTextColor(getResources().getColor(R.color.text_color_dark));
					changePercentView.setTextColor(getResources().getColor(
							R.color.text_color_dark));
					changeView.setTextColor(getResources().getColor(
							R.color.text_color_dark)); 
				}
			}
		}

		String nowStr = String.valueOf(decimalFormat.format(nowValue));
		// Long values shrink the text. For example, 12345.678 with three decimals is 9 characters,
		// so it is drawn at size 30.
		if(nowStr.length()>7){
			nowPriceView.setTextSize(30);
		}
		nowPriceView.setText(nowStr);

		// Only a positive rate gets an explicit plus. A negative value already carries its minus
		// from the formatter.
		if (rate > 0) {
			changePercentView.setText("+" + Formats.twoDecimals.format(rate) + "%");
			changeView.setText("+" + decimalFormat.format(updown));
		} else {
			changePercentView.setText(Formats.twoDecimals.format(rate) + "%");
			changeView.setText(decimalFormat.format(updown));
		}
		// A last price of 0 overwrites the change fields with zero values, so a missing quote does
		// not show a change against last close.
		if (nowValue == 0) {
			nowPriceView.setText(String.valueOf(decimalFormat
					.format(nowValue)));
			changePercentView.setText(Formats.twoDecimals.format(nowValue) + "%");
			changeView.setText(decimalFormat.format(nowValue));
		}
		
		float openValue = quoteUtils.parseFloat(priceData.getOpen());
		openValueView.setText(String.valueOf(decimalFormat.format(openValue)));
		closeValueView.setText(String.valueOf(decimalFormat.format(mLastclose)));
		float highValue = quoteUtils.parseFloat(priceData.getHigh());
		highValueView.setText(decimalFormat.format(highValue));
		float lowValue = quoteUtils.parseFloat(priceData.getLow());
		lowValueView.setText(decimalFormat.format(lowValue));

		timeNowView.setText(quoteUtils.formatTime(priceData.getQuoteTime()));
		
		handler.sendEmptyMessageDelayed(914, 100);
	}
	
	// 价格刷新后恢复不透明
	private void restorePriceAlpha(){
		try{
			nowPriceView.setAlpha(1f);
			arrowView.setAlpha(1f);
		}catch(Exception e){}
	}
	
	/**
	 * The value must parse as a double. Positive is red, negative is green, and zero is white at
	 * night or black by day.
	 */
	private int rateColor(String rate){
		if(Double.parseDouble(rate) > 0){
			return getResources().getColor(R.color.red_graph);
		}else if(Double.parseDouble(rate) < 0){
			return getResources().getColor(R.color.green_graph);
		}else{
			return ThemeUtil.isNightMode(this) ? Color.WHITE : Color.BLACK;
		}
	}
	private LayoutInflater inflater;
	private boolean klineMode;
	/**
	 * Checked by the minute popup listener. onTabClicked turns it off before clearing the popup,
	 * so the clear does not switch fragments.
	 */
	private boolean minPopupActive;
	/**
	 * Tracks whether the tick panel is open. It is flipped at the end of each tick button press.
	 */
	private boolean fenbiOpen;
	
	private void initViews() {

		initTitle();
		initPriceViews();
		setupListeners();
		updateNewsVisibility();
	}
	
	private void registerSetTypeReceiver(){
		// The receiver is created once and then reused. An existing registration is removed first,
		// so the receiver is never registered twice.
		if(setTypeReceiver == null){
			setTypeReceiver = new Line_k_Fragment.SetTypeReceiver();
		}
		if(setTypeReceiverRegistered){
			try{
				unregisterReceiver(setTypeReceiver);
				setTypeReceiverRegistered = false;
			}catch(Exception e){}
		}
		if(!setTypeReceiverRegistered){
			try{
				registerReceiver(setTypeReceiver,indexFilter);
				setTypeReceiverRegistered = true;
			}catch(Exception e){}
		}
	}
	
	/**
	 * The K-line period (day, week or min5) passed to Line_k_Fragment as timeflag. timeValue
	 * refines min5.
	 */
	String period;
	
	/**
	 * When set, the next showMinPopup or showIndexPopup checks the saved radio button instead of
	 * showing the popup, then resets the flag. onResume uses this to restore state without opening
	 * popups.
	 */
	boolean restoringSelection;
	
	public void setupListeners() {

		klineMinButton = (RadioButton) findViewById(R.id.btn_kline_min);
		klineIndexButton = (RadioButton) findViewById(R.id.btn_kline_index);
		if(flag.equals("flag_yb")){
			minPeriodNames = getResources().getStringArray(R.array.chosetime2_yb);
		} else {
			minPeriodNames = getResources().getStringArray(R.array.chosetime2);
		}
		indexNames = getResources().getStringArray(R.array.typeitem2_yb);
		
		findViewById(R.id.btn_tline).setOnClickListener(tabClickListener);
		findViewById(R.id.btn_kline_day).setOnClickListener(tabClickListener);
		findViewById(R.id.btn_kline_week).setOnClickListener(tabClickListener);
		findViewById(R.id.btn_kline_min).setOnClickListener(tabClickListener);
		
		initMinPopup();
		initMacdPopup();
		
		// The screen starts on the time-line tab. onResume may then replace this with restored
		// state.
		onTabClicked(tabButtonIds[0]);
		
		klineIndexButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				showIndexPopup();
			}
		});
		
		findViewById(R.id.btn_fenbi).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// The tick fragment is created on the first press only. Later presses only show or
				// hide its container and register or unregister the tick receiver.
				if(tickNotShown){
					switchFragment(FRAGMENT_INDEX_TICK);	
				}
				if(fenbiOpen){
					((RadioButton)view).setTextColor(getResources().getColor(normalTextColor));
					((RadioButton)view).setChecked(false);
					if(tickReceiverRegistered){
						try{
							unregisterReceiver(tickReceiver);
							tickReceiverRegistered = false;
						}catch(Exception e){}
					}
					findViewById(R.id.fragment_fenbi).setVisibility(View.GONE);
				}else{
					if(ThemeUtil.isNightMode(getContext2())){
						((RadioButton)view).setTextColor(getResources().getColor(normalTextColor));
					}else{
						((RadioButton)view).setTextColor(getResources().getColor(R.color.text_color_dark_black));
					}
					((RadioButton)view).setChecked(true);
					findViewById(R.id.fragment_fenbi).setVisibility(View.VISIBLE);
					registerTickReceiver();
				}
				fenbiOpen = !fenbiOpen;
			}
		});
	}
	
	public void onTabClicked(int btn_id){
		if(btn_id==R.id.btn_tline){
			// Clearing the indicator group fires its listener with no id. If klineMode is still
			// true, this resets indexValue to 0 and broadcasts it before the button text is forced
			// back to MACD.
			if(macdPopupView != null){
				RadioGroup group = (RadioGroup) macdPopupView.findViewById(R.id.popup_rg);
				group.clearCheck();
			}
			klineIndexButton.setText("MACD");
			klineIndexButton.setTextColor(getResources().getColor(normalTextColor));
			klineIndexButton.setEnabled(false);
			
			klineMode = false;
			minPopupActive = false;					
			timeValue = -1;
			switchFragment(FRAGMENT_TIME);
		}else if(btn_id==R.id.btn_kline_day){
			klineIndexButton.setEnabled(true);
			klineIndexButton.setTextColor(getResources().getColor(pressedTextColor));
			klineMode = true;
			minPopupActive = false;
			timeValue = -1;
			period = "day";
			switchFragment(FRAGMENT_INDEX);
		}else if(btn_id==R.id.btn_kline_week){
			period = "week";
			klineIndexButton.setEnabled(true);
			klineIndexButton.setTextColor(getResources().getColor(pressedTextColor));
			klineMode = true;
			minPopupActive = false;
			timeValue = -1;
			switchFragment(FRAGMENT_INDEX);
		}else{ if(btn_id==R.id.btn_kline_min){
			showMinPopup();
			return;
		}
		}
		// The tabs act as one group: every tab is reset to normal, then the clicked one is
		// highlighted. The minute popup is cleared and its button label goes back to the default.
		for (int i = 0; i < tabButtonIds.length; i++) {
			findViewById(tabButtonIds[i]).setBackgroundResource(normalBackground);
			((RadioButton)findViewById(tabButtonIds[i])).setTextColor(getResources().getColor(normalTextColor));
		}
		findViewById(btn_id).setBackgroundResource(selectedBackground);
		((RadioButton)findViewById(btn_id)).setTextColor(getResources().getColor(pressedTextColor));
		if(minPopupView != null){
			RadioGroup group = (RadioGroup) minPopupView.findViewById(R.id.popup_rg);
			group.clearCheck();
		}
		klineMinButton.setText("分钟");
	}
	
	private void showMinPopup(){
		minPopupActive = true;
		if(restoringSelection){
			// timeValue indexes minPeriodIds, so a restored value must be 1 to 6. Checking the
			// radio fires the minute listener, which rebuilds the K-line fragment.
			if(timeValue>0){
				((RadioButton)minPopupView.findViewById(minPeriodIds[timeValue])).setChecked(true);
			}
			restoringSelection = false;
		}else{
			// The popup is shifted left by one twelfth of the screen width. For example, at a
			// width of 1080, x is 180 - 270 = -90 px.
			int x = ScreenUtil.getScreenWidth(getContext2())/6 - ScreenUtil.getScreenWidth(getContext2())/4;
			minPopupWindow.showAsDropDown(klineMinButton,x,-1);
		}
	}
	
	private void showIndexPopup(){
		if(restoringSelection){
			// indexValue must be 0 to 5 here, because it indexes indexIds.
			if(indexValue>=0){
				((RadioButton)macdPopupView.findViewById(indexIds[indexValue])).setChecked(true);
			}
			restoringSelection = false;
		}else{
			int x = ScreenUtil.getScreenWidth(getContext2())/6 - ScreenUtil.getScreenWidth(getContext2())/4;
			macdPopupWindow.showAsDropDown(klineIndexButton, x,-1);
		}
	}
	
	/**
	 * Carries indexValue on the index action, which the registered SetTypeReceiver handles.
	 */
	private void sendIndexBroadcast(){
		Intent intent = new Intent();
		intent.setAction("com.melberex.finance.a1006.receiver.index");
		intent.putExtra("indexValue", indexValue);
		sendBroadcast(intent);
	}
	
	public void updateNewsVisibility() {
		if(flag.equals("flag_yb")) {
			findViewById(R.id.btn_to_news).setVisibility(View.GONE);
		}
	}

	// 切换图表类型界面
	public void switchFragment(int itemIndex){
		FragmentManager fragmentManager =getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
	    transaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
	    Fragment fragment;
		// Each call builds a new fragment with the current state from buildFragmentArgs and
		// replaces the container. Only the K-line branch also posts message 11, which registers
		// the index receiver after 200 ms.
		if(itemIndex == FRAGMENT_TIME){
			fragment = new Line_time_Fragment();
			fragment.setArguments(buildFragmentArgs());
			transaction.replace(R.id.fragment_container, fragment);
			handler.sendEmptyMessageDelayed(22, 200);
			// 双击进入横屏
			findViewById(R.id.fragment_container).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					// Two taps less than 500 ms apart open the landscape screen. A slower tap only
					// restarts the timing.
					if((lastClickTime==0)||(SystemClock.uptimeMillis()-lastClickTime>=500)){
						lastClickTime = SystemClock.uptimeMillis();
					}else{
						openLandscape(0,null);
					}
				}
			});
		}else if(itemIndex == FRAGMENT_INDEX){
			fragment = new Line_k_Fragment();
			Bundle bundle = buildFragmentArgs();
			bundle.putString("timeflag",period);
			fragment.setArguments(bundle);
			transaction.replace(R.id.fragment_container, fragment);
			handler.sendEmptyMessageDelayed(11, 200);	
		}else if(itemIndex == FRAGMENT_INDEX_TICK){
			// The tick fragment goes into its own fenbi container, so it sits alongside the chart
			// instead of replacing it.
			tickNotShown = false;
			registerTickReceiver();
			fragment = new Line_tick_Fragment2();
			fragment.setArguments(buildFragmentArgs());
			transaction.replace(R.id.fragment_fenbi, fragment);
		}else if(itemIndex == -1){
			fragment = new BlankFragment();
			transaction.replace(R.id.fragment_container, fragment);
		}
		transaction.commit();
	}
	
	private static final int FRAGMENT_TIME = 0;
	private static final int FRAGMENT_INDEX = 1;
	private static final int FRAGMENT_INDEX_TICK = 2;
	
	private Bundle buildFragmentArgs(){
		// Intent.getExtras returns a copy, so each call starts from the launch extras and overlays
		// the current fields without changing the intent. priceData must be non-null, because its
		// quote time is read.
		Bundle extras = getIntent().getExtras();
		extras.putString("flag", flag);
		extras.putString("code", stockCode);
        extras.putString("ex", exchange);
		extras.putString("name", stockName);
		extras.putString("decimal", decimalDigits);
		extras.putString("last", lastPrice);
		extras.putString("lastclose", lastClose);
		extras.putString("selected", selected);
		extras.putString("time", this.priceData.getQuoteTime());
		extras.putBoolean("show_flag", true);	
		extras.putString("p_start", getIntent().getExtras().getString("p_start"));
		extras.putString("p_middle", getIntent().getExtras().getString("p_middle"));
		extras.putString("p_end", getIntent().getExtras().getString("p_end"));
		extras.putString("p_draw", getIntent().getExtras().getString("p_draw"));
		extras.putInt("indexValue", indexValue);
		// The receiving fragment gets the live chart state: timeValue, indexValue and klineMode as
		// set by the tabs and popups.
		extras.putInt("timeValue", timeValue);
		extras.putBoolean("k_flag", klineMode);
		return extras;
	}
	
	/**
	 * Uptime of the last single tap on the time-line chart, used for double-tap detection. 0 means
	 * no tap yet.
	 */
	private long lastClickTime;
	
	/**
	 * Opens the landscape screen with the current fragment arguments. checkedIndex is 0 from a
	 * double tap and 1 after a load failure, and timeflag is null or the current period.
	 */
	private void openLandscape(int checkedIndex, String timeflag){
		Intent intent = new Intent(this,PriceFALand.class);
		Bundle bundle = buildFragmentArgs();
		bundle.putInt("checkedIndex", checkedIndex);
		bundle.putString("timeflag", timeflag);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Base for the K-line info panel's change, percent and colours. It is set by onPriceUpdate,
	 * and priceColor treats a null value as neutral.
	 */
	String referenceValue;
	
	public void registerTickReceiver(){
		if(tickReceiver == null){
			tickReceiver = new Line_tick_Fragment2.ShowTickReceiver();
		}
		if(tickReceiverRegistered){
			try{
				unregisterReceiver(tickReceiver);
				tickReceiverRegistered = false;
			}catch(Exception e){}
		}
		if(!tickReceiverRegistered){
			try{
				registerReceiver(tickReceiver,tickFilter);
				tickReceiverRegistered = true;
			}catch(Exception e){}
		}
	}

	@Override
	public void onResult(String result) {
		PriceData priceData = null;
		// Only text containing both braces is parsed. A quote for another code, or one without a
		// code, is dropped, so the banner only shows this instrument.
		if(result.indexOf("{")>=0&&result.indexOf("}")>=0){
			priceData = quoteUtils.parseQuote(result, null);
		}
		if((priceData!=null)&&(priceData.getCode()!=null)&&(stockCode.equals(priceData.getCode()))){
			Message message = handler.obtainMessage();
			message.what = 913;
			message.obj = priceData;
			handler.sendMessage(message);	
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Instead of refreshing in place, the screen restarts itself with the new intent's extras
		// and finishes the current instance, so onCreate rebuilds everything.
		Intent restartIntent = new Intent(this,PriceFA.class);
		Bundle bundle = intent.getExtras();
		stockCode = bundle.getString("code");
		exchange = bundle.getString("ex");
		stockName = bundle.getString("name");
		selected = bundle.getString("selected");
		decimalDigits = bundle.getString("decimal");
		launchSource = bundle.getString("come4");
		restartIntent.putExtras(bundle);
		startActivity(restartIntent);
		finish();
	}

	@Override
	public void onSuccess() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFailure() {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Same routing as the home button: a notification launch brings the main screen to the
		// front before this screen finishes.
		if ((launchSource != null) && "notification".equals(launchSource)) {
			Intent intent = new Intent(this, MainA.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		handler.sendEmptyMessage(111);
		super.onBackPressed();
	}
	
	@Override
	public void onPriceUpdate(KData price,String referenceValue) {
		this.referenceValue = referenceValue;
		Message msg = handler.obtainMessage();
		// Change fields are computed here on the caller's thread. Message 942 then draws the
		// K-line info panel.
		msg.obj = computeChange(price);
		msg.what = 942;
		handler.sendMessage(msg);
	}
	
	private KData computeChange(KData price){
    	// Change is close minus referenceValue, and percent is that change over referenceValue
    	// times 100, or 0 when referenceValue is 0. Both strings must parse back as doubles.
    	String updownvalue = decimalFormat.format(Double.parseDouble(price.getClose())-Double.parseDouble(referenceValue));
    	String updownpercent = Formats.twoDecimals.format(Double.parseDouble(referenceValue)==0 ? 0 : (Double.parseDouble(price.getClose())-Double.parseDouble(referenceValue))/Double.parseDouble(referenceValue)*100);
    	// A positive value gets a plus prefix. For a negative value, a minus is prepended and the
    	// substring from the last minus is kept, so a formatted -0.50 becomes --0.50 and then
    	// -0.50 again.
    	if(Double.parseDouble(updownvalue)>0){
    		String updownvalue2 = "+" + updownvalue;
    		price.setExtra1(updownvalue2.substring(updownvalue2.lastIndexOf("+"),updownvalue2.length()));
		}else{
			String updownvalue2 = "-" + updownvalue;
			price.setExtra1(updownvalue2.substring(updownvalue2.lastIndexOf("-"),updownvalue2.length()));
		}
		if(Double.parseDouble(updownpercent)>0){
			String updownpercent2 = "+" + updownpercent;
			price.setExtra2(updownpercent2.substring(updownpercent2.lastIndexOf("+"),updownpercent2.length()));
		}else{
			String updownpercent2 = "-" + updownpercent;
			price.setExtra2(updownpercent2.substring(updownpercent2.lastIndexOf("-"),updownpercent2.length()));
		}
    	return price;
    }
	
	@Override
	public void onLoadStart() {
		handler.sendEmptyMessage(944);
	}

	@Override
	public void onLoadEnd() {
		handler.sendEmptyMessage(943);
	}

	@Override
	public boolean isLoading() {
		// The info panel is hidden by onLoadStart (message 944) and shown by onLoadEnd (message
		// 943), so visibility doubles as the loaded state.
		return priceValuePanel.getVisibility()==View.VISIBLE;
	}
	
	@Override
	public void onLoadFail() {
		// A failed load opens the landscape screen with checkedIndex 1 and the current period.
		openLandscape(1,period);
	}
	
	/**
	 * 延迟重新发送当前指标广播
	 */
	@Override
	public void reload() {
		// Message 222 calls sendIndexBroadcast after 500 ms.
		handler.sendEmptyMessageDelayed(222, 500);
	}
	
	private int priceColor(String curValue){
    	if(referenceValue==null){
    		return ThemeUtil.isNightMode(this) ? Color.WHITE : Color.BLACK;
    	}else if(Double.parseDouble(curValue)>Double.parseDouble(referenceValue)){
    		return getResources().getColor(R.color.red_graph);
		}else if(Double.parseDouble(curValue)<Double.parseDouble(referenceValue)){
			return getResources().getColor(R.color.green_graph);
		}else{
			return ThemeUtil.isNightMode(this) ? Color.WHITE : Color.BLACK;
		}
    }
	private PopupWindow minPopupWindow;
	private View minPopupView;
	/**
	 * Slot 0 repeats min5 so that listener positions 1 to 6 index this array directly, the same
	 * way they index minPeriodNames.
	 */
	int[] minPeriodIds = {R.id.kline_min5,R.id.kline_min5,R.id.kline_min15,R.id.kline_min30,R.id.kline_min60,R.id.kline_min2h, R.id.kline_min4h};
	
    private void initMinPopup(){
    	if(minPopupWindow == null){
    		LayoutInflater minInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		if (ThemeUtil.isNightMode(getContext2())) {
    			minPopupView = minInflater.inflate(R.layout.a1006_popwindow_kline_min_night, null);
    		} else {
    			minPopupView = minInflater.inflate(R.layout.a1006_popwindow_kline_min, null);			
    		}

    		// The flag_yb category offers no 2h or 4h periods.
    		if(flag.equals("flag_yb")){
    			minPopupView.findViewById(R.id.kline_min2h).setVisibility(View.GONE);
    			minPopupView.findViewById(R.id.kline_min4h).setVisibility(View.GONE);
    		}
    		
    		RadioGroup group = (RadioGroup) minPopupView.findViewById(R.id.popup_rg);
    		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkId) {
					if(minPopupActive){
						int pos;
						switch(checkId){
						// Radio ids map to positions 1 to 6. A cleared group reports no id and
						// falls to 0, which changes nothing.
						case R.id.kline_min5:pos = 1;break;
						case R.id.kline_min15:pos = 2;break;
						case R.id.kline_min30:pos = 3;break;
						case R.id.kline_min60:pos = 4;break;
						case R.id.kline_min2h:pos = 5;break;
						case R.id.kline_min4h:pos = 6;break;
						default:pos = 0;break;
						}
						if(pos==0){
							if(timeValue > 0 && timeValue == pos){
								//不做任何操作
							}
						}else{
							
							// A picked period switches to the K-line fragment with period min5 and
							// this timeValue. The minute tab is highlighted with the period's
							// name, and the popup closes.
							klineIndexButton.setEnabled(true);
							klineMode = true;
							timeValue = pos;
							period = "min5";
							switchFragment(FRAGMENT_INDEX);
							klineIndexButton.setTextColor(getResources().getColor(pressedTextColor));
							for (int i = 0; i < tabButtonIds.length; i++) {
								findViewById(tabButtonIds[i]).setBackgroundResource(normalBackground);
								((RadioButton)findViewById(tabButtonIds[i])).setTextColor(getResources().getColor(normalTextColor));
							}
							klineMinButton.setBackgroundResource(selectedBackground);
							klineMinButton.setTextColor(getResources().getColor(pressedTextColor));
							klineMinButton.setText(minPeriodNames[pos]);
							minPopupWindow.dismiss();
						}
					}
				}
			});
    		// The radio group is sized to a quarter of the screen width, and the popup is built
    		// with that width and the group's height.
    		int w = ScreenUtil.getScreenWidth(getContext2())/4;
    		ViewGroup.LayoutParams lp = group.getLayoutParams();
    		lp.width = w;
    		group.setLayoutParams(lp);
    		minPopupWindow = new PopupWindow(minPopupView,w,lp.height);
    	}

    	// Focusable and outside-touchable with a background drawable, so a touch outside the popup
    	// dismisses it.
    	minPopupWindow.setFocusable(true);
    	minPopupWindow.setOutsideTouchable(true);
    	minPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }
    
    private PopupWindow macdPopupWindow;
	private View macdPopupView;
	/**
	 * Order matches the listener positions 0 to 5 and indexNames, so indexValue indexes all three.
	 */
	int[] indexIds = {R.id.kline_index_macd,R.id.kline_index_rsi,R.id.kline_index_boll,
			R.id.kline_index_kdj,R.id.kline_index_cci,R.id.kline_index_psy};
	
    private void initMacdPopup(){
    	if(macdPopupWindow == null){
    		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		if (ThemeUtil.isNightMode(getContext2())) {
	    		macdPopupView = inflater.inflate(R.layout.a1006_popwindow_kline_macd_night, null);
    		} else {
    			macdPopupView = inflater.inflate(R.layout.a1006_popwindow_kline_macd, null);		
    		}
    		
    		RadioGroup group = (RadioGroup) macdPopupView.findViewById(R.id.popup_rg);
    		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkId) {
					// Any id not listed, including MACD and a cleared group, gives position 0. The
					// listener does nothing unless klineMode is true.
					int pos = 0;
					if(klineMode){
						switch(checkId){
						case R.id.kline_index_rsi:pos = 1;break;
						case R.id.kline_index_boll:pos = 2;break;
						case R.id.kline_index_kdj:pos = 3;break;
						case R.id.kline_index_cci:pos = 4;break;
						case R.id.kline_index_psy:pos = 5;break;
						default:break;
						}
						klineIndexButton.setTextColor(getResources().getColor(pressedTextColor));
						klineIndexButton.setText(indexNames[pos]);
						indexValue = pos;
						sendIndexBroadcast();
						macdPopupWindow.dismiss();
					}
				}
			});
    		int w = ScreenUtil.getScreenWidth(getContext2())/4;
    		ViewGroup.LayoutParams lp = group.getLayoutParams();
    		lp.width = w;
			group.setLayoutParams(lp);
			macdPopupWindow = new PopupWindow(macdPopupView,w,lp.height);
    	}

    	macdPopupWindow.setFocusable(true);
    	macdPopupWindow.setOutsideTouchable(true);
    	macdPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    } 
	
	String[] minPeriodNames;
	String[] indexNames;
	
    /**
     * Tab order matters: onResume and onTabClicked refer to the time-line, day, week and minute
     * tabs by index 0 to 3.
     */
    int[] tabButtonIds = {R.id.btn_tline,R.id.btn_kline_day,R.id.btn_kline_week,R.id.btn_kline_min};
    
    View.OnClickListener tabClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
        	onTabClicked(view.getId());
        }	       
    };
    
    /**
     * True until the tick fragment is first created, so the tick button builds it only once.
     */
    private boolean tickNotShown = true;

	/**
	 * Runs on the main thread. It is the single place where quotes, K-line details, fragment
	 * switches and receiver registration are applied.
	 */
	final Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 rebuilds the chart for the current mode, then message 2 restores receivers
			// and the tick panel.
			case 1:
				if (klineMode) {
					switchFragment(FRAGMENT_INDEX);

				} else {
					switchFragment(FRAGMENT_TIME);
				}
				handler.sendEmptyMessage(2);
				break;
			case 2:
				if(klineMode){
					handler.sendEmptyMessage(11);
				}
				// Reopens the tick fragment once after a resume that carried the tick marker. The
				// receiver is registered whenever the panel is open.
				if(fenbiOpen && openTickOnStart) {
					openTickOnStart = false;
					switchFragment(FRAGMENT_INDEX_TICK);
				}
				if(fenbiOpen){
					registerTickReceiver();
				}
				break;
			case 11:
				registerSetTypeReceiver();
				break;
			case 111:
				finish();
				break;
			case 222:
				sendIndexBroadcast();
				break;
			case 273:
				(new AlertPriceLoader()).load(getContext2());
				break;
			case 887:
				Toast.makeText(PriceFA.this, "最多20条自选", Toast.LENGTH_SHORT).show();
				break;
			case 912:
				updatePrice(priceData);
				break;
			case 913:
				// Redraws the banner, then broadcasts the same quote on the tick action.
				updatePrice((PriceData) msg.obj);
				Intent intent = new Intent();
				intent.setAction("com.melberex.finance.a1006.receiver.tick");
				intent.putExtra("PriceData",(PriceData)msg.obj);
				sendBroadcast(intent);
				break;
			case 914:
				restorePriceAlpha();
				break;
			case 915:
				Toast.makeText(getApplicationContext(), "已添加到我的自选中。", Toast.LENGTH_SHORT).show();
				break;
			case 916:
				Toast.makeText(getApplicationContext(), "我的自选中已有此项。", Toast.LENGTH_SHORT).show();
				break;
			case 941:
				switchFragment(-1);//显示空白页
				break;
			case 942:
				KData price = (KData)msg.obj;
				// The date is split at its spaces. When timeValue is -1 (time-line, day or week)
				// only the part before the first space is shown; minute periods show the full
				// text.
				String time[] = price.getDate().split(" ");
				if (timeValue == -1) {
					timeView.setText(time[0]);
				}else{
					timeView.setText(price.getDate());
				}
				amountView.setText(price.getExtra1());
				// The change and percent colours come from their signs. The open, high, low and
				// close colours come from comparing each value with referenceValue.
				amountView.setTextColor(rateColor(price.getExtra1()));
				quoteView.setText(price.getExtra2()+"%");
				quoteView.setTextColor(rateColor(price.getExtra2()));
				openView.setText(decimalFormat.format(Double.parseDouble(price.getOpen())));
				openView.setTextColor(priceColor(price.getOpen()));
				highView.setText(decimalFormat.format(Double.parseDouble(price.getHigh())));
				highView.setTextColor(priceColor(price.getHigh()));
				lowView.setText(decimalFormat.format(Double.parseDouble(price.getLow())));
				lowView.setTextColor(priceColor(price.getLow()));
				closeView.setText(decimalFormat.format(Double.parseDouble(price.getClose())));
				closeView.setTextColor(priceColor(price.getClose()));
				break;
			case 943:
				priceValuePanel.setVisibility(View.VISIBLE);
				break;
			case 944:
				priceValuePanel.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	private TextView changeView;

	private ImageView arrowView;

	private ViewGroup priceBanner;
	/** 这些交易所隐藏公告按钮 */
	private String noticeHiddenExchanges = "WGJS,LME,GJZS,WH,NYMEX,COMEX,IPE,NYBOT";
}
