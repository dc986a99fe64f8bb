/*
 * Lists the user's closed trade records for one market, fetched in the background and filtered on
 * the UI thread. LoadTask calls TradingClient.getOrderList and stores the result in the shared
 * rawRecords field. onPostExecute then posts message 902, so messageHandler runs refreshList.
 * refreshList parses each raw line into a TradeItem, formats it into a map, and keeps in records
 * only the rows that pass the exchange, buy/sell and date filters. HistoryAdapter reads records
 * directly, so the notifyDataSetChanged at the end of refreshList is what redraws the list.
 * Picking a date or swiping down starts another load.
 */
package com.melberex.finance.trading.tactivitys;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.m1006.calendar.CalendarEvent;
import com.melberex.finance.trading.data.DecimalFormats;
import com.melberex.finance.trading.data.TradeItem;
import com.melberex.finance.trading.errors.PrefsHelper;
import com.melberex.finance.trading.errors.RecordParser;
import com.melberex.finance.trading.errors.TradingClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tab_HistoryA extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ListView listView;
    private Button searchButton;
    private LayoutInflater inflater;
    /**
     * Raw lines from the server. LoadTask writes them on a worker thread, and refreshList reads
     * them on the UI thread after the task has finished.
     */
    private ArrayList<String> rawRecords;
    /**
     * Rows shown by HistoryAdapter. They stay null until the first refreshList, and getCount
     * treats null as zero rows.
     */
    private List<Map<String, Object>> records;
    private String username;
    private ArrayList<TradeItem> trades;
    private SwipeRefreshLayout refreshLayout;
    private String marketCode;
    private PrefsHelper marketHelper;
    private String[] productCodes;
    private ProgressDialog progressDialog;
    private String[] buySellOptions;
    /**
     * Empty means no date has been picked, and refreshList then keeps rows from every day.
     * Otherwise it holds the output of formatDate.
     */
    private String selectedDate = "";
    private int year;
    private int month;
    private int day;
    private List<CalendarEvent> orders;
    /**
     * "all" keeps every product code; any other value must equal the row's code, ignoring case.
     */
    private String exchangeFilter = "all";
    /**
     * "2" keeps both sides. Any other value must equal the row's buy/sell field exactly; getView
     * shows "0" and "1" as the two sides.
     */
    private String buySellFilter = "2";
    private QuoteUtils quoteUtils = new QuoteUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_tab_ttrade);
        listView = (ListView) findViewById(R.id.callistview);
        searchButton = (Button) findViewById(R.id.searchbtn);
        // Seeds year, month and day so the date picker first opens on today. The month is
        // zero-based, as Calendar returns it.
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        day = today.get(Calendar.DAY_OF_MONTH);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        username = getIntent().getStringExtra("username");
        marketCode = getIntent().getStringExtra("marketcode");
        marketHelper = new PrefsHelper();
        productCodes = PrefsHelper.readSettingKeys(this, marketCode);
        buySellOptions = getResources().getStringArray(R.array.tab_ttrade_spinner_buysell);
        initRefresh();
        initProgressDialog();
        // The first load passes a null date; the task ignores its date argument either way, and
        // refreshList keeps the rows of selectedDate.
        loadRecords(null);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.searchbtn:
                showDatePicker();
                break;
            case R.id.backbtn:
                // getParent is the hosting activity when this one runs as an embedded tab, and
                // back is handed to it.
                getParent().onBackPressed();
                break;
            default:
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves selectedDate under the key "date".
        outState.putString("date", selectedDate);
    }

    private void showDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The fields are updated before the equality check. Even a repeated pick therefore
                // makes the dialog reopen on that date next time.
                Tab_HistoryA.this.year = year;
                Tab_HistoryA.this.month = month;
                Tab_HistoryA.this.day = day;
                // 如果相同日期，啥也不干
                if (formatDate(Tab_HistoryA.this.year, Tab_HistoryA.this.month, Tab_HistoryA.this.day).equals(Tab_HistoryA.this.selectedDate)) {
                    return;
                }

                // selectedDate must be set before loading. refreshList runs after the task and
                // filters on this field, not on the argument passed to loadRecords.
                Tab_HistoryA.this.selectedDate = formatDate(Tab_HistoryA.this.year, Tab_HistoryA.this.month, Tab_HistoryA.this.day);
                loadRecords(Tab_HistoryA.this.selectedDate);
                searchButton.setText(Tab_HistoryA.this.selectedDate);
            }
        }, year, month, day);
        dialog.show();
    }

    /**
     * Turns the picker's zero-based month into a zero-padded yyyy-MM-dd string. monthOfYear 8
     * gives "-09", 9 gives "-10", and day 5 gives "-05". refreshList compares the result with the
     * start of each record's close time.
     */
    private String formatDate(int year, int monthOfYear, int dayOfMonth) {
        String dateStr;
        if (monthOfYear < 9) {
            dateStr = year + "-0" + (1 + monthOfYear);
        } else {
            dateStr = year + "-" + (1 + monthOfYear);
        }
        if (dayOfMonth < 10) {
            dateStr += "-0" + dayOfMonth;
        } else {
            dateStr += "-" + dayOfMonth;
        }
        return dateStr;
    }

    private void initRefresh() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary2));
        // The adapter is attached before any data exists; getCount returns 0 while records is
        // null.
        HistoryAdapter adapter = new HistoryAdapter();
        listView.setAdapter(adapter);
    }

    public void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("数据刷新中...");
        progressDialog.setCancelable(true);
    }

    private void loadRecords(String date) {
        LoadTask task = new LoadTask();
        // From API 11, plain execute queues tasks behind any other AsyncTask in the process, so
        // the thread pool executor is used instead. Lower API levels use execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, date, null, null);
        } else {
            task.execute(date, null, null);
        }
    }

    /**
     * Caches a row's TextViews in the view's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        public TextView codeText;
        public TextView profitLossText;
        public TextView buySellText;
        public TextView unitsText;
        public TextView closePriceText;
        public TextView closeTimeText;
        public TextView ticketIdText;
        public TextView commissionText;
    }

    class LoadTask extends AsyncTask<String, Integer, Void> {

        protected Void doInBackground(String... strings) {
            try {
                TradingClient client = new TradingClient(getApplicationContext(), marketCode);
                // If getOrderList throws, this assignment never happens, and rawRecords keeps the
                // data from the previous load.
                rawRecords = client.getOrderList(username, "3");
            } catch (Exception e) {
                postMessage(900);
            }
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread once doInBackground returns, whether or not the fetch
            // succeeded.
            finishLoading(aVoid);
        }

        protected void finishLoading(Void aVoid) {
            super.onPostExecute(aVoid);
            refreshLayout.setRefreshing(false);
            // Posted even after a failure. refreshList then works from whatever rawRecords already
            // held, which is null if the first load failed.
            postMessage(902);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the swipe spinner for every load, including the first one from onCreate and
            // each date pick.
            refreshLayout.setRefreshing(true);
        }
    }

    /**
     * Created on the main thread, so both the toast and refreshList run on the UI thread. 900
     * reports a failed fetch, and 902 rebuilds the list.
     */
    final Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 900:
                    Toast.makeText(getApplicationContext(), "数据加载失败，请稍候重试", Toast.LENGTH_SHORT).show();
                    break;
                case 902:
                    refreshList();
                    if (orders != null && orders.size() == 0) {

                    }
                    break;
            }
        }
    };

    private void postMessage(int what) {
        messageHandler.sendEmptyMessage(what);
    }

    public void refreshList() {
        // rawRecords is null only when no load has succeeded yet. In that case message 901 is
        // posted, and messageHandler has no case for it.
        if (rawRecords != null) {
            trades = new ArrayList<>();
            RecordParser parser = new RecordParser();
            for (String data : rawRecords) {
                // Only lines that contain "|" after their first character are parsed. Lines
                // without "|" and lines that start with "|" are skipped.
                if (data.indexOf("|") > 0) {
                    TradeItem item = parser.parseTrade(data);
                    trades.add(item);
                }
            }
            // Rows are rebuilt from every parsed trade on each call, so filter values are applied
            // at the next refresh.
            records = new ArrayList<>();
            for (int i = 0; i < trades.size(); i++) {
                Map<String, Object> dataMap = new HashMap<>();
                TradeItem item = trades.get(i);
                String code = item.getCode();
                String buySell = item.getBuySell();
                dataMap.put("id", item.getId());
                dataMap.put("tradeid", item.getTradeId());
                dataMap.put("ticketid", item.getTicketId());
                dataMap.put("ordertype", item.getOrderType());
                dataMap.put("closetime", item.getCloseTime());
                dataMap.put("code", code);
                dataMap.put("buysell", buySell);
                // These fields go through Double.parseDouble before formatting. A non-numeric
                // value throws NumberFormatException out of refreshList on the UI thread.
                dataMap.put("units", DecimalFormats.PRICE_0_DIGITS.format(Double.parseDouble(item.getUnits())));
                dataMap.put("openprice", DecimalFormats.PRICE_2_DIGITS.format(Double.parseDouble(item.getOpenPrice())));
                dataMap.put("closeprice", DecimalFormats.PRICE_2_DIGITS.format(Double.parseDouble(item.getClosePrice())));
                dataMap.put("profitloss", item.getProfitLoss());
                dataMap.put("commission", item.getCommission());
                dataMap.put("keepprice", DecimalFormats.PRICE_2_DIGITS.format(Double.parseDouble(item.getKeepPrice())));
                // A row is kept only if the exchange filter, the buy/sell filter and the picked
                // date (none picked keeps every day) all match.
                if ("all".equalsIgnoreCase(exchangeFilter) || exchangeFilter.equalsIgnoreCase(code)) {
                    if ("2".equals(buySellFilter) || buySellFilter.equals(buySell)) {
                        // Matches on a prefix: a close time kept for a picked day starts with the
                        // same yyyy-MM-dd string that formatDate produced.
                        if (selectedDate.isEmpty() || item.getCloseTime().startsWith(selectedDate))
                            records.add(dataMap);
                    }
                }
            }
        } else {
            postMessage(901);
        }
        HistoryAdapter adapter = (HistoryAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        TMainA.selectFirstTab();
    }

    /**
     * Opaque gray, with red, green and blue all set to 116.
     */
    int textColor = Color.argb(255, 116, 116, 116);

    private class HistoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records != null ? records.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.t_ttradeitem, null);
                holder.codeText = (TextView) convertView.findViewById(R.id.code_tv);
                holder.profitLossText = (TextView) convertView.findViewById(R.id.profitloss_tv);
                holder.buySellText = (TextView) convertView.findViewById(R.id.buysell_tv);
                holder.unitsText = (TextView) convertView.findViewById(R.id.units_tv);
                holder.closePriceText = (TextView) convertView.findViewById(R.id.closeprice_tv);
                holder.closeTimeText = (TextView) convertView.findViewById(R.id.closetime_tv);
                holder.ticketIdText = (TextView) convertView.findViewById(R.id.ticketid_tv);
                holder.commissionText = (TextView) convertView.findViewById(R.id.commission_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.codeText.setText((String) records.get(position).get("code"));

            String profitLoss = (String) records.get(position).get("profitloss");
            holder.profitLossText.setText(profitLoss);
            // Any value not above zero, including exactly zero, gets down_color. A non-numeric
            // profitloss throws at this parse.
            if (Double.parseDouble(profitLoss) > 0) {
                holder.profitLossText.setTextColor(getResources().getColor(R.color.up_color));
            } else {
                holder.profitLossText.setTextColor(getResources().getColor(R.color.down_color));
            }
            String buySell = (String) records.get(position).get("buysell");
            // Only "0" and "1" set the text. For any other value, a recycled row keeps the text
            // from the row it showed last.
            if ("0".equals(buySell)) {
                holder.buySellText.setText("买");
            } else if ("1".equals(buySell)) {
                holder.buySellText.setText("卖");
            }
            holder.unitsText.setText((String) records.get(position).get("units"));
            holder.closePriceText.setText((String) records.get(position).get("closeprice"));
            holder.closeTimeText.setText((String) records.get(position).get("closetime"));
            holder.ticketIdText.setText((String) records.get(position).get("ticketid"));
            holder.commissionText.setText((String) records.get(position).get("commission"));
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // selectedDate is passed only as the task argument; the filter still reads the field.
        loadRecords(selectedDate);
    }
}
