/*
 * Drives a screen for placing up/down binary-option orders on five fixed instruments: it shows a
 * price chart, a payout rate, an expiry-time list and an investment amount, then posts the order
 * in the background. onCreate builds the instrument list and the spinners, then starts two
 * AsyncTasks, one for quotes and one for the account balance. The main-thread handler is the hub
 * for everything else. Instrument changes, chart prices, live feed quotes, order results, balance
 * saves and a once-a-minute refresh of balance and expiry times all arrive there as numbered
 * messages. The fields it shares with the tasks include orders, balance, quotes and the selected
 * indexes.
 */
package com.melberex.finance.chart.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a1006.udp.UdpManager;
import com.melberex.finance.alert.sync.UdpClient;
import com.melberex.finance.alert.sync.QuoteClient;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.common.format.Formats;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.m2005.model.BinaryOption;
import com.melberex.finance.m2005.model.Order;
import com.melberex.finance.m2005.model.QueryTemplate;
import com.melberex.finance.m2005.data.OrderRepository;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class M2005MainA extends BaseActivity implements ActionListener, LineTimeFragment.PriceListener {

    /**
     * Chosen in message 3 from formats by the selected instrument's decimal count, and used in
     * message 4 to show the chart's latest price.
     */
    private DecimalFormat priceFormat;
    /**
     * Fixed at two decimals in onCreate, for the potential payout shown with a leading "$".
     */
    private DecimalFormat outputFormat;

    /**
     * Bounds of the expiry list, taken from dataSource for the current timestamp; the list steps
     * from startTime to endTime in increments of 900.
     */
    long startTime, endTime;
    Spinner codeSpinner;
    Spinner expirySpinner;
    /**
     * expiryTimes and expiryLabels are parallel arrays rebuilt together, and selectedExpiryIndex
     * indexes both.
     */
    long[] expiryTimes;
    String[] expiryLabels;
    int selectedExpiryIndex;
    /**
     * The five instruments built in initOrders; selectedCodeIndex comes from the code spinner's
     * position, so the spinner's resource array must list instruments in the same order.
     */
    ArrayList<BinaryOption> orders;
    TextView rateView, potentialView;
    EditText investmentInput;
    ProgressBar progressBar;
    TextView currentRateView;
    FragmentTransaction fragmentTransaction;
    LineTimeFragment timelineFragment;

    /**
     * Recreated on every onResume and paused in onPause.
     */
    UdpManager quoteFeed;
    ArrayAdapter<CharSequence> expiryAdapter;

    int balanceDigits;
    /**
     * Written by QuoteTask on a background thread and read by updateRates once message 1 reaches
     * the main thread.
     */
    List<PriceData> quotes;

    /**
     * Kept as text. validateInvestment compares it with Float.parseFloat, and clamps use only its
     * whole-dollar part before the ".". "10000" is also the fallback whenever a balance request
     * fails.
     */
    String balance = "10000";

    OrderRepository dataSource = null;

    /**
     * Fraction of the stake paid as profit, e.g. 0.77, copied from the selected instrument in
     * message 3.
     */
    float payoutRate = 0f;
    int selectedCodeIndex = 0;
    /**
     * 0 for the up button and 1 for the down button; set just before placeOrder runs.
     */
    int direction = 0;

    /**
     * Pipe-separated codes for the live feed; they match the codes given to orders in initOrders.
     */
    String symbols = "XAU|XAG|EURUSD|AUDUSD|USDJPY";
    private QuoteUtils quoteParser = new QuoteUtils();

    /**
     * Result of the latest validateInvestment call; placeOrder reads it right after calling that
     * method.
     */
    boolean investmentValid = false;

    /**
     * ActionListener callbacks that only toggle the progress bar's visibility.
     */
    @Override
    public void onSuccess() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailure() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Stops the live feed and drops the pending message 5, so the once-a-minute refresh does not
     * run while the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        quoteFeed.pause();
        handler.removeMessages(5);
    }

    /**
     * Builds a fresh feed for the symbol list each time and passes it this handler as its target.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        quoteFeed = new UdpManager(symbols, null, quoteParser, handler);
        UdpClient.setMarketAndStart("");
        quoteFeed.resume();

        // Removing any pending message 5 first leaves exactly one refresh scheduled, first due 60
        // seconds later.
        handler.removeMessages(5);
        handler.sendEmptyMessageDelayed(5, 60000);
    }

    /**
     * Order matters. outputFormat is set before any text change can call updatePotentialOutput.
     * initOrders runs before the code spinner can post message 3, which reads orders.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m2005_main);
        dataSource = new OrderRepository(this);

        progressBar = (ProgressBar) this.findViewById(R.id.pb);
        investmentInput = (EditText) this.findViewById(R.id.m2005_main_et_investment);
        rateView = (TextView) this.findViewById(R.id.m2005_main_tv_rate);
        potentialView = (TextView) this.findViewById(R.id.m2005_main_tv_potential_output);

        codeSpinner = (Spinner) this.findViewById(R.id.m2005_main_spinner_codename);
        expirySpinner = (Spinner) this.findViewById(R.id.m2005_main_spinner_expirytime);
        currentRateView = (TextView) this.findViewById(R.id.m2005_nowvalue);

        // formats[2] is the two-decimal format.
        outputFormat = formats[2];
        selectedCodeIndex = 0;

        setupInvestmentInput();
        initOrders();
        setupCodenameSpinner();
        startQuoteLoad();
        loadBalance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.m2005_main, menu);
        return true;
    }

    /**
     * Home closes the screen. The order menu opens the personal centre with the instrument list
     * and current balance, the same extras the confirmation dialog's check-order button sends.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_m2005_binary_order:
                Intent intent = new Intent(M2005MainA.this, M2005PersonalCenter.class);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("binary", orders);
                bundle.putString("balance", balance);
                intent.putExtras(bundle);

                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * onclick listener.
     *
     * @param v view component to generate click.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.m2005_main_minus_investment:
                adjustInvestment(-5);
                break;

            case R.id.m2005_main_plus_investment:
                adjustInvestment(5);
                break;

            case R.id.m2005_main_btn_down:
                direction = 1;

                if (NetworkUtil.isNetworkAvailable(this)) {
                    placeOrder();
                } else {
                    Toast.makeText(this, "下单前请检查网络连接！", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.m2005_main_btn_up:
                direction = 0;

                if (NetworkUtil.isNetworkAvailable(this)) {
                    placeOrder();
                } else {
                    Toast.makeText(this, "下单前请检查网络连接！", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Initialize financial codes.
     */
    public synchronized void initOrders() {
        orders = new ArrayList<>();
        BinaryOption order = new BinaryOption();

        order.setCode("XAU");
        order.setName("现货黄金");
        order.setMarketCode("WGJS");
        order.setMarketName("贵金属");
        order.setPayoutRate(0.77f);
        order.setRateText("77%");
        order.setDecimal("2");
        order.setPrice("");

        orders.add(order);

        order = new BinaryOption();

        order.setCode("XAG");
        order.setName("现货白银");
        order.setMarketCode("WGJS");
        order.setMarketName("贵金属");
        order.setPayoutRate(0.77f);
        order.setRateText("77%");
        order.setDecimal("2");
        order.setPrice("");

        orders.add(order);

        order = new BinaryOption();
        order.setCode("EURUSD");
        order.setName("欧元美元");
        order.setMarketCode("WH");
        order.setMarketName("货币");
        order.setPayoutRate(0.8f);
        order.setRateText("80%");
        order.setDecimal("4");
        order.setPrice("");

        orders.add(order);

        order = new BinaryOption();

        order.setCode("AUDUSD");
        order.setName("澳元美元");
        order.setMarketCode("WH");
        order.setMarketName("货币");
        order.setPayoutRate(0.78f);
        order.setRateText("78%");
        order.setDecimal("4");
        order.setPrice("");
        orders.add(order);

        order = new BinaryOption();

        order.setCode("USDJPY");
        order.setName("美元日元");
        order.setMarketCode("WH");
        order.setMarketName("货币");
        order.setPayoutRate(0.77f);
        order.setRateText("77%");
        order.setDecimal("2");
        order.setPrice("");
        orders.add(order);
    }

    /**
     * Setup codeName spinner.
     */
    public void setupCodenameSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.m2005_main_codename, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        codeSpinner.setAdapter(adapter);
        codeSpinner.setSelection(0);
        codeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedCodeIndex = position;
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Setup expiry time spinner.
     */
    public void setupExpirySpinner() {
        String now = RequestSigner.getTimestamp(this);

        startTime = dataSource.getStartTime(now);
        endTime = dataSource.getEndTime(now);

        List<Long> timeList = new ArrayList<>();
        for (long i = startTime; i <= endTime; i = i + 900) {
            timeList.add(i);
        }

        int timeLength = timeList.size();
        expiryTimes = new long[timeLength];
        expiryLabels = new String[timeLength];

        for (int i = 0; i < timeLength; i++) {
            expiryTimes[i] = timeList.get(i);
            expiryLabels[i] = RequestSigner.formatWithPattern(String.valueOf(expiryTimes[i]), "HH:mm");
        }

        expiryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, expiryLabels);
        expiryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        expirySpinner.setAdapter(expiryAdapter);
        expirySpinner.setSelection(0);
        expirySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedExpiryIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Expiry valid indicator
     *
     * @return true if the selected expiry time is more than 300 seconds away, otherwise false
     */
    public boolean isExpiryValid() {
        long nowTime = Long.parseLong(RequestSigner.getTimestamp(M2005MainA.this));
        if (selectedExpiryIndex >= expiryTimes.length) {
            return false;
        }
        return ((expiryTimes[selectedExpiryIndex] - nowTime) > 300);
    }

    /**
     * Calculates potential output.
     */
    public void updatePotentialOutput() {
        float principal = 0f;
        float profit = 0f;
        float cash = 0f;
        if (!investmentInput.getText().toString().equals("")) {
            principal = Float.parseFloat(investmentInput.getText().toString());
        }

        profit = principal * payoutRate;
        cash = principal + profit;

        potentialView.setText("$" + outputFormat.format(cash));

        if(potentialView.getText().toString().length() > 8) {
            potentialView.setTextSize(20);
        } else {
            potentialView.setTextSize(25);
        }
    }

    /**
     * setup investment input.
     */
    public void setupInvestmentInput() {
        investmentInput.setText("25");
        investmentInput.setCursorVisible(false);
        investmentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each setText in this block fires afterTextChanged again, so the checks rerun on
                // the new text. One leading "0" or "-" is stripped, e.g. "025" becomes "25". Text
                // with more characters than the balance string is replaced by the whole-dollar
                // balance; with "10000", typing "123456" gives "10000". Clearing the field puts
                // "25" back.
                if (s != null && !s.toString().equals("")) {
                    if (s.toString().startsWith("0")) {
                        investmentInput.setText(s.toString().replaceFirst("0", ""));
                    }

                    if (s.toString().startsWith("-")) {
                        investmentInput.setText(s.toString().replaceFirst("-", ""));
                    }

                    if (s.toString().length() > String.valueOf(balance).length()) {
                        investmentInput.setText(balance.split("\\.")[0]);
                    }

                    updatePotentialOutput();

                } else {
                    investmentInput.setText("25");
                }
            }

        });

        // The cursor stays hidden until the field is tapped.
        investmentInput.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                investmentInput.setCursorVisible(true);
            }

        });
    }

    /**
     * Adjust invest amounts.
     */
    public void adjustInvestment(int amount) {
        if (investmentInput.getText().toString().equals("")) {
            investmentInput.setText("25");
        } else {
            int invest = Integer.parseInt(investmentInput.getText().toString());
            invest += amount;
            investmentInput.setText(String.valueOf(invest));
            validateInvestment();
        }
    }

    /**
     * Replaces the chart with a new fragment for the instrument at index which, passing its code,
     * name, decimal count and market code as "selected". The field keeps the fragment so message
     * 903 can forward quotes to it.
     */
    private void showTimelineFragment(int which) {
        timelineFragment = new LineTimeFragment();

        Bundle args = new Bundle();

        args.putString("code", orders.get(which).getCode());
        args.putString("name", orders.get(which).getName());
        args.putString("decimal", orders.get(which).getDecimal());
        args.putString("selected", orders.get(which).getMarketCode());

        timelineFragment.setArguments(args);

        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.m2005_timeline_fragment, timelineFragment);
        fragmentTransaction.commit();
    }

    /**
     * Validate investment amounts.
     */
    public void validateInvestment() {
        if (investmentInput.getText().toString().equals("") || balance.equals("")) {
            investmentValid = false;
            return;
        } else {
            int invest = Integer.parseInt(investmentInput.getText().toString());

            if (invest < 25) {
                investmentInput.setText("25");
                Toast.makeText(this, "投资金额不能少于25美金！", Toast.LENGTH_LONG).show();
                investmentValid = false;
            } else if (invest > Float.parseFloat(balance)) {
                investmentInput.setText(balance.split("\\.")[0]);
                Toast.makeText(this, "投资金额不能超过您的余额！", Toast.LENGTH_LONG).show();
                investmentValid = false;
            } else if (invest > 1500) {
                investmentInput.setText("1500");
                Toast.makeText(this, "投资金额不能超过1500$！", Toast.LENGTH_LONG).show();
                investmentValid = false;
            } else {
                updatePotentialOutput();
                investmentValid = true;
            }
        }
    }

    /**
     * Created during construction on the main thread, so every message, including those posted
     * from tasks and the chart, is handled on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateRates();
                    break;

                // Order accepted: shows the confirmation dialog. Continue rebuilds the expiry
                // list, since time has moved on. Check order opens the personal centre with the
                // updated balance.
                case 2:
                    Order order = (Order) msg.obj;
                    final OrderOkDialog orderOkDialog = new OrderOkDialog(M2005MainA.this,
                            R.style.dialog_translucent);

                    String formattedTime = RequestSigner.formatWithPattern(order.getExpiryTime(), "yy-MM-dd HH:mm");

                    orderOkDialog.setOrderDetails(order.getName(), formattedTime, order.getAmount(),
                            order.getPotentialOutput(), order.getPrice());
                    orderOkDialog.show();

                    TextView continueBtn = (TextView) orderOkDialog.findViewById(R.id.m2005_dialog_continue);
                    TextView checkOrderBtn = (TextView) orderOkDialog.findViewById(R.id.m2005_dialog_check_order);

                    continueBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            orderOkDialog.dismiss();
                            setupExpirySpinner();
                        }
                    });

                    checkOrderBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            orderOkDialog.dismiss();
                            Intent intent = new Intent(M2005MainA.this, M2005PersonalCenter.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("binary", orders);
                            bundle.putString("balance", balance);
                            intent.putExtras(bundle);

                            startActivity(intent);
                        }
                    });

                    // Pushes the next balance and expiry refresh to 5 minutes after a successful
                    // order, replacing the pending one-minute refresh.
                    handler.removeMessages(5);
                    handler.sendEmptyMessageDelayed(5, 5 * 60 * 1000);
                    break;

                case 3:
                    // The decimal string must be 0 to 4 to index formats.
                    priceFormat = formats[Integer.parseInt(orders.get(selectedCodeIndex).getDecimal())];
//				to update rate text .
                    rateView.setText(orders.get(selectedCodeIndex).getRateText());
                    payoutRate = orders.get(selectedCodeIndex).getPayoutRate();
                    // Clearing the price makes placeOrder refuse until the new chart sends a price
                    // through onPrice. The amount resets to 25 and the expiry list and chart are
                    // rebuilt for the new instrument.
                    currentRateView.setText("");
                    investmentInput.setText("25");
                    setupExpirySpinner();
                    showTimelineFragment(selectedCodeIndex);
                    break;

                case 4:
                    // The chart's price arrives as text and is reformatted with the selected
                    // instrument's decimal count.
                    String price = String.valueOf(msg.obj);
                    currentRateView.setText(String.valueOf(priceFormat
                            .format(Float.parseFloat(price))));
                    break;

                case 5:    // update investment money
                    loadBalance();
                    setupExpirySpinner();
                    // Reschedules itself, so the refresh repeats every minute until onPause
                    // removes it.
                    handler.sendEmptyMessageDelayed(5, 60 * 1000);
                    break;

                case 6:
                    // Persists the balance under "balance" in the "user_balance" preferences.
                    // MODE_MULTI_PROCESS lets other processes read the latest value, and commit
                    // writes it synchronously.
                    SharedPreferences sharedPreferences = getSharedPreferences("user_balance", MODE_MULTI_PROCESS);
                    Editor preferencesEditor = sharedPreferences.edit();
                    preferencesEditor.putString("balance", balance).commit();
                    break;

                // Each quote from the feed is applied to orders on the main thread, where orders
                // is also read and parceled. UdpClient has one static socket, so
                // this feed is the screen's only one and hands each quote on to the chart too.
                case 903:
                    final PriceData data = (PriceData) msg.obj;
                    // The chart only exists after the first message 3, hence the null check.
                    if (timelineFragment != null) {
                        timelineFragment.handler.obtainMessage(903, data).sendToTarget();
                    }
                    updateOrderPrice(data);
                    break;
            }
        }
    };

    /**
     * Fetches quotes off the main thread. Any exception is printed and swallowed, and message 1 is
     * posted whether or not quotes were loaded.
     */
    class QuoteTask extends AsyncTask<String, Object, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                fetchQuotes();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * private method to load quotes.
     */
    private void startQuoteLoad() {
        QuoteTask task = new QuoteTask();
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * private method to fetch quotes.
     */
    private void fetchQuotes() {
        String now = RequestSigner.getTimestamp(this);
        String key = "custom";

        String sign = RequestSigner.sign(key + RequestSigner.sign(now) + MarketConfig.getAppSecret("") + MarketConfig.getMarketKey(""));

        String url = (MarketConfig.getBaseUrl("") + QueryTemplate.template).replace("|", "%7C").replaceFirst("PA_TIME", now).replaceFirst("PA_KEY", sign);
        QuoteClient client = new QuoteClient();

        quotes = client.fetchQuotes(url);
    }

    /**
     * Updates the price of the binary option matching the received quote.
     *
     * @param quote received quote
     */
    public void updateOrderPrice(PriceData quote) {
        if (orders != null && orders.size() > 0) {
            for (int i = 0; i < orders.size(); i++) {
                if (quote.getCode().equals(orders.get(i).getCode())) {
                    orders.get(i).setPrice(quote.getPrice());
                }
            }
        }
    }

    /**
     * update rates.
     */
    public void updateRates() {

        if (quotes != null && quotes.size() > 0) {
            synchronized (this) {
                for (int i=0; i<quotes.size(); i++) {
                    PriceData quote = quotes.get(i);
                    for (int j=0; j<orders.size(); j++) {
                        if (quote.getCode().equals(orders.get(j).getCode())) {
                            orders.get(j).setDecimal(quote.getDecimal());
                            orders.get(j).setPrice(quote.getPrice());
                        }
                    }
                }
            }
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * The index equals the number of decimal places, 0 through 4.
     */
    private DecimalFormat[] formats = new DecimalFormat[] {
            Formats.noDecimals,
            Formats.oneDecimal,
            Formats.twoDecimals,
            Formats.threeDecimals,
            Formats.fourDecimals
    };

    /**
     * The expiry is checked first. An expired choice shows a dialog and rebuilds the list.
     * validateInvestment may clamp the amount and block the order, and an empty price blocks it
     * too. The order records the price as the displayed, formatted text and the amount as typed.
     */
    public void placeOrder() {

        if (isExpiryValid()) {

            synchronized (this) {
                validateInvestment();
            }

            if (investmentValid) {
                if (currentRateView.getText().toString().equals("")) {
                    Toast.makeText(this, "最新价格不可靠，请稍后再试！", Toast.LENGTH_LONG).show();
                } else {
                    Order order = new Order();
                    order.setCode(orders.get(selectedCodeIndex).getCode());
                    order.setName(orders.get(selectedCodeIndex).getName());
                    order.setMarketCode(orders.get(selectedCodeIndex).getMarketCode());
                    order.setMarketName(orders.get(selectedCodeIndex).getMarketName());
                    order.setDirection(direction);
                    order.setExpiryTime(String.valueOf(expiryTimes[selectedExpiryIndex]));
                    order.setPrice(currentRateView.getText().toString());
                    order.setAmount(investmentInput.getText().toString());

                    String cashTxt = potentialView.getText().toString();
                    // Drops the "$" that updatePotentialOutput puts in front, so "$44.25" is
                    // stored as "44.25".
                    order.setPotentialOutput(cashTxt.substring(1, cashTxt.length()));

                    Toast.makeText(this, "您的订单正在提交，请稍后...", Toast.LENGTH_LONG).show();

                    submitOrder(order);
                }
            }
        } else {
            showErrorDialog("到期时间已过期,不可下单！");
            setupExpirySpinner();
        }
    }

    /**
     * submit orders.
     */
    public void submitOrder(Order order) {
        OrderTask task = new OrderTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, order);
        } else {
            task.execute(order);
        }
    }

    /**
     * Keeps the submitted order so onPostExecute can pass it to message 2.
     */
    class OrderTask extends AsyncTask<Order, Object, String> {

        Order order = null;

        @Override
        protected String doInBackground(Order... params) {

            return sendOrder(params);
        }

        protected String sendOrder(Order... params) {
            order = params[0];

            return dataSource.postOrder(order);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // "error" from postOrder is ignored without feedback. Code 0 takes the new balance
            // from the response and shows the confirmation. Any other code shows the server's
            // message in a dialog.
            if (!result.equals("error")) {
                if (dataSource.parseCode(result) == 0) {
                    balance = dataSource.parseBalance(result);

                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = order;
                    handler.sendMessage(msg);
                } else {
                    String errorMsg = dataSource.parseMessage(result);
                    showErrorDialog(errorMsg);
                }
            }
        }

    }


    /**
     * Shows error dialog.
     *
     * @param error error string.
     */
    public void showErrorDialog(String error) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(error)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();

            alertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Price listener.
     *
     * @param   currentPrice current rate price.
     */
    @Override
    public void onPrice(String currentPrice) {
        Message msg = new Message();
        msg.obj = currentPrice;
        msg.what = 4;
        handler.sendMessage(msg);
    }

    /**
     * Requests the balance in the background. A non-zero code or "error" falls back to "10000".
     * Every outcome then posts message 6, so the value in use is always saved.
     */
    class BalanceTask extends AsyncTask<Void, Object, String> {

        @Override
        protected String doInBackground(Void... params) {
            return fetchBalance(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleBalance(result);
        }

        protected String fetchBalance(Void... params) {
            return dataSource.requestBalance();
        }

        protected void handleBalance(String result) {
            super.onPostExecute(result);

            if (!result.equals("error")) {
                if (dataSource.parseCode(result) == 0) {
                    balance = dataSource.parseBalance(result);
                    balanceDigits = String.valueOf(balance).length();
                } else {
                    balance = "10000";
                    balanceDigits = String.valueOf(balance).length();
                }
            } else {
                balance = "10000";
                balanceDigits = String.valueOf(balance).length();
            }

            handler.sendEmptyMessage(6);
        }
    }

    /**
     * to get current balance.
     */
    public synchronized void loadBalance() {
        BalanceTask task = new BalanceTask();

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

}
