/*
 * Shows a minute-line chart for one instrument and keeps its newest bar live. onCreateView builds
 * the chart once and starts KlineProgressTask, which runs loadKline off the main thread. loadKline
 * signs and fetches the history, stores it in klineList and passes the last bar to applyQuote as
 * if it were a quote. Live quotes reach applyQuote through handler, and applyQuote both redraws
 * the chart and, through lastTimestamp, starts a silent KlineTask reload. The host activity must
 * implement PriceListener and ActionListener, because onAttach casts it to both before any load
 * starts.
 */
package com.melberex.finance.chart.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a1006.udp.UdpManager;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.alert.data.KData;
import com.melberex.finance.alert.sync.QuoteClient;
import com.melberex.finance.alert.sync.UdpClient;
import com.melberex.finance.m2005.data.OrderRepository;

import java.util.List;

/**
 * Minute-line chart for one code; history is loaded over HTTP once, then live quotes arrive
 * from the host's UDP feed and trigger a reload once the quote time has advanced by more than 60.
 */
public class LineTimeFragment extends Fragment {
    private String stockName;
    private String stockCode;
    private String decimalPlaces;
    private ActionListener progressCallback;
    /**
     * Latest history, redrawn in full by every applyQuote call; it stays null until the first
     * non-empty fetch, and applyQuote skips all chart work while it is null.
     */
    private List<KData> klineList;
    private LinearLayout chartContainer;
    private StockChartView timeChart;
    private KData latestItem;
    /**
     * Exchange code taken from the "selected" argument; applyQuote drops any quote whose exchange
     * code differs from it.
     */
    private String selectedId;
    private UdpManager quoteClient;
    private QuoteUtils timeFormatter;
    private SharedPreferences preferences;
    private View rootView;
    OrderRepository dataHelper;
    /**
     * Quote time of the last reload check; 0 means no quote has been seen yet, so the first quote
     * only records its time.
     */
    Long lastTimestamp=0L;

    /**
     * Host callback that receives the last price of each accepted quote before the chart is
     * touched.
     */
    interface PriceListener{
        void onPrice(String last);
    }
    PriceListener listener;
    /**
     * Runs before onCreateView, so both callbacks are set before any load task can use them; a
     * host missing either interface fails here with ClassCastException instead of later during
     * loading.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (PriceListener) activity;
            progressCallback=(ActionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUDPListener,OnLastPriceListener,LoadDataListener");
        }
    }
    // Live quotes come from the host's feed (M2005MainA hands each one to handler as message
    // 903): UdpClient keeps one static socket, so a second feed here would take it over and
    // close it for the host when this fragment is replaced.

    /**
     * Runs on a background thread through the two task classes. The fetch holds no lock, so a live
     * quote is not kept waiting for it; applyQuote is synchronized, so a reload and a live quote
     * never touch the chart together.
     */
    private void loadKline(String code, String codeName) {
        // One timestamp feeds both the time parameter and the key, so the time and key sent always
        // agree.
        String sign = RequestSigner.getTimestamp(getActivity());
        String url = MarketConfig.getBaseUrl("")
                + "kline.php?excode=PA_EX&code=PA_CODE&type=PA_TYPE&time=PA_TIME&token=PA_TOKEN&key=PA_KEY";
        url = url.replaceFirst("PA_EX", code);
        url = url.replace("PA_CODE", codeName);
        url = url.replace("PA_TYPE", "min1");
        url = url.replace("PA_TIME", sign);
        url = url.replace("PA_TOKEN", MarketConfig.getAppSecret(""));
        // The key is RequestSigner.sign over the exchange code, the signed timestamp, the app
        // secret and the market key, concatenated in that order.
        url = url.replaceFirst(
                "PA_KEY",
                RequestSigner.sign(code + RequestSigner.sign(sign)
                        + MarketConfig.getAppSecret("") + MarketConfig.getMarketKey("")));
        QuoteClient client = new QuoteClient();

        // Blocking network call; any exception it throws reaches the calling task's catch, which
        // logs it and posts message 900.
        List<KData> loaded = client.fetchHistory(url);

        // A null or empty history keeps the last one, leaves the chart unchanged and sends no
        // price to the listener.
        if (loaded == null || loaded.size() < 1)
            return;
        klineList = loaded;

        // Packs the last history bar as a quote, so the same applyQuote path that serves live
        // quotes draws the loaded history and seeds lastTimestamp.
        PriceData pd = new PriceData();
        latestItem = klineList.get(klineList.size() - 1);

        pd.setPriceExcode(code);
        pd.setCode(codeName);
        // Last and close both carry the bar's close, and the volume travels in extraText3, the
        // field applyQuote reads it back from.
        pd.setLast(latestItem.getClose());
        pd.setAverage(latestItem.getAverage());
        pd.setQuoteTime(latestItem.getTimeLong());
        pd.setHigh(latestItem.getHigh());
        pd.setLow(latestItem.getLow());
        pd.setOpen(latestItem.getOpen());
        pd.setExtraText3(latestItem.getVolume());
        pd.setClose(latestItem.getClose());



        applyQuote(pd);

    }

    /**
     * Accepts only quotes for selectedId; a null quote or one for another exchange is dropped
     * before the listener hears anything.
     */
    private synchronized void applyQuote(PriceData pd) {

        if (pd == null || !pd.getPriceExcode().equals(selectedId))
            return;


        listener.onPrice(pd.getLast());
        // Without a loaded history nothing is drawn, although the listener has already received
        // the price above.
        if (this.klineList != null && this.klineList.size() > 0) {

            // Redraws from the full history first, then updateLast overlays the quote as the
            // newest bar.
            this.timeChart.setInitFlag(true);
            this.timeChart.setItems(this.klineList);
            KData item = new KData();
            item.setAverage(pd.getAverage());
            // A quote with no last price falls back to the previous close for the bar's close.
            if(pd.getLast()==null){
                item.setClose(pd.getLastClose());
            }else{
                item.setClose(pd.getLast());
            }
            item.setDate(timeFormatter.formatDateTime(pd.getQuoteTime()));
            item.setTimeLong(pd.getQuoteTime());
            item.setHigh(pd.getHigh());
            item.setLow(pd.getLow());
            item.setOpen(pd.getOpen());
            item.setVolume(pd.getExtraText3());

            timeChart.updateLast(item);
            // reload the kline once more than 60 time units have passed since the last load
            try{
                // Example: the first quote at 1000 sets lastTimestamp to 1000; a quote at 1060
                // does nothing, while 1061 starts KlineTask and moves lastTimestamp to 1061. A
                // non-numeric time is swallowed, which skips the check.
                Long timestamp = Long.parseLong(pd.getQuoteTime());
                if(lastTimestamp==0){
                    lastTimestamp = Long.parseLong(pd.getQuoteTime());
                }else if(timestamp>lastTimestamp+60){
                    startKlineTask(selectedId,stockCode);
                    lastTimestamp=timestamp;
                }
            }catch(Exception e) {}
        }

    }
    /**
     * Created with the Looper current at construction, so handleMessage runs on that thread; for
     * message 903, message.obj must be a PriceData.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {

                case 903:

                        PriceData p = (PriceData) message.obj;
                        // Quotes with no code or with another code are ignored here, before
                        // applyQuote runs its own exchange check.
                        if(p.getCode()==null||!stockCode.equals(p.getCode())) break;
                        applyQuote(p);

                    break;
                case 915:
                    Toast.makeText(getActivity(), "已添加到我的自选中。",
                            Toast.LENGTH_LONG).show();
                    break;
                case 916:
                    Toast.makeText(getActivity(), "我的自选中已有此项。",
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.timeFormatter = new QuoteUtils();

        dataHelper = new OrderRepository(getActivity());
        // rootView outlives view destruction, so a recreated view reuses the chart, and the
        // arguments are read and the first load started only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.m2005_line_time, container, false);
            stockCode = getArguments().getString("code");
            stockName = getArguments().getString("name");
            decimalPlaces = getArguments().getString("decimal");
            selectedId = getArguments().getString("selected");
            this.preferences = getActivity().getSharedPreferences(
                    "optionaldata", Context.MODE_MULTI_PROCESS);
            this.chartContainer = (LinearLayout) rootView
                    .findViewById(R.id.timeviewlayout);
            this.timeChart = new StockChartView(getActivity(), decimalPlaces);
            this.chartContainer.addView(this.timeChart);

            this.timeChart.setPeriodCount(stockCode, String.valueOf("160"));
            startLoadingKline(selectedId, stockCode);
        }
        // A cached view may still be attached to its old container; detaching it avoids the
        // IllegalStateException thrown when a view that has a parent is added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }


    /**
     * First load; KlineProgressTask also tells the host through progressCallback when the load
     * starts and when it ends.
     */
    @SuppressLint("NewApi")
    private void startLoadingKline(String code, String codeName) {
        KlineProgressTask kline = new KlineProgressTask();
        // From Honeycomb on, execute runs tasks one at a time on a shared serial executor; the
        // thread pool lets this load run beside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            kline.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code, codeName);
        } else {
            kline.execute(code, codeName);
        }
    }

    /**
     * Silent reload started from applyQuote; the trailing null parameter is ignored, since only
     * the first two are read.
     */
    @SuppressLint("NewApi")
    private void startKlineTask(String code, String codeName) {
        KlineTask kline = new KlineTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            kline.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code, codeName,null);
        } else {
            kline.execute(code, codeName,null);
        }
    }

    /**
     * Sends handler an empty message with only its what code set.
     */
    private void postMessage(int what) {
        handler.sendEmptyMessage(what);
    }
    /**
     * Load task with no host notification, used for the reloads that applyQuote starts.
     */
    class KlineTask extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... params) {
            return loadInBackground(params);
        }

        /**
         * Exceptions from loadKline, network errors included, are caught here, so the task
         * completes and onPostExecute still runs.
         */
        protected Void loadInBackground(String... params) {
            try {
                loadKline(params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
                postMessage(900);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            finishLoad(result);

        }

        protected void finishLoad(Void result) {
            super.onPostExecute(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }
    /**
     * Load task for the first load; on the main thread, onPreExecute calls
     * progressCallback.onSuccess and onPostExecute calls onFailure, whether or not the load
     * succeeded.
     */
    class KlineProgressTask extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... params) {
            return loadInBackground(params);
        }

        protected Void loadInBackground(String... params) {
            try {
                loadKline(params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
                postMessage(900);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            finishLoad(result);
            progressCallback.onFailure();
        }

        protected void finishLoad(Void result) {
            super.onPostExecute(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressCallback.onSuccess();
        }
    }


}
