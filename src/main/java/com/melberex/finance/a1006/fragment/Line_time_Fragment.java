/*
 * Shows an intraday time-line chart for one stock. onCreateView reads the fragment arguments into
 * fields and calls setupChart, which builds the ChartView and starts LoadTimeTask. That task signs
 * a request, fetches the history points into the static timePoints, derives latestData from the
 * last point and then posts 902 to uiHandler. Live quotes arrive as message 903 through the
 * broadcast receivers, and UdpManager is handed the same handler; applyPriceData merges each quote
 * into the chart. Most of the shared state is static so that the static handler and receivers can
 * reach it, which means only one stock's data is held at a time.
 */
package com.melberex.finance.a1006.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.melberex.finance.R;
import com.melberex.finance.a1006.listener.OffsetListener;
import com.melberex.finance.a1006.udp.UdpManager;
import com.melberex.finance.alert.sync.QuoteClient;
import com.melberex.finance.alert.sync.UdpClient;
import com.melberex.finance.chart.view.ChartView;
import com.melberex.finance.common.format.Formats;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.common.callback.StringCallback;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.alert.data.KData;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import java.text.DecimalFormat;
import java.util.List;

/**
 * ChartView receives this fragment as its OffsetListener and calls onOffsetChanged to relabel the
 * price axis.
 */
public class Line_time_Fragment extends Fragment implements OffsetListener{



	// date, volume(extraText3) open close high low
	private static List<KData> timePoints;
    /**
     * Holds the newest quote for the current stock. fetchTimeData writes it on a background thread
     * and applyPriceData replaces it on the handler's thread.
     */
    private static PriceData latestData;
    Activity activity;

	/**
	 * Previous close, taken from the "lastclose" argument and parsed with Float.parseFloat
	 * wherever it is used, so it must hold a numeric string.
	 */
	private static String lastClose;

	private SharedPreferences prefs;
    private View rootView;

	/**
	 * Recreated on every onCreateView call and used by the static applyPriceData for parsing and
	 * date formatting.
	 */
	private static QuoteUtils calculator;
	private StringCallback udpListener;
	private ActionListener loadListener;
	private LinearLayout chartContainer;
	private static ChartView chartView;
    private String stockName;
    private String lastPrice;
    private ProgressDialog progressDialog;
    private String marketFlag;
    private static String stockCode, exchangeCode;

    /**
     * Chosen in setupChart from decimalDigits and left unset for values other than "0" to "4";
     * onOffsetChanged formats through it.
     */
    DecimalFormat priceFormat;
    private String decimalDigits;
    /**
     * A new instance is created in each onResume, and onPause pauses whichever instance is
     * current.
     */
    private UdpManager liveFeed;


	/**
	 * These labels are filled by ViewUtils.inject in onCreateView and stay null until then; the
	 * three time labels come from arguments.
	 */
	@ViewInject(R.id.tv_time1)
	TextView timeStartView;

	@ViewInject(R.id.tv_time2)
	TextView timeMiddleView;

	@ViewInject(R.id.tv_time3)
	TextView timeEndView;

	/**
	 * The five price labels, top to bottom, are rewritten by onOffsetChanged.
	 */
	@ViewInject(R.id.tv_price1)
	TextView priceHighView;
	@ViewInject(R.id.tv_price2)
	TextView priceUpperView;
	@ViewInject(R.id.tv_price3)
	TextView priceMidView;
	@ViewInject(R.id.tv_price4)
	TextView priceLowerView;
	@ViewInject(R.id.tv_price5)
	TextView priceLowView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both callback interfaces; otherwise the cast fails and
        // a ClassCastException naming both interfaces is thrown.
        try {
            udpListener = (StringCallback) activity;
            loadListener = (ActionListener) activity;
            this.activity = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StringCallback,ActionListener");
        }
    }
	

	
	@Override
	public void onPause() {
		super.onPause();
        // liveFeed is only assigned in onResume, so this relies on onResume having run before
        // onPause.
        liveFeed.pause();
		// pause drawing
		chartView.stopDrawing();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
        if (chartView != null) chartView.startDrawing();

        // The feed is rebuilt on every resume with the current stock code, host callback,
        // calculator and uiHandler, and the market is started before the feed resumes.
        liveFeed = new UdpManager(stockCode, udpListener, calculator, uiHandler);
        UdpClient.setMarketAndStart(marketFlag);
        liveFeed.resume();
	}

	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
	/**
	 * Synchronized on the fragment, which is the same monitor fetchTimeData uses. getArguments()
	 * must already be set.
	 */
	private synchronized void setupChart() {
		if(decimalDigits != null) {
			if("0".equals(decimalDigits)){
			    priceFormat=Formats.noDecimals;
    		}else if("1".equals(decimalDigits)){
			    priceFormat=Formats.oneDecimal;
    		}else if("2".equals(decimalDigits)){
			    priceFormat=Formats.twoDecimals;
    		}else if("3".equals(decimalDigits)){
			    priceFormat=Formats.threeDecimals;
    		}else if("4".equals(decimalDigits)){
			    priceFormat=Formats.fourDecimals;
    		}
		}
		
		chartView = new ChartView(getActivity(), this);
		chartContainer.addView(chartView);

		// Drawing data, time labels and the load all come from arguments, so the fetch starts only
		// once the chart exists for fetchTimeData to update.
		chartView.setPoints(getArguments().getString("p_draw"));
		
		timeStartView.setText(getArguments().getString("p_start"));
		timeMiddleView.setText(getArguments().getString("p_middle"));
		timeEndView.setText(getArguments().getString("p_end"));
		
		progressDialog = new ProgressDialog(getActivity());

		startLoadTask(exchangeCode, stockCode);
		
	}
	
	/**
	 * Runs with two parameters, the exchange code and the stock code. Before the fetch it notifies
	 * the host through onSuccess; after the fetch it calls onFailure and posts 902.
	 */
	class LoadTimeTask extends AsyncTask<String, Void, Void> {

		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadListener.onSuccess();
		}
		@Override
		protected Void doInBackground(String... params) {
			try {
				fetchTimeData(params[0], params[1]);
			} catch (Exception e) {
				e.printStackTrace();
				// load failed
				postMessage(900);
			}
			return null;
		}

		protected void onTaskDone(Void result) {
			super.onPostExecute(result);
			loadListener.onFailure();
			// load finished, apply the latest data
			postMessage(902);
		}
		@Override
		protected void onPostExecute(Void result) {
			onTaskDone(result);
		}
	}
	
	
	/**
	 * Fills the URL template placeholders. replaceFirst reads its replacement as regex replacement
	 * text, where '$' and '\' are special, while replace inserts text literally.
	 */
	private synchronized void fetchTimeData(String excode, String code) {
		String timeString = RequestSigner.getTimestamp(getActivity());
		
		String url = MarketConfig.getBaseUrl(marketFlag) + "time.php?excode=PA_EX&code=PA_CODE&time=PA_TIME&token=PA_TOKEN&key=PA_KEY";
		url = url.replaceFirst("PA_EX", excode);
		url = url.replace("PA_CODE", code);
		url = url.replace("PA_TIME", timeString);
		url = url.replace("PA_TOKEN", MarketConfig.getAppSecret(marketFlag));
		
		// The key is built in this order: sign the timestamp, concatenate excode + that signature
		// + app secret + market key, then sign the whole string again.
		String verifyCode = RequestSigner.sign(timeString);
		String verifyStr = excode + verifyCode + MarketConfig.getAppSecret(marketFlag) + MarketConfig.getMarketKey(marketFlag);
		verifyStr = RequestSigner.sign(verifyStr);
		url = url.replaceFirst("PA_KEY", verifyStr);

		// This replaces the static list. A null or empty result leaves latestData as it was.
		timePoints = new QuoteClient().fetchHistory(url);
		if (timePoints != null && timePoints.size() >= 1) {
            // latestData is built from the last history point: both last and close take the
            // point's close, and the volume goes into extraText3.
            latestData = new PriceData();
            KData lastPoint = timePoints.get(timePoints.size() -1);
            latestData.setPriceExcode(excode);
            latestData.setCode(code);
            latestData.setLast(lastPoint.getClose());
            latestData.setAverage(lastPoint.getAverage());
            latestData.setQuoteTime(lastPoint.getTimeLong());
            latestData.setHigh(lastPoint.getHigh());
            latestData.setLow(lastPoint.getLow());
            latestData.setOpen(lastPoint.getOpen());
            latestData.setExtraText3(lastPoint.getVolume());
            latestData.setClose(lastPoint.getClose());

			// Runs on the background thread and throws if lastClose is not numeric, which ends in
			// the catch that posts 900.
			chartView.setLastClose(Float.parseFloat(lastClose));

		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
		calculator = new QuoteUtils();
        // Inflation and setup happen only on the first call. Later calls reuse the cached view.
        if (rootView == null) {
    		rootView = inflater.inflate(R.layout.a1006_time_f, container, false);
    		
    		ViewUtils.inject(this, rootView);
    		marketFlag = getArguments().getString("flag");
    		stockCode = getArguments().getString("code");
    		exchangeCode = getArguments().getString("ex");
    		stockName = getArguments().getString("name");
            decimalDigits = getArguments().getString("decimal");
    		lastPrice = getArguments().getString("last");
    		lastClose = getArguments().getString("lastclose");

    		prefs = getActivity().getSharedPreferences("optionaldata", Context.MODE_MULTI_PROCESS);
    	
    		// init chart
    		chartContainer = (LinearLayout) rootView.findViewById(R.id.timeviewlayout);

    		setupChart();

            // Only the five price labels are recolored for night mode.
            if(ThemeUtil.isNightMode(getActivity())){
		   		priceHighView.setTextColor(getResources().getColor(R.color.item_title_color_night));
	    		priceUpperView.setTextColor(getResources().getColor(R.color.item_title_color_night));
	    		priceMidView.setTextColor(getResources().getColor(R.color.item_title_color_night));
	    		priceLowerView.setTextColor(getResources().getColor(R.color.item_title_color_night));
	    		priceLowView.setTextColor(getResources().getColor(R.color.item_title_color_night));
        	}else{
	    		priceHighView.setTextColor(getResources().getColor(R.color.item_title_color));
		   		priceUpperView.setTextColor(getResources().getColor(R.color.item_title_color));
		   		priceMidView.setTextColor(getResources().getColor(R.color.item_title_color));
		   		priceLowerView.setTextColor(getResources().getColor(R.color.item_title_color));
		   		priceLowView.setTextColor(getResources().getColor(R.color.item_title_color));
        	}
        }
        // The reused view may still be attached to its previous container. Adding a view that
        // already has a parent throws IllegalStateException, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) parent.removeView(rootView); 

		return rootView;
	}

	@SuppressLint("NewApi")
	private void startLoadTask(String exchangeCode, String stockCode) {
		LoadTimeTask task = new LoadTimeTask();
		// before Honeycomb
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) task.execute(exchangeCode, stockCode, null);
		else task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, exchangeCode, stockCode, null);
	}
	
	@Override
	public void onOffsetChanged(float offset, float height) {
		// The labels are centered on offset and spaced height/2 apart. For example, offset 10 and
		// height 2 give 12, 11, 10, 9, 8.
		priceHighView.setText(String.valueOf(priceFormat.format(offset + height)));
		priceUpperView.setText(String.valueOf(priceFormat.format(offset + height / 2)));
		priceMidView.setText(String.valueOf(priceFormat.format(offset)));
		priceLowerView.setText(String.valueOf(priceFormat.format(offset - height / 2)));
		priceLowView.setText(String.valueOf(priceFormat.format(offset - height)));
		
	}
	


	/**
	 * Forwards the "PriceData" extra to the static handler as 903, so it works without a fragment
	 * instance. UpdateReceiver_land does the same.
	 */
	public static class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PriceData data = (PriceData) intent.getSerializableExtra("PriceData");
            Message message = uiHandler.obtainMessage();
            message.what = 903;
            message.obj = data;
            uiHandler.sendMessage(message);
        }
    }

    public static class UpdateReceiver_land extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PriceData data = (PriceData) intent.getSerializableExtra("PriceData");
            Message message = uiHandler.obtainMessage();
            message.what = 903;
            message.obj = data;
            uiHandler.sendMessage(message);
        }
    }
	
	private void postMessage(int messageType) {
		uiHandler.sendEmptyMessage(messageType);
	}
	
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that initializes
	 * this class.
	 */
	static final Handler uiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // new price data arrived
                case 903:
                {
                    // A quote is dropped when it is missing, has no code, or belongs to a
                    // different stock than stockCode.
                    if(msg.obj == null)  break;
                    PriceData data = (PriceData) msg.obj;
                    if(data.getCode() == null)  break;
                    if (stockCode.equals(data.getCode())) {
                        applyPriceData(data);
                    }
                    break;
                }
                // loading finished
                case 902:
                    // Applies the point derived from the fetch. It may be null, and applyPriceData
                    // then changes nothing.
                    applyPriceData(latestData);
                    break;
            }
        }
    };
	
	private static void applyPriceData(PriceData priceData) {
        latestData = priceData;
        // Stores the quote first, then acts only when its exchange matches exchangeCode.
        if(latestData != null && latestData.getPriceExcode().equals(exchangeCode)){

                // A zero previous close is skipped to keep Infinity/NaN out of the change figures.
                // For example, last 10.5 with lastClose 10 gives updown 0.5 and rate 5.0.
                if (Float.parseFloat(lastClose)!= 0f) {
                    float tempUpdown = calculator.parseFloat(latestData.getLast()) - Float.parseFloat(lastClose);
                    float tempUpdownPercent = tempUpdown / Float.parseFloat(lastClose) *100f;
                    latestData.setUpdown(""+tempUpdown);
                    latestData.setUpdownRate(""+tempUpdownPercent);
                    latestData.setLastClose(String.valueOf(lastClose));
                }
                // The loaded history is redrawn, and then a bar built from the latest quote is
                // appended. Its close falls back to lastClose when there is no last price.
                if (timePoints != null && timePoints.size() > 0) {
                    chartView.setInitFlag(true);
                    chartView.setBars(timePoints);
                    KData p = new KData();
                    p.setAverage(latestData.getAverage());
                    if(latestData.getLast()==null){
                        p.setClose(latestData.getLastClose());
                    }else{
                        p.setClose(latestData.getLast());
                    }
                    p.setDate(calculator.formatDateTime(latestData.getQuoteTime()));
                    p.setTimeLong(latestData.getQuoteTime());
                    p.setHigh(latestData.getHigh());
                    p.setLow(latestData.getLow());
                    p.setOpen(latestData.getOpen());
                    p.setVolume(latestData.getExtraText3());
                    chartView.appendBar(p);

                    try {
                        // more than 300 past the last point: add a filler point
                        if (Long.parseLong(priceData.getQuoteTime()) > Long.parseLong(timePoints.get(timePoints.size() - 1).getTimeLong()) + 300) {
                            KData aVirtualPoint = new KData();
                            aVirtualPoint.setClose(latestData.getLast());
                            aVirtualPoint.setHigh(latestData.getLast());
                            aVirtualPoint.setLow(latestData.getLast());
                            aVirtualPoint.setOpen(latestData.getLast());

                            aVirtualPoint.setVolume(latestData.getExtraText3());

                            aVirtualPoint.setTimeLong(String.valueOf(Long.parseLong(timePoints.get(timePoints.size() - 1).getTimeLong()) + 300));
                            aVirtualPoint.setDate(calculator.formatDateTime(aVirtualPoint.getTimeLong()));
                            timePoints.add(aVirtualPoint);
                        }
                    } catch (Exception e) {
                    }

                }
        }
	}
	


	@Override
	public void onDestroy() {

		// Static fields keep their values after this call until the next onCreateView and fetch
		// overwrite them.
		super.onDestroy();
	}

	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}

}
