/*
 * Shows a candlestick chart for one instrument. onCreateView reads the arguments once,
 * initKlineView builds the chart and picks the bar period and indicator, and loadKline fetches
 * history on an AsyncTask into the static klineData. When the task ends it posts 902 to the static
 * handler, which hands the bars to the chart. Live quotes arrive through the broadcast receivers
 * as 903, and updateKline folds each one into the last bar or appends a new one. Chart, bars, code
 * and period are static, so all instances and receivers share them; onResume creates the updater
 * that onPause pauses.
 */
package com.melberex.finance.a1006.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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

import com.melberex.finance.R;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.common.callback.StringCallback;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a1006.listener.QuoteListener;
import com.melberex.finance.a1006.udp.UdpManager;
import com.melberex.finance.alert.data.KData;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.alert.sync.QuoteClient;
import com.melberex.finance.alert.sync.UdpClient;
import com.melberex.finance.chart.view.KlineView;

import java.util.List;

public class Line_k_Fragment extends Fragment {

	/**
	 * Bar period keys indexed by the timeValue argument; entries 0 and 1 both give min5, and for
	 * example timeValue 3 selects min30.
	 */
	private String[] timeKeysShort = { "min5", "min5",
			"min15","min30", "min60", "hr2", "hr4" };

	/**
	 * Key list used in place of timeKeysShort when flag is "flag_yb".
	 */
	private String[] timeKeys = { "min5", "min5",
			"min15", "min30", "min60" };
	/**
	 * Bar count handed to the chart with each full data set in refreshKline.
	 */
	private static int barCount = 45;
	
	Activity activity;

	/**
	 * Last quote taken by the handler's 903 case, that is one whose code matched.
	 */
	private static PriceData priceData;
	
	private static KlineView klineView;
	private static String code;
	private String flag;

	/**
	 * Static, so it keeps whichever period the last initKlineView chose; updateKline reads it to
	 * size the bar interval.
	 */
	private static  String period = "day"; // Give a default value
	private String name;
	private String ex;
	private String selected;
	private String[] timeTexts;
	private int timeValue;
	private int indexValue;
	private LinearLayout klineLayout;
	private View rootView;

	private String lastPrice;

	/**
	 * Bar history shared by the fetch, refresh and live-update paths; it is replaced under the
	 * class lock, the same lock static synchronized updateKline holds while changing it.
	 */
	private static List<KData> klineData;
	private ActionListener dataListener;

	
	private UdpManager klineUpdater;
	/**
	 * Indicator names picked by position from the indexValue argument or a broadcast's indexValue
	 * extra.
	 */
	private static String[] indexNames = { "MACD","RSI", "BOLL", "KDJ", "CCI","PSY" };
	private String decimal;
	private String lastClose;
	
	private String timeFlag;
	private static QuoteUtils priceFormatter = new QuoteUtils();
	
	private StringCallback udpListener;
	QuoteListener callback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// All three casts must succeed; a failure is rethrown as a ClassCastException naming
			// the activity, so the fragment cannot attach to an activity lacking these interfaces.
			udpListener = (StringCallback) activity;
			dataListener = (ActionListener) activity;
			callback = (QuoteListener) activity;
			this.activity = activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnUDPListener,loadDataListener");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// klineUpdater exists only after onResume has run, which the lifecycle puts before
		// onPause.
		klineUpdater.pause();
		klineView.pause();
		
	}

	@Override
	public void onResume() {

		super.onResume();
		// klineView is static and set in initKlineView, so it can be null before any view was
		// built.
		if (klineView != null) {
			klineView.resume();
		} 

		// A new updater is made on each resume with the current static code and the shared
		// handler, and the market named by flag is started before it resumes.
		klineUpdater = new UdpManager(code, udpListener,priceFormatter,handler);
		UdpClient.setMarketAndStart(flag);
		klineUpdater.resume();
		
	}

	private void initKlineView() {
		
		klineView = new KlineView(getActivity(), callback, decimal);
		klineLayout.addView(klineView);
		klineView.setInitFlag(false);

		// A timeFlag of day or week overrides timeValue; otherwise timeValue from 0 to 6 picks a
		// key, and any other value leaves period at its previous static value, "day" at first.
		if (timeFlag != null && timeFlag.equals("day")) {
			period = "day";
		}else if (timeFlag != null && timeFlag.equals("week")) {
			period = "week";
		} else if (timeValue > -1 && timeValue < timeKeysShort.length) {
			if ("flag_yb".equals(flag)) {
				period = timeKeys[timeValue];
			} else {
				period = timeKeysShort[timeValue];
			}
		}

		if (indexValue < indexNames.length) {
			klineView.setIndex(indexNames[indexValue]);
		}

		// A missing show_flag reads as false, so the chart's show flag is only switched on here,
		// never off.
		boolean showFlag = getArguments().getBoolean("show_flag");

		klineView.setMovable(true);

		if (showFlag) {
			klineView.setShowFlag(true);
		}
		// Runs once per built view, because initKlineView is only called while rootView is still
		// null.
		loadKline(selected, code,period);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// rootView is kept across view recreation, so the arguments are read and the chart built
		// only the first time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.a1006_kline_view, container, false);
			Bundle arguments = getArguments();
			flag = arguments.getString("flag");
			code = arguments.getString("code");
			ex = arguments.getString("ex");
			name = arguments.getString("name");
			decimal = arguments.getString("decimal");
			lastPrice = arguments.getString("last");
			selected = arguments.getString("selected");
			lastClose = arguments.getString("lastclose");
			timeTexts = getResources().getStringArray(R.array.chosetimetext);
			timeValue = getArguments().getInt("timeValue");
			indexValue = getArguments().getInt("indexValue");
			timeFlag = getArguments().getString("timeflag");
			
			klineLayout = (LinearLayout) rootView
					.findViewById(R.id.klinelayout);
			initKlineView();
			
		}
		// The thing to remember is that a view can only have one parent. If
		// you're trying to re-use a view then you need to first remove it from
		// its parent and then add it to the your new parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	}

	/**
	 * Called from the handler's 902 case after a fetch; does nothing while the bar list is null or
	 * empty.
	 */
	public static void refreshKline() {
		if (  klineData != null&&klineData.size() > 0) {
			klineView.setInitFlag(true);
			klineView.setData(klineData, barCount);
		}
	}

	/**
	 * Runs on the AsyncTask thread. The signature is built from the exchange, the signed
	 * timestamp, the app secret and the market key in that order, the URL placeholders get the
	 * same values, and the secret also fills the token.
	 */
	private synchronized void fetchKline(String selected, String code,
			String period) {

		String baseUrl = MarketConfig.getBaseUrl(flag) +
				"kline.php?excode=PA_EX&code=PA_CODE&type=PA_TYPE&time=PA_TIME&token=PA_TOKEN&key=PA_KEY";
		
		String time = RequestSigner.getTimestamp(getActivity());
		String signKey = RequestSigner.sign(selected + RequestSigner.sign(time) + MarketConfig.getAppSecret(flag) 
				+ MarketConfig.getMarketKey(flag));
		baseUrl = baseUrl.replaceFirst("PA_EX", selected)
				.replace("PA_CODE", code).replace("PA_TYPE", period).replace("PA_TIME", time)
				.replace("PA_TOKEN", MarketConfig.getAppSecret(flag)).replaceFirst("PA_KEY", signKey);
		
		QuoteClient  apiClient = new QuoteClient();
		// If this throws, the exception reaches fetchInBackground and klineData keeps its old
		// value.
		List<KData> fetched = apiClient.fetchHistory(baseUrl);
		// Locking on the class keeps this swap from interleaving with updateKline, which as a
		// static synchronized method holds the same lock.
		synchronized (Line_k_Fragment.class) {
			klineData = fetched;
		}
		
	}

	private void sendMessage(int what) {
		handler.sendEmptyMessage(what);
	}

	@SuppressLint("NewApi")
	private void loadKline(String selected, String code, String period) {

		LoadKlineTask loadTask = new LoadKlineTask();
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread-pool executor
		// keeps this fetch from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selected,
					code, period);
		} else {
			loadTask.execute(selected, code, period);
		}

	}

	/**
	 * Folds one live quote into the bar list on the handler's thread, and only when bars exist and
	 * the quote is non-null. A quote either extends the last bar, raising its high, lowering its
	 * low and setting its close, or starts a new bar priced wholly at the quote, in which case the
	 * oldest bar is dropped so the list length stays fixed.
	 */
	private static synchronized void updateKline(PriceData quote) {

		if ( klineData != null&& klineData.size() > 0 && quote != null) {
			KData lastKline = klineData.get(klineData.size() - 1);

			KData newKline = null;
			// Stays 0 for a period not listed below; in the intraday branch that makes every quote
			// update the last bar.
			int interval = 0;

			if ("min1".equals(period)) {
				interval = 60;
			} else		if ("min5".equals(period)) {
				interval = 5 * 60;
			} else		if ("min15".equals(period)) {
				interval = 15 * 60;
			} else		if ("min30".equals(period)) {
				interval = 30 * 60;
			} else		if ("min60".equals(period)) {
				interval = 60 * 60;
			} else		if ("hr2".equals(period)) {
				interval = 2 * 60 * 60;
			} else		if ("hr4".equals(period)) {
				interval = 4 * 60 * 60;
			} else		if ("day".equals(period)) {
				interval = 24 * 60 * 60;
			} else		if ("week".equals(period)) {
				interval = 7 * 24 * 60 * 60 ;
			} else		if ("month".equals(period)) {
				interval = 19864800;
			} 

			// Day, week and month bars advance by exactly one interval past the last bar, however
			// far the quote is beyond it. For example, with day (86400) and a last bar at 1000, a
			// quote at 87400 (diff 86400) still updates that bar, while one at 87401 opens a bar
			// at 87400.
			if (period.equals("day")||period.equals("week")||period.equals("month")) {
				// Both times must be numeric strings, or Long.parseLong throws
				// NumberFormatException.
				Long lastTime = Long.parseLong(lastKline.getTimeLong());

				Long currentTime = Long.parseLong(quote.getQuoteTime());

				long diff = currentTime - lastTime;
				if (diff > interval) {
					newKline = new KData();

					newKline.setClose(quote.getLast());
					newKline.setHigh(quote.getLast());
					newKline.setLow(quote.getLast());
					newKline.setOpen(quote.getLast());

					newKline.setTimeLong((Long.parseLong(lastKline.getTimeLong()) +interval)+ "");
					newKline.setDate(priceFormatter.formatDateTime(newKline.getTimeLong()));
					newKline.setVolume(quote.getExtraText3());
					
					// Adding before removing keeps the list non-empty and at its fetched length.
					klineData.add(newKline);
					klineData.remove(0);
				} else {
					if (priceFormatter.parseFloat(quote.getLast()) > priceFormatter.parseFloat(lastKline.getHigh())) {
						lastKline.setHigh(quote.getLast());
					} else {
						lastKline.setHigh(lastKline.getHigh());
					}
					if (priceFormatter.parseFloat(quote.getLast()) < priceFormatter.parseFloat(lastKline.getLow())) {
						lastKline.setLow(quote.getLast());
					} else {
						lastKline.setLow( lastKline.getLow());
					}
					lastKline.setClose(quote.getLast());
					// Removing and re-adding the same object leaves it last; its fields were
					// already changed in place.
					klineData.remove(klineData.size() - 1);
					klineData.add(lastKline);
				}
			} else {
				Long lastTime = Long.parseLong(lastKline.getTimeLong());

				Long currentTime = Long.parseLong(quote.getQuoteTime());

				long diff = currentTime - lastTime;
				// For intraday periods a bar's time is its end, so a quote later than the last bar
				// opens the bar that contains it. For example, with min5 (300) and a last bar at
				// 1000, a quote at 1200 opens a bar at 1300 and a quote at 1700 one at 1900. A diff
				// of 0 or a negative diff updates the last bar instead.
				if (interval > 0 && diff > 0) {
					newKline = new KData();

					newKline.setClose(quote.getLast());
					newKline.setHigh(quote.getLast());
					newKline.setLow(quote.getLast());
					newKline.setOpen(quote.getLast());

					// (diff + interval - 1) / interval is the ceiling of diff / interval, the
					// number of whole intervals to step past the last bar.
					newKline.setTimeLong(String.valueOf(interval * ((diff + interval - 1) / interval)
							+Long.parseLong( lastKline.getTimeLong())) );
					newKline.setDate(priceFormatter.formatDateTime(newKline
									.getTimeLong()));

					newKline.setVolume(quote.getExtraText3());
					klineData.add(newKline);
					klineData.remove(0);
				} else {

					if (priceFormatter.parseFloat(quote.getLast()) > priceFormatter.parseFloat(lastKline.getHigh())) {
						lastKline.setHigh(quote.getLast());
					} else {
						lastKline.setHigh(lastKline.getHigh());
					}
					if (priceFormatter.parseFloat(quote.getLast()) < priceFormatter.parseFloat(lastKline.getLow())) {
						lastKline.setLow(quote.getLast());
					} else {
						lastKline.setLow( lastKline.getLow());
					}
					lastKline.setClose(quote.getLast());
					klineData.remove(klineData.size() - 1);
					klineData.add(lastKline);
					
				}
				

			}

			// Whether a bar was added or updated, the chart gets the last bar's low and high.
			KData tempKLine = klineData.get(klineData.size() - 1);

			klineView.setInitFlag(true);
			klineView.updateLastBar(
			priceFormatter.parseFloat(	tempKLine.getLow()),
			priceFormatter.parseFloat(	tempKLine.getHigh()));

		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	

	/**
	 * Made without a Looper argument, so it runs on the looper of the thread that initializes the
	 * class. 902 redraws the fetched history; 903 applies a live quote only when its code equals
	 * the static code, so quotes for other instruments are dropped.
	 */
	static final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 902:
			
				refreshKline();
				

				break;

			case 903:
				// 处理最新数据
				if (msg.obj!=null&&((PriceData)msg.obj).getCode()!=null
						&&code.equals(((PriceData)msg.obj).getCode())) {
					priceData = (PriceData) msg.obj;
	
					updateKline(priceData);
				}
				break;
			}
		}
	};

	/**
	 * An index action switches the chart indicator, using index 0 (MACD) when the extra is absent;
	 * a kline action reposts its quote to the handler as 903 so updateKline runs on the handler's
	 * thread.
	 */
	public static class SetTypeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.melberex.finance.a1006.receiver.index")) {
				int value = intent.getIntExtra("indexValue", 0);
				if (value < indexNames.length && klineView != null) {
					klineView.setIndex(indexNames[value]);
				}
			}

			if (action.equals("com.melberex.finance.a1006.receiver.kline")) {
				PriceData quote = (PriceData) intent
						.getSerializableExtra("PriceData");
				Message msg = handler.obtainMessage();
				msg.what = 903;
				msg.obj = quote;
				handler.sendMessage(msg);
			}

		}
	}
	
	/**
	 * Same behavior as SetTypeReceiver for the actions ending in .land.
	 */
	public static class SetTypeReceiver_land extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.melberex.finance.a1006.receiver.index"+".land")) {
				int value = intent.getIntExtra("indexValue", 0);
				if (value < indexNames.length && klineView != null) {
					klineView.setIndex(indexNames[value]);
				}
			}

			if (action.equals("com.melberex.finance.a1006.receiver.kline"+".land")) {
				PriceData quote = (PriceData) intent
						.getSerializableExtra("PriceData");
				Message msg = handler.obtainMessage();
				msg.what = 903;
				msg.obj = quote;
				handler.sendMessage(msg);
			}

		}
	}

	/**
	 * Inner class, so it reaches the fragment's fetchKline and listeners; its three string
	 * parameters are exchange, code and period in that order.
	 */
	class LoadKlineTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			return fetchInBackground(params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the fetch starts.
			dataListener.onSuccess();
		}

		@Override
		protected void onPostExecute(Void result) {
			finish(result);
		}

		protected Void fetchInBackground(String... params) {
			try {
				fetchKline(params[0], params[1], params[2]);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(900);
			}
			return null;
		}

		/**
		 * Runs on the UI thread after every fetch, failed or not. It posts 902 300 ms later so
		 * refreshKline hands the bars to the chart; after a failed fetch that redraws whatever
		 * klineData held before, if anything.
		 */
		protected void finish(Void result) {
			super.onPostExecute(result);
			dataListener.onFailure();
			callback.reload();
			handler.sendEmptyMessageDelayed(902, 300);
		}
	}

	
}
