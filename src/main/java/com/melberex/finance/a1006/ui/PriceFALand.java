/*
 * Shows a landscape quote screen for one instrument: a header with the last price, change and
 * rate, and a chart area that swaps between a time-share fragment and a K-line fragment (day, week
 * or a minute period), with an optional tick panel. Launch extras seed the header and every
 * fragment's arguments. Live quotes arrive through onResult and bar data through onPriceUpdate,
 * and both go through the handler so views change on the main thread. Chart choices reach the
 * fragments by broadcasts: the indicator goes out on the index action and each quote on the tick
 * action, heard by receivers registered here. The chosen period and indicator are saved to private
 * preferences on pause and read back from the launch extras on create.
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
import com.melberex.finance.a0000.util.ActivityHelper;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.a0000.util.ScreenUtil;
import com.melberex.finance.a1006.listener.QuoteListener;
import com.melberex.finance.alert.data.KData;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.a1006.fragment.Line_k_Fragment;
import com.melberex.finance.a1006.fragment.Line_tick_Fragment2;
import com.melberex.finance.a1006.fragment.Line_time_Fragment;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

/**
 * 行情页面
 */
public class PriceFALand extends BaseActivity  implements
        ActionListener, StringCallback, QuoteListener {

    /**
     * Quote shown in the header; built from the launch extras in onCreate and replaced by each
     * quote passed to updatePrice.
     */
    private PriceData priceData;
    private int tabClickedIndex = 0;

    private ProgressBar progressBar;

    private LayoutInflater inflater;

    /**
     * Picked in onCreate from decimalFormatOptions by the decimal extra; updatePrice and the 942
     * case use it, so it must be set before they run.
     */
    private DecimalFormat priceFormat;
    /**
     * Last close parsed in updatePrice; the rate is only computed when this is above 0.
     */
    private float previousClose = 0;
    /**
     * Parses quote text into PriceData in onResult, and numbers and times for the header in
     * updatePrice.
     */
    private QuoteUtils priceParser = new QuoteUtils();
    /**
     * Decimal places as text from the decimal extra; parsed to an int that indexes
     * decimalFormatOptions, so it must be 0 to 4 or onCreate throws.
     */
    private String decimalPlaces;
    private String stockCode;// 股票的代码
    private String exchange;// 交易所
    private String stockName;// 股票名称
    private String lastPrice;// 最新价
    private String lastClose;// 收盘价
    private String selectedItem;// 自选？
    private String source;// 来源代码？

    private TextView nowPriceView;
    private TextView changePercentView;
    private TextView changeView;
    private TextView timeNowView;
    private ImageView arrowView;

    /**
     * Reference price from the last onPriceUpdate; while null, priceColor returns the neutral
     * theme color.
     */
    String referenceValue;

    /**
     * Private store named a1006_land. The editor is taken anew in each onResume and committed in
     * onPause.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Created lazily by registerTickReceiver; tickReceiverRegistered records whether it is
     * currently registered.
     */
    private Line_tick_Fragment2.ShowTickReceiver_land tickReceiver;

    /**
     * True while a K-line tab is shown; the index popup listener acts only while it is true, and
     * onPause saves period and indicator only then.
     */
    private boolean isKline;
    /**
     * Period key for the K-line fragment: day, week, or min5 for every minute period, with
     * timeValue telling which minute period.
     */
    private String timeFlag;
    /**
     * Whether the tick panel is open; toggled by the tick button and checked in onResume to
     * register the tick receiver again.
     */
    boolean fenbiOpen;
    /**
     * Gates the minute popup listener: set by showMinPopup and cleared by the other tabs, so
     * clearing the minute group from another tab does not switch charts.
     */
    private boolean minPopupActive;

    /**
     * Resource ids, not color values, chosen per theme in onCreate and resolved through
     * getResources when applied.
     */
    private int normalTextColor;
    private int pressedTextColor;
    private int normalBackground;
    private int selectedBackground;
    /**
     * Passed to every fragment; the value flag_yb selects the other minute label array and hides
     * the 2h and 4h choices.
     */
    public String flag;
    /**
     * Minute popup and its inflated view, built once by initMinPopup; the view's radio group is
     * used again when restoring a saved period.
     */
    private PopupWindow minPopupWindow;
    private View minPopupView;
    /**
     * Indicator popup and its view, built once by initMacdPopup; onTabClicked clears its group
     * when time-share is picked.
     */
    private PopupWindow macdPopupWindow;
    private View macdPopupView;

    /**
     * Receiver for the index action, created lazily by registerIndexReceiver.
     */
    private Line_k_Fragment.SetTypeReceiver_land setTypeReceiver;

    /**
     * Set only after registerReceiver succeeds and cleared only after unregisterReceiver succeeds;
     * onPause and the register methods check them so each receiver is registered at most once.
     */
    boolean indexReceiverRegistered;
    boolean tickReceiverRegistered;

    /**
     * Injected by ViewUtils.inject in onCreate, like the annotated views below, and null before
     * it. The panel is hidden by onLoadStart and shown by onLoadEnd.
     */
    @ViewInject(R.id.ll_price_value)
    LinearLayout priceValuePanel;

    /**
     * Bar values filled by the 942 case; time, high, open, low and close prices are colored
     * against referenceValue.
     */
    @ViewInject(R.id.tv_time)
    TextView timeView;
    @ViewInject(R.id.tv_high)
    TextView highView;
    @ViewInject(R.id.tv_open)
    TextView openView;
    @ViewInject(R.id.tv_low)
    TextView lowView;
    @ViewInject(R.id.tv_close)
    TextView closeView;

    /**
     * Amount and quote show the change and rate that applyChange computes, colored by their sign.
     */
    @ViewInject(R.id.tv_amount)
    TextView amountView;

    @ViewInject(R.id.tv_quote)
    TextView quoteView;

    /**
     * The minute tab, whose text switches between the default label and the chosen period, and the
     * indicator button that opens the index popup.
     */
    RadioButton klineMinButton;
    RadioButton klineIndexButton;
    /**
     * Chosen minute period, 1 to 6 as set by the minute popup listener, or -1 for time-share, day
     * and week. It indexes minPeriodIds and minPeriodNames.
     */
    private int timeValue = 0;
    /**
     * Chosen indicator, 0 to 5 in the order of indexIds and indexNames; 0 is MACD.
     */
    private int indexValue = 0;

    /**
     * Made on the main thread, so its messages run there; the callbacks below post here rather
     * than touch views. Codes: 912 shows the stored quote, 913 shows a new quote and rebroadcasts
     * it, 914 ends the half-alpha flash, 942 fills the bar panel, 943 and 944 show and hide it, 11
     * registers the index receiver, 222 resends the indicator, 111 finishes, and the rest show
     * toasts.
     */
    final Handler handler  = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 912:
                    updatePrice(priceData);
                    break;
                case 11:
                    registerIndexReceiver();
                    break;
                case 111:
                    finish();
                    break;
                case 222:
                    sendIndexBroadcast();
                    break;
                case 913:
                    // Header first, then the same object goes out on the tick action as the
                    // PriceData extra for the tick receiver.
                    updatePrice((PriceData) msg.obj);
                    Intent i = new Intent();
                    i.setAction("com.melberex.finance.a1006.receiver.tick.land");
                    i.putExtra("PriceData", (PriceData) msg.obj);
                    sendBroadcast(i);
                    break;
                case 914:
                    restoreViewAlpha();
                    break;
                case 942:
                    // The bar arrives already passed through applyChange in onPriceUpdate, so
                    // extra1 and extra2 hold its change and rate.
                    KData info = (KData) msg.obj;
                    final String[] time = info.getDate().split(" ");
                    // Time-share, day and week set timeValue to -1, so they show only the text
                    // before the first space of the date; any other value shows it whole.
                    if (timeValue == -1) {
                        timeView.setText(time[0]);
                    } else {
                        timeView.setText(info.getDate());
                    }
                    amountView.setText(info.getExtra1());
                    amountView.setTextColor(upDownColor(info
                            .getExtra1()));

                    quoteView.setText(info.getExtra2() + "%");
                    quoteView.setTextColor(upDownColor(info.getExtra2()));

                    // Each price is parsed and reformatted with the instrument's decimals; a
                    // non-numeric field throws here, on the main thread.
                    openView.setText(priceFormat.format(Double.parseDouble(info
                            .getOpen())));
                    openView.setTextColor(priceColor(info.getOpen()));
                    highView.setText(priceFormat.format(Double.parseDouble(info
                            .getHigh())));
                    highView.setTextColor(priceColor(info.getHigh()));

                    lowView.setText(priceFormat.format(Double.parseDouble(info
                            .getLow())));
                    lowView.setTextColor(priceColor(info.getLow()));
                    closeView.setText(priceFormat.format(Double
                            .parseDouble(info.getClose())));
                    closeView
                            .setTextColor(priceColor(info.getClose()));
                    break;
                case 943:
                    priceValuePanel.setVisibility(View.VISIBLE);
                    break;
                case 944:
                    priceValuePanel.setVisibility(View.GONE);
                    break;
                case 915:
                    // Watch-list toasts: added, already present, and the limit of ten entries.
                    Toast.makeText(getApplicationContext(),
                            "已添加到我的自选中。", Toast.LENGTH_SHORT).show();
                    break;
                case 916:
                    Toast.makeText(getApplicationContext(), "我的自选中已有此项。",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 887:
                    Toast.makeText(PriceFALand.this, "最多10条自选",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Order matters: setupListeners restores tabs by index, 0 time-share, 1 day, 2 week, 3 minute.
     */
    int[] tabButtonIds = {R.id.btn_tline,R.id.btn_kline_day, R.id.btn_kline_week,
            R.id.btn_kline_min};
    /**
     * Index 0 repeats the 5-minute id so timeValue 1 to 6, as the minute popup listener sets it,
     * maps straight to its button.
     */
    int[] minPeriodIds ={R.id.kline_min5,
            R.id.kline_min5, R.id.kline_min15, R.id.kline_min30,
            R.id.kline_min60, R.id.kline_min2h, R.id.kline_min4h};
    /**
     * Order matches the indices the index popup listener assigns, so indexIds[indexValue] finds
     * the saved indicator's button.
     */
    int[] indexIds = {R.id.kline_index_macd, R.id.kline_index_rsi,
            R.id.kline_index_boll, R.id.kline_index_kdj, R.id.kline_index_cci,
            R.id.kline_index_psy};
    /**
     * Read from array resources in setupListeners; minPeriodNames is indexed by timeValue and
     * indexNames by indexValue.
     */
    String[]minPeriodNames;
    String[] indexNames;
    /**
     * Shared by the four period tabs; onTabClicked routes by view id.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onTabClicked(v.getId());
        }
    };

    /**
     * Receivers are dropped on pause and registered again in onResume, so no broadcasts are
     * handled while paused. A failed unregister is swallowed and leaves its flag true, so the
     * register methods try the unregister again first.
     */
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (indexReceiverRegistered) {
            try {
                unregisterReceiver(setTypeReceiver);
                indexReceiverRegistered = false;
            } catch (Exception e) {
            }
        }
        if (tickReceiverRegistered) {
            try {
                unregisterReceiver(tickReceiver);
                tickReceiverRegistered = false;
            } catch (Exception e) {
            }
        }
        // Saved only while a K-line is shown; the commit on the next line writes these puts too,
        // since they use the same editor.
        if (isKline) {
            editor.putInt("timeValue", timeValue);
            editor.putInt("indexValue", indexValue);
            editor.putString("timeflag",timeFlag);
        }
        editor.putString("tickFlagLand", "tickFlagLand").commit();
        MyApplication.tracker.info("timeValue->"+timeValue+",indexValue->"+indexValue+",timeflag->"+timeFlag);
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // A fresh editor each resume, for onPause to commit.
        editor = preferences.edit();
        // Restores whichever registrations onPause dropped, matching the panels now showing.
        if (isKline) {
            registerIndexReceiver();
        }
        if (fenbiOpen) {
            registerTickReceiver();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Set true in onCreate and reset here on destroy.
        skipStatusBarTint = false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button finishes through the handler, as the back key does.
                handler.sendEmptyMessage(111);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.title);
        // Names longer than 10 characters get an 18sp title so they fit.
        if (stockName.length() > 10) {
            title.setTextSize(18);
        }
        title.setText(stockName);
    }

    /**
     * Finds the header views, then posts 912 so the launch quote fills them once the handler runs,
     * after onCreate returns.
     */
    private void initPriceViews() {
        nowPriceView = (TextView) findViewById(R.id.nowvalue);
        arrowView = (ImageView) findViewById(R.id.iv_price_up);
        changePercentView = (TextView) findViewById(R.id.updownpercent);
        changeView = (TextView) findViewById(R.id.updownvalue);
        timeNowView = (TextView) findViewById(R.id.timenow);
        postMessage(912);
    }

    private void postMessage(int param) {
        handler.sendEmptyMessage(param);
    }

    /**
     * The window feature is requested before super.onCreate and setContentView, as the platform
     * requires. The theme picks the layout and the tab color and background resources that
     * onTabClicked and the popups use later.
     */
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        skipStatusBarTint = true;
        if (ThemeUtil.isNightMode(this)) {
            setContentView(R.layout.a1006_price_fa_land_night);
            normalTextColor = R.color.normal_text_color_in_module;
            pressedTextColor = R.color.press_text_color_in_module_night;
            normalBackground = R.drawable.a1006_kline_btn_bg_normal_night;
            selectedBackground = R.drawable.a1006_kline_btn_bg_select_night;
        } else {
            setContentView(R.layout.a1006_price_fa_land);
            normalTextColor = R.color.normal_text_color_in_module;
            pressedTextColor = R.color.press_text_color_in_module;
            normalBackground = R.drawable.a1006_kline_btn_bg_normal;
            selectedBackground = R.drawable.a1006_kline_btn_bg_select;
        }

        // Fills the annotated fields from the layout, so it must follow setContentView.
        ViewUtils.inject(this);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActivityHelper.initActivity(this);
        this.preferences = getSharedPreferences("a1006_land",
                Context.MODE_PRIVATE);

        inflater = LayoutInflater.from(this);

        // The extras must exist: a missing bundle throws on the next line, setupListeners throws
        // if flag is null, and it also throws if k_flag is true with no timeflag.
        Bundle bundle = this.getIntent().getExtras();
        flag = bundle.getString("flag");
        stockCode = bundle.getString("code");
        exchange = bundle.getString("ex");
        stockName = bundle.getString("name");
        selectedItem = bundle.getString("selected");
        decimalPlaces = bundle.getString("decimal");
        source = bundle.getString("come4");
        lastClose = bundle.getString("lastclose");
        lastPrice = bundle.getString("last");
        isKline = bundle.getBoolean("k_flag");
        timeFlag = bundle.getString("timeflag");
        // Saved period and indicator are read only when the screen opens on a K-line.
        if (isKline) {
            timeValue = bundle.getInt("timeValue");
            indexValue = bundle.getInt("indexValue");
        }
        // Launch quote for the header; shown by message 912 and a second later by message 913
        // below.
        priceData = new PriceData();
        priceData.setCode(stockCode);
        priceData.setPriceExcode(exchange);
        priceData.setLast(bundle.getString("last"));
        priceData.setOpen(bundle.getString("open"));
        priceData.setHigh(bundle.getString("high"));
        priceData.setLow(bundle.getString("low"));
        priceData.setLastClose(lastClose);
        priceData.setUpdown(bundle.getString("updown"));
        priceData.setUpdownRate(bundle.getString("updownrate"));
        priceData.setQuoteTime(bundle.getString("time"));

        progressBar = (ProgressBar) findViewById(R.id.pb);
        // For example, a decimal extra of 2 picks Formats.twoDecimals; values outside 0 to 4 throw
        // here.
        priceFormat = decimalFormatOptions[Integer.parseInt(decimalPlaces)];
        tickFragmentPending = true;

        // Filters must exist before initViews: restoring a K-line tab posts message 11, which
        // registers with indexFilter, and the tick button registers with tickFilter.
        indexFilter = new IntentFilter();
        indexFilter.addAction("com.melberex.finance.a1006.receiver.index.land");
        tickFilter = new IntentFilter();
        tickFilter.addAction("com.melberex.finance.a1006.receiver.tick.land");
        initViews();
        // 913 is the handler's quote message: it shows the initial quote and passes it on to the
        // tick list.
        Message msg = handler.obtainMessage();
        msg.what = 913;
        msg.obj = priceData;
        handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Starts a new instance with the new extras and finishes this one, so the new instrument goes
     * through onCreate's full setup; the fields set here last only until finish.
     */
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Intent jumpIntent=new Intent(PriceFALand.this,PriceFALand.class);
        Bundle bundle=intent.getExtras();
        stockCode=bundle.getString("code");
        exchange=bundle.getString("ex");
        stockName=bundle.getString("name");
        selectedItem=bundle.getString("selected");
        decimalPlaces=bundle.getString("decimal");
        source=bundle.getString("come4");

        jumpIntent.putExtras(bundle);
        startActivity(jumpIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Posts finish through the handler as the home button does, then runs the default back
        // handling.
        handler.sendEmptyMessage(111);
        super.onBackPressed();
    }

    /**
     * Common arguments for all three fragments. The p_ values come straight from the launch
     * intent; indexValue and timeValue are the current choice when the fragment is built, which is
     * how a minute period reaches the K-line fragment.
     */
    private Bundle buildFragmentArgs()	{
        Bundle args = new Bundle();
        args.putString("flag", flag);
        args.putString("code", stockCode);
        args.putString("ex", exchange);
        args.putString("name", stockName);
        args.putString("decimal", decimalPlaces);
        args.putString("last", lastPrice);
        args.putString("lastclose", lastClose);
        args.putString("selected", selectedItem);
        args.putBoolean("show_flag", true);
        args.putString("p_start",getIntent().getExtras().getString("p_start"));
        args.putString("p_middle",getIntent().getExtras().getString("p_middle"));
        args.putString("p_end", getIntent().getExtras().getString("p_end"));
        args.putString("p_draw", getIntent().getExtras().getString("p_draw"));
        args.putInt("indexValue",indexValue);
        args.putInt("timeValue",timeValue);
        return args;
    }

    @Override
    public void onSuccess() {
        // onSuccess shows the progress bar and onFailure hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailure() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Only quote replies are handled: text containing newstitle is skipped, text without both
     * braces is not parsed, and a parsed quote is posted as 913 only when its code matches
     * stockCode.
     */
    @Override
    public void onResult(String result) {
        // 查询行情数据
        if (!result.contains("newstitle")) {
            PriceData priceData = null;
            if (result.indexOf("{") >= 0 && result.indexOf("}") >= 0){
                priceData = priceParser.parseQuote(result , null);
            }
            // Quotes for other instruments are dropped here, so one shared feed cannot overwrite
            // this header.
            if (priceData != null && priceData.getCode() != null && this.stockCode.equals(priceData.getCode())){
                Message msg = handler.obtainMessage();
                msg.what = 913;
                msg.obj = priceData;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Example: last 10.5 and last close 10 give updown 0.5 and rate 5, shown as +5.00% and, with
     * priceFormat at two decimals, +0.50. A last close of 0 or below leaves rate at 0.
     */
    public void updatePrice(PriceData priceData) {
        this.priceData = priceData;
        previousClose = priceParser.parseFloat(this.priceData.getLastClose());
        float updown = priceParser.parseFloat(this.priceData.getLast())
                - previousClose;
        float rate = 0;
        if (previousClose > 0){
            rate = updown / previousClose * 100;
        }
        float price = priceParser.parseFloat(this.priceData.getLast());
        // Price and arrow drop to half alpha here and return to full when message 914 runs 300 ms
        // later, giving a short flash on each update.
        arrowView.setAlpha(0.5f);
        // Up is red with a red arrow and down is green with a green one; an unchanged price hides
        // the arrow and uses the theme's plain text color.
        if (price - previousClose > 0){
            arrowView.setVisibility(View.VISIBLE);
            arrowView.setImageResource(R.drawable.arraw_red);
            nowPriceView
                    .setTextColor(getResources().getColor(R.color.red_graph));
            changePercentView.setTextColor(getResources().getColor(
                    R.color.red_graph));
            changeView.setTextColor(getResources().getColor(R.color.red_graph));
        }else if (price - previousClose < 0){
            arrowView.setVisibility(View.VISIBLE);

            arrowView.setImageResource(R.drawable.arraw_green);
            nowPriceView.setTextColor(getResources().getColor(
                    R.color.green_graph));
            changePercentView.setTextColor(getResources().getColor(
                    R.color.green_graph));
            changeView.setTextColor(getResources()
                    .getColor(R.color.green_graph));
        }else{
            arrowView.setVisibility(View.GONE);
            if (ThemeUtil.isNightMode(this)) {
                nowPriceView.setTextColor(getResources().getColor(
                        R.color.title_color_night));
                changePercentView.setTextColor(getResources().getColor(
                        R.color.title_color_night));
                changeView.setTextColor(getResources().getColor(
                        R.color.title_color_night));
            }else {
                nowPriceView.setTextColor(getResources().getColor(
                        R.color.text_color_dark));
                changePercentView.setTextColor(getResources().getColor(
                        R.color.text_color_dark));
                changeView.setTextColor(getResources().getColor(
                        R.color.text_color_dark));
            }
        }
        nowPriceView.setAlpha(0.5f);
        nowPriceView.setText(String.valueOf(priceFormat.format(price)));

        // The plus sign follows rate, not updown, so with a last close of 0 or below a rise is
        // shown without it.
        if (rate > 0){
            changePercentView.setText("+" + Formats.twoDecimals.format(rate) + "%");
            changeView.setText("+" + priceFormat.format(updown));
        }else{
            changePercentView.setText(Formats.twoDecimals.format(rate) + "%");
            changeView.setText(priceFormat.format(updown));
        }
        // A last price of 0 overrides the change and rate with zeros instead of a change against
        // the last close.
        if (price == 0) {
            nowPriceView.setText(String.valueOf(priceFormat.format(price)));
            changePercentView.setText(Formats.twoDecimals.format(price) + "%");
            changeView.setText(priceFormat.format(price));
        }
        this.timeNowView
                .setText(priceParser.formatTime(this.priceData.getQuoteTime()));
        handler.sendEmptyMessageDelayed(914,300);
    }

    /**
     * Any exception from the views is swallowed.
     */
    private void restoreViewAlpha(){
        try {
            nowPriceView.setAlpha(1f);
            arrowView.setAlpha(1f);
        } catch (Exception e) {
        }
    }

    /**
     * Colors a bar price against referenceValue: above is red, below is green, and equal or no
     * reference gives white at night and black by day. value, and referenceValue when set, must
     * parse as doubles.
     */
    private int priceColor(String value) {
        if (referenceValue == null) {
            return ThemeUtil.isNightMode(PriceFALand.this) ? Color.WHITE
                    : Color.BLACK;
        } else if (Double.parseDouble(value) > Double
                .parseDouble(referenceValue)) {
            return getResources().getColor(R.color.red_graph);
        } else if (Double.parseDouble(value) < Double
                .parseDouble(referenceValue)) {
            return getResources().getColor(R.color.green_graph);
        } else {
            return ThemeUtil.isNightMode(PriceFALand.this) ? Color.WHITE
                    : Color.BLACK;
        }
    }

    /**
     * Order matters: the title needs stockName, and setupListeners builds the popups before
     * restoring a saved tab, which checks buttons inside them.
     */
    private void initViews() {
        initTitle();
        initPriceViews();
        setupListeners();
    }

    public void setupListeners() {
        klineMinButton = (RadioButton) findViewById(R.id.btn_kline_min);
        klineIndexButton = (RadioButton) findViewById(R.id.btn_kline_index);

        // flag must be non-null here and in initMinPopup, where equals is called on it.
        if (flag.equals("flag_yb"))	{
            minPeriodNames = getResources().getStringArray(R.array.chosetime2_yb);
        } else {
            minPeriodNames = getResources().getStringArray(R.array.chosetime2);
        }
        indexNames = getResources().getStringArray(R.array.typeitem2_yb);
        // Popups are built before the restore below, which checks buttons in their radio groups.
        initMinPopup();
        initMacdPopup();
        findViewById(R.id.btn_tline).setOnClickListener(tabClickListener);
        findViewById(R.id.btn_kline_day).setOnClickListener(tabClickListener);
        findViewById(R.id.btn_kline_week).setOnClickListener(tabClickListener);
        findViewById(R.id.btn_kline_min).setOnClickListener(tabClickListener);

        klineIndexButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                showIndexPopup();
            }
        });

        // The first press creates the tick fragment through switchFragment(2), which registers the
        // receiver; every press then toggles the panel, saving fenbi_show and removing or adding
        // the tick receiver.
        findViewById(R.id.btn_fenbi).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tickFragmentPending){
                    switchFragment(2);
                }
                if (fenbiOpen) {
                    ((RadioButton) v).setTextColor(getResources().getColor(
                            R.color.text_color_dark_sub));
                    ((RadioButton) v).setChecked(false);
                    if (tickReceiverRegistered) {
                        try {
                            unregisterReceiver(tickReceiver);
                            tickReceiverRegistered = false;
                        } catch (Exception e) {
                        }
                    }
                    preferences.edit().putBoolean("fenbi_show", false)
                            .commit();
                    findViewById(R.id.fragment_fenbi).setVisibility(View.GONE);
                } else {
                    // When opening, the text color depends on the theme; closing always uses the
                    // sub color.
                    if (ThemeUtil.isNightMode(getContext2())) {
                        ((RadioButton) v).setTextColor(getResources().getColor(
                                R.color.text_color_dark_sub));
                    }else{
                        ((RadioButton) v).setTextColor(getResources().getColor(
                                R.color.text_color_dark_black));
                    }
                    ((RadioButton) v).setChecked(true);
                    preferences.edit().putBoolean("fenbi_show", true).commit();
                    findViewById(R.id.fragment_fenbi).setVisibility(View.VISIBLE);
                    registerTickReceiver();
                }
                fenbiOpen = !fenbiOpen;
            }
        });

        MyApplication.tracker.debug("----k_flag---"+isKline+"  ,  timeflag--->"+timeFlag);
        // Restoring a K-line: restoringSelection makes showIndexPopup check the saved indicator
        // instead of showing the popup, then clears the flag. With isKline already true, that
        // check fires the index listener, which stores and broadcasts indexValue. For min5 the
        // flag is set again so showMinPopup checks the saved period; minPopupActive is true by
        // then, so its listener switches to that minute chart.
        if (isKline) {
            restoringSelection = true;
            showIndexPopup();
            // Any timeflag other than day, week or min5 falls back to time-share.
            if (timeFlag.equals("day")) {
                onTabClicked(tabButtonIds[1]);
            } else if (timeFlag.equals("week")) {
                onTabClicked(tabButtonIds[2]);
            } else if (timeFlag.equals("min5")){
                restoringSelection = true;
                klineMinButton.setChecked(true);
                onTabClicked(tabButtonIds[3]);
            }else {
                onTabClicked(tabButtonIds[0]);
            }
        }else {
            onTabClicked(tabButtonIds[0]);
        }
    }



    /**
     * Set during the restore in setupListeners; while true, the next showIndexPopup or
     * showMinPopup checks the saved button instead of showing its popup, then clears it.
     */
    boolean restoringSelection;
    /**
     * Time-share, day and week switch the chart and set timeValue to -1; the minute tab only opens
     * its popup and returns, leaving the chart switch and highlighting to the popup listener once
     * a period is picked.
     */
    public void onTabClicked(int buttonId) {
        if (buttonId == R.id.btn_tline) {
            // The clear runs before isKline is set false, so while a K-line is showing it can fire
            // the index listener with no checked id, which maps to index 0, broadcasts it, and
            // sets a label that the next line overwrites.
            if (macdPopupView != null){
                ((RadioGroup)macdPopupView.findViewById(R.id.popup_rg)).clearCheck();
            }
            klineIndexButton.setText("MACD");
            klineIndexButton.setTextColor(getResources()
                    .getColor(normalTextColor));
            // Time-share has no indicators, so the button stays disabled until a K-line tab
            // enables it.
            klineIndexButton.setEnabled(false);
            isKline = false;
            minPopupActive = false;
            timeValue = -1;
            switchFragment(0);
        } else if (buttonId == R.id.btn_kline_day) {
            klineIndexButton.setEnabled(true);
            klineIndexButton.setTextColor(getResources().getColor(
                    pressedTextColor));
            isKline = true;
            minPopupActive = false;
            timeValue = -1;
            timeFlag = "day";
            switchFragment(1);
        } else if (buttonId == R.id.btn_kline_week) {
            timeFlag = "week";
            klineIndexButton.setEnabled(true);
            klineIndexButton.setTextColor(getResources().getColor(
                    pressedTextColor));
            isKline = true;
            minPopupActive = false;
            timeValue = -1;
            switchFragment(1);
        } else if (buttonId == R.id.btn_kline_min) {
            showMinPopup();
            return;
        }
        // Resets every tab, highlights the chosen one and restores the minute tab's default label;
        // minPopupActive is already false, so clearing its group switches nothing.
        for (int i = 0; i < tabButtonIds.length; i++) {
            findViewById(tabButtonIds[i]).setBackgroundResource(normalBackground);
            ((RadioButton) findViewById(tabButtonIds[i])).setTextColor(getResources().getColor(normalTextColor));
        }
        findViewById(buttonId).setBackgroundResource(selectedBackground);
        ((RadioButton) findViewById(buttonId)).setTextColor(getResources().getColor(pressedTextColor));
        if (minPopupView != null){
            ((RadioGroup)minPopupView.findViewById(R.id.popup_rg)).clearCheck();
        }
        klineMinButton.setText("分钟");
    }

    private void showMinPopup() {
        // Set before the restore branch too, so checking a saved period there reaches the
        // listener's chart switch.
        minPopupActive = true;
        if (restoringSelection) {
            MyApplication.tracker.debug("timeValue->" + timeValue);
            // Only a saved period above 0 is checked.
            if (timeValue > 0) {
                ((RadioButton) minPopupView
                        .findViewById(minPeriodIds[timeValue])).setChecked(true);
            }
            restoringSelection = false;
        } else {
            // The offset is a sixth minus a quarter of the screen width, placing the quarter-wide
            // popup left of the button; on a 1920 px wide screen that is 320 - 480 = -160 px.
            int offsetx = ScreenUtil.getScreenWidth(getContext2())
                    / 6 - ScreenUtil.getScreenWidth(getContext2()) / 4;
            minPopupWindow.showAsDropDown(klineMinButton, offsetx, -1);
        }
    }

    private void showIndexPopup() {
        if (restoringSelection) {
            // indexValue 0 is MACD, the default, so nothing is checked for it.
            if (indexValue > 0) {
                ((RadioButton) macdPopupView.findViewById(indexIds[indexValue])).setChecked(true);
            }
            restoringSelection = false;
        } else {
            // Same placement as the minute popup.
            int offsetx = ScreenUtil.getScreenWidth(getContext2())
                    / 6 - ScreenUtil.getScreenWidth(getContext2()) / 4;
            macdPopupWindow.showAsDropDown(klineIndexButton, offsetx, -1);
        }
    }

    /**
     * Creates the receiver if needed, unregisters it if registered, then registers it, so repeated
     * calls, as from message 11 after each K-line switch, leave at most one registration. Failures
     * are swallowed and leave the flag unchanged.
     */
    private void registerIndexReceiver() {
        if (setTypeReceiver == null) {
            setTypeReceiver = new Line_k_Fragment.SetTypeReceiver_land();
        }
        if (indexReceiverRegistered) {
            try {
                unregisterReceiver(setTypeReceiver);
                indexReceiverRegistered = false;
            } catch (Exception e) {
            }
        }
        if (!indexReceiverRegistered) {
            try {
                registerReceiver(setTypeReceiver, indexFilter);
                indexReceiverRegistered = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tells the K-line side which indicator to draw; reload resends it through message 222.
     */
    private void sendIndexBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.melberex.finance.a1006.receiver.index.land");
        intent.putExtra("indexValue", indexValue);
        sendBroadcast(intent);
    }

    /**
     * 0 puts a new time-share fragment and 1 a new K-line fragment into the main container; 2 puts
     * the tick fragment into its own container, leaving the chart alone. Case 1 also posts message
     * 11, registering the index receiver 200 ms later.
     */
    public void switchFragment(int newTabIndex) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
        if (newTabIndex == 0) {
            // k_flag is stored as the text false or true, not as a boolean.
            preferences.edit().putString("k_flag", "false").commit();
            Fragment newContent = new Line_time_Fragment();
            newContent.setArguments(buildFragmentArgs());
            ft.replace(R.id.fragment_container, newContent);
            handler.sendEmptyMessageDelayed(22, 200);
        } else if (newTabIndex == 1) {
            preferences.edit().putString("k_flag", "true").commit();

            Fragment newContent = new Line_k_Fragment();
            Bundle bundle = buildFragmentArgs();
            // Only the K-line fragment also gets timeflag, telling it day, week or minute.
            bundle.putString("timeflag", timeFlag);
            newContent.setArguments(bundle);
            ft.replace(R.id.fragment_container, newContent);
            handler.sendEmptyMessageDelayed(11, 200);
        } else if (newTabIndex == 2) {
            preferences.edit().putBoolean("fenbi_show", true).commit();
            // Cleared so the tick button creates this fragment only once.
            tickFragmentPending = false;
            registerTickReceiver();
            Fragment tickFragment = new Line_tick_Fragment2();
            tickFragment.setArguments(buildFragmentArgs());
            ft.replace(R.id.fragment_fenbi, tickFragment);
        }
        ft.commit();
    }

    /**
     * Created in onCreate before initViews, and used by the two register methods.
     */
    IntentFilter indexFilter;
    IntentFilter tickFilter;

    /**
     * Same unregister-then-register pattern as registerIndexReceiver, for the tick action that
     * message 913 sends.
     */
    public void registerTickReceiver() {
        if (tickReceiver == null) {
            tickReceiver = new Line_tick_Fragment2.ShowTickReceiver_land();
        }
        if (tickReceiverRegistered) {
            try {
                unregisterReceiver(tickReceiver);
                tickReceiverRegistered = false;
            } catch (Exception e) {
            }
        }
        if (!tickReceiverRegistered) {
            try {
                registerReceiver(tickReceiver, tickFilter);
                tickReceiverRegistered = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * True until switchFragment(2) first adds the tick fragment.
     */
    private boolean tickFragmentPending = true;

    /**
     * Indexed by the decimal extra, 0 to 4 decimal places; field initializers run before onCreate,
     * so it is ready there.
     */
    private DecimalFormat[] decimalFormatOptions = { Formats.noDecimals,
            Formats.oneDecimal, Formats.twoDecimals, Formats.threeDecimals,
            Formats.fourDecimals };

    /**
     * Colors by sign: positive red, negative green, zero the neutral theme color; value must parse
     * as a double.
     */
    private int upDownColor(String value) {
        if (Double.parseDouble(value) > 0.0) {
            return getResources().getColor(R.color.red_graph);
        } else if (Double.parseDouble(value) < 0.0) {
            return getResources().getColor(R.color.green_graph);
        } else {
            return ThemeUtil.isNightMode(PriceFALand.this) ? Color.WHITE
                    : Color.BLACK;
        }
    }

    /**
     * referenceValue is stored first because applyChange and later priceColor read it; the
     * enriched bar then goes to the handler as message 942.
     */
    @Override
    public void onPriceUpdate(KData info, String referenceValue) {
        this.referenceValue = referenceValue;
        Message msg = handler.obtainMessage();
        msg.obj = applyChange(info);
        msg.what = 942;
        handler.sendMessage(msg);
    }

    /**
     * extra1 holds the close minus referenceValue, and extra2 holds that difference as a
     * percentage of referenceValue, with two decimals. For example, a close of 10.5 with a
     * reference of 10 gives 0.5 and 5.00. A referenceValue of null, empty or non-numeric makes
     * parseDouble throw. A reference of 0 leaves the rate at 0 to avoid dividing by it.
     */
    private KData applyChange(KData kData){
        //最新价-昨收
        String updown = priceFormat.format(Double.parseDouble(kData.getClose())
                - Double.parseDouble(referenceValue));
        //（最新价-昨收）/昨收*100%
        String updownrate = Formats.twoDecimals
                .format(Double.parseDouble(referenceValue) == 0 ? 0
                        : (Double.parseDouble(kData.getClose())
                        - Double.parseDouble(referenceValue))
                        / Double.parseDouble(referenceValue) * 100);

        kData.setExtra1(updown);
        kData.setExtra2(updownrate);
        return kData;
    }
    /**
     * Loading start hides the bar panel and loading end shows it, both through the handler.
     */
    @Override
    public void onLoadStart() {
        handler.sendEmptyMessage(944);
    }

    @Override
    public void onLoadEnd() {
        handler.sendEmptyMessage(943);
    }

    /**
     * True whenever the bar panel is visible, that is after onLoadEnd and before the next
     * onLoadStart.
     */
    @Override
    public boolean isLoading() {
        return priceValuePanel.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onLoadFail() {

    }

    /**
     * Resends the current indexValue 500 ms later through message 222.
     */
    @Override
    public void reload() {
        handler.sendEmptyMessageDelayed(222, 500);
    }

    /**
     * The popup is built once; later calls only reapply focus, outside touch and the background.
     * Hiding 2h and 4h for flag_yb keeps indices 5 and 6 from being picked.
     */
    private void initMinPopup() {
        if (minPopupWindow == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (ThemeUtil.isNightMode(getContext2())) {
                minPopupView = inflater.inflate(
                        R.layout.a1006_popwindow_kline_min_night, null);
            } else {
                minPopupView = inflater.inflate(
                        R.layout.a1006_popwindow_kline_min, null);
            }
            if (flag.equals("flag_yb"))	{
                minPopupView.findViewById(R.id.kline_min2h).setVisibility(View.GONE);
                minPopupView.findViewById(R.id.kline_min4h).setVisibility(View.GONE);
            }
            RadioGroup radioGroup = ((RadioGroup) minPopupView
                    .findViewById(R.id.popup_rg));
            radioGroup
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group,
                                                     int checkedId) {
                            // Ignored unless showMinPopup has run since the last non-minute tab,
                            // so clearing the group elsewhere has no effect.
                            if (minPopupActive) {
                                // Maps the checked id to timeValue 1 to 6; a cleared group,
                                // reported as -1, or an unknown id gives 0.
                                int index = 0;
                                switch (checkedId) {
                                    case R.id.kline_min5:
                                        index = 1;
                                        break;
                                    case R.id.kline_min15:
                                        index = 2;
                                        break;
                                    case R.id.kline_min30:
                                        index = 3;
                                        break;
                                    case R.id.kline_min60:
                                        index = 4;
                                        break;
                                    case R.id.kline_min2h:
                                        index = 5;
                                        break;
                                    case R.id.kline_min4h:
                                        index = 6;
                                        break;
                                    default:
                                        break;
                                }
                                // Index 0 does nothing, so the chart stays as it is.
                                if (index == 0) {
                                    if (timeValue > 0 && timeValue == index) {

                                    }
                                } else {
                                    // Every minute period uses timeflag min5, and timeValue,
                                    // passed in the fragment arguments, tells which one; it is set
                                    // before switchFragment builds those arguments.
                                    klineIndexButton.setEnabled(true);
                                    isKline = true;
                                    timeValue = index;
                                    timeFlag = "min5";
                                    switchFragment(1);
                                    klineIndexButton
                                            .setTextColor(getResources().getColor(
                                                    pressedTextColor));
                                    for (int i = 0; i < tabButtonIds.length; i++) {
                                        findViewById(tabButtonIds[i]).setBackgroundResource(normalBackground);
                                        ((RadioButton) findViewById(tabButtonIds[i])).setTextColor(getResources().getColor(normalTextColor));
                                    }
                                    klineMinButton.setBackgroundResource(selectedBackground);
                                    klineMinButton.setTextColor(
                                            getResources().getColor(pressedTextColor));
                                    // The label comes from minPeriodNames at the same index as
                                    // timeValue.
                                    klineMinButton.setText(minPeriodNames[index]);
                                    minPopupWindow.dismiss();
                                }
                            }
                        }
                    });
            // Popup and radio group are a quarter of the screen width; the height follows the
            // group's layout height.
            int width = ScreenUtil.getScreenWidth(getContext2()) / 4;
            ViewGroup.LayoutParams params = radioGroup.getLayoutParams();
            params.width = width;
            radioGroup.setLayoutParams(params);
            // 创建一个PopuWidow对象
            minPopupWindow = new PopupWindow(minPopupView, width,
                    params.height);
        }
        // 使其聚集
        minPopupWindow.setFocusable(true);
        // 设置允许在外点击消失
        minPopupWindow.setOutsideTouchable(true);
        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        minPopupWindow.setBackgroundDrawable(new BitmapDrawable());

    }

    /**
     * Built the same way as the minute popup, for the indicator list, with no choices hidden.
     */
    private void initMacdPopup() {
        if (macdPopupWindow == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (ThemeUtil.isNightMode(getContext2())) {
                macdPopupView = inflater.inflate(
                        R.layout.a1006_popwindow_kline_macd_night, null);
            } else {
                macdPopupView = inflater.inflate(
                        R.layout.a1006_popwindow_kline_macd, null);
            }
            RadioGroup radioGroup = ((RadioGroup) macdPopupView
                    .findViewById(R.id.popup_rg));
            radioGroup
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group,
                                                     int checkedId) {
                            // Acts only while a K-line is shown, so clearing the group on
                            // time-share does nothing once isKline is false.
                            if (isKline) {
                                // Unknown or cleared ids fall to 0, which is MACD.
                                int index = 0;
                                switch (checkedId) {
                                    case R.id.kline_index_macd:
                                        index = 0;
                                        break;
                                    case R.id.kline_index_rsi:
                                        index = 1;
                                        break;
                                    case R.id.kline_index_boll:
                                        index = 2;
                                        break;
                                    case R.id.kline_index_kdj:
                                        index = 3;
                                        break;
                                    case R.id.kline_index_cci:
                                        index = 4;
                                        break;
                                    case R.id.kline_index_psy:
                                        index = 5;
                                        break;

                                    default:
                                        break;
                                }
                                klineIndexButton
                                        .setTextColor(getResources().getColor(
                                                pressedTextColor));
                                klineIndexButton.setText(indexNames[index]);
                                // Stored before broadcasting, so onPause and buildFragmentArgs see
                                // the value the chart was sent.
                                PriceFALand.this.indexValue = index;
                                sendIndexBroadcast();
                                macdPopupWindow.dismiss();
                            }
                        }
                    });
            // Same quarter-width sizing as the minute popup.
            int width = ScreenUtil.getScreenWidth(getContext2()) / 4;
            ViewGroup.LayoutParams params = radioGroup.getLayoutParams();
            params.width = width;
            radioGroup.setLayoutParams(params);
            // 创建一个PopuWidow对象
            macdPopupWindow = new PopupWindow(macdPopupView, width,
                    params.height);
        }
        // 使其聚集
        macdPopupWindow.setFocusable(true);
        // 设置允许在外点击消失
        macdPopupWindow.setOutsideTouchable(true);
        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        macdPopupWindow.setBackgroundDrawable(new BitmapDrawable());

    }

}
