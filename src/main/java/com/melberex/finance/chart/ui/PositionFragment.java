/*
 * Shows a paged list of binary-option orders, either open positions (positionState 0) or settled
 * ones, and keeps open positions' current prices live. Pages come from OrderRepository through an
 * AsyncTask: loadOrders(0) fetches the first page, and tapping the list footer fetches the next
 * one keyed by the last loaded order's id. Each page is appended to the shared orders list, and
 * prices are then reformatted at the precision taken from the matching binaryOptions entry. While
 * an open-position view is resumed, a UdpManager feed posts quotes to handler, which updates
 * matching orders and then refreshes the adapter. The orders list, the formatter field and the
 * loading flag are shared by the task callbacks, the click listener and the quote path.
 */
package com.melberex.finance.chart.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.common.format.Formats;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.a1006.udp.UdpManager;
import com.melberex.finance.m2005.model.BinaryOption;
import com.melberex.finance.m2005.model.Order;
import com.melberex.finance.m2005.data.OrderRepository;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment's arguments must hold an int under position_state and a parcelable list under
 * binary before onCreateView runs, because both are read without a null check.
 */
public class PositionFragment extends Fragment {

    LayoutInflater inflater;
    ListView listView;
    OrderAdapter adapter;

    /**
     * 0:当前持仓;1.历史持仓;
     */
    int positionState;

    /**
     * Only grows by appending each loaded page. It is both the adapter's data and the list that
     * quotes update in place.
     */
    List<Order> orders;

    OrderRepository orderRepository;

    UdpManager quoteFeed;
    /**
     * Supplies, per code, the decimal index and a starting price applied to matching orders after
     * each page loads.
     */
    ArrayList<BinaryOption> binaryOptions;

    /**
     * 上拉加载底部图标
     */
    private TextView footerText;
    private ProgressBar footerProgress;
    /**
     * True from loadOrders until the task's onPostExecute, so a footer tap during a request does
     * not start a second one.
     */
    private boolean loading;

    String[] symbols = {"XAU", "XAG", "EURUSD", "AUDUSD", "USDJPY"};
    /**
     * The same five codes as symbols, joined with |, in the form passed to UdpManager.
     */
    String symbolList = "XAU|XAG|EURUSD|AUDUSD|USDJPY";
    /**
     * Scratch value reassigned for each matching order before that order's prices are formatted.
     */
    private DecimalFormat formatter;

    /**
     * 更新现价的handler
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Quote messages from the feed are formatted and applied on the handler's thread.
                // Only the 0x6F message that follows touches the adapter.
                case 0x387:
                    final PriceData priceData = (PriceData) msg.obj;
                    onQuoteReceived(priceData);
                    break;

                case 0x6F:
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Indexed by an order's decimal index: 0 picks noDecimals and 4 picks fourDecimals. An index
     * outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    private DecimalFormat[] formats = {Formats.noDecimals, Formats.oneDecimal,
            Formats.twoDecimals, Formats.threeDecimals, Formats.fourDecimals};

    public void onResume() {
        super.onResume();
        if (positionState == 0) {
            // A new feed is built on every resume of an open-position view, routing quotes parsed
            // by quoteParser to handler.
            quoteFeed = new UdpManager(symbolList, null, quoteParser, handler);
            com.melberex.finance.alert.sync.UdpClient.setMarketAndStart("");
            quoteFeed.resume();
        }
    }

    public void onPause() {
        super.onPause();
        // Only the open-position view created a feed in onResume, so only it has one to pause.
        if (positionState == 0)
            quoteFeed.pause();
        else
            return;
    }

    private QuoteUtils quoteParser = new QuoteUtils();

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.m2005_position_fragment,
                container, false);

        orders = new ArrayList<Order>();
        this.inflater = getActivity().getLayoutInflater();
        orderRepository = new OrderRepository(getActivity());

        Bundle bundle = getArguments();
        // getInt on a null Bundle throws, so the arguments are required.
        positionState = bundle.getInt("position_state");

        binaryOptions = bundle.getParcelableArrayList("binary");

        adapter = new OrderAdapter(getActivity());
        listView = (ListView) layout.findViewById(R.id.m2005_lv_positions);
        /**
         * 将上拉加载加入listview
         */
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewF = layoutInflater.inflate(R.layout.a0000_list_footer, null, false);
        footerText = (TextView) viewF.findViewById(R.id.newsmore);
        footerProgress = (ProgressBar) viewF.findViewById(R.id.newsmore_pb);
        footerProgress.setVisibility(View.GONE);
        // The footer is added before setAdapter, so the list wraps the adapter and places the
        // footer after the last order.
        listView.addFooterView(viewF);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Any exception, such as a non-numeric order id, is swallowed, and no page is
                // requested.
                try {
                /* 实现上拉加载 */
                    if (orders.size() > 0 && !loading
                            && orders.size() == position) {

                        int order_id = Integer.parseInt(orders.get(position - 1).getOrderId());
                        loadOrders(order_id);
                    }
                } catch (Exception e) {
                }
            }
        });

        // The first page is requested with 0 as the cursor.
        loadOrders(0);

        return layout;
    }

    /**
     * 加载订单
     *
     * @param orderId
     */
    private void loadOrders(int orderId) {
        // Set before the task starts so footer taps are ignored until onPostExecute clears it.
        loading = true;
        OrderLoadTask orderLoadTask = new OrderLoadTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // queueing behind them on the serial executor that execute() uses.
            orderLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{orderId});
        } else {
            orderLoadTask.execute(orderId);
        }
    }

    /**
     * 单据详情适配器
     */
    private class OrderAdapter extends BaseAdapter {

        public OrderAdapter(Context instance) {
        }

        @Override
        public int getCount() {
            // The footer is not counted here; the ListView adds it around this count.
            return orders != null ? orders.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // Rows are only built when at least one order exists.
                if (position >= 0 && orders.size() > 0) {
                    ViewHolder viewHolder = null;
                    // A fresh row inflates the layout and caches its views in a ViewHolder tag. A
                    // recycled row reuses that tag, so every field below must be set again for
                    // each position.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.m2005_order_item, null);

                        viewHolder = new ViewHolder();
                        viewHolder.layout = (TableLayout) convertView.findViewById(R.id.m2005_layout_order);
                        viewHolder.codeName = (TextView) convertView.findViewById(R.id.m2005_order_item_codename);
                        viewHolder.orderId = (TextView) convertView.findViewById(R.id.m2005_order_item_id);
                        viewHolder.price = (TextView) convertView.findViewById(R.id.m2005_order_item_price);
                        viewHolder.orderPrice = (TextView) convertView.findViewById(R.id.m2005_order_item_orderprice);
                        viewHolder.orderTime = (TextView) convertView.findViewById(R.id.m2005_order_item_ordertime);
                        viewHolder.investment = (TextView) convertView.findViewById(R.id.m2005_order_item_investment);
                        viewHolder.expiryTime = (TextView) convertView.findViewById(R.id.m2005_order_item_expirytime);
                        viewHolder.payout = (TextView) convertView.findViewById(R.id.m2005_order_item_payout);
                        viewHolder.payoutName = (TextView) convertView.findViewById(R.id.m2005_order_item_payout_name);
                        viewHolder.nowPriceName = (TextView) convertView.findViewById(R.id.m2005_order_item_nowprice_name);
                        viewHolder.directionIcon = (ImageView) convertView.findViewById(R.id.m2005_order_item_iv_up_down);
                        viewHolder.orderResult = (TextView) convertView.findViewById(R.id.m2005_order_win);
                        convertView.setTag(viewHolder);

                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    try {

                        viewHolder.codeName.setText(orders.get(position).getCodeName());

                        viewHolder.orderId.setText(orders.get(position).getOrderId());

                        viewHolder.orderPrice.setText(orders.get(position).getOrderPrice());

                        viewHolder.orderTime.setText(RequestSigner.formatWithPattern(
                                orders.get(position).getOrderTime(),
                                "yy-MM-dd HH:mm"));

                        // Open positions show the live current price and hide payout and result.
                        // Other states show the settle price, payout and result label.
                        if (positionState == 0) {
                            viewHolder.price.setText(orders.get(position).getCurrentPrice());
                            viewHolder.nowPriceName.setText("现价");

                            viewHolder.payoutName.setVisibility(View.INVISIBLE);
                            viewHolder.payout.setVisibility(View.INVISIBLE);
                            viewHolder.orderResult.setVisibility(View.GONE);

                        } else {
                            viewHolder.price.setText(orders.get(position)
                                    .getSettlePrice());
                            viewHolder.nowPriceName.setText("到期");
                            viewHolder.payout.setVisibility(View.VISIBLE);
                            viewHolder.payout.setText(orders.get(position).getPayout());
                            viewHolder.orderResult.setVisibility(View.VISIBLE);
                        }

                        // Direction 0 (up) shows the call icon. Every other value shows the put icon.
                        if (orders.get(position).getDirection() == 0) {
                            viewHolder.directionIcon.setImageDrawable(getResources().getDrawable(R.drawable.m2005_call_small_icon));
                        } else {
                            viewHolder.directionIcon
                                    .setImageDrawable(getResources().getDrawable(
                                            R.drawable.m2005_put_icon_small));
                        }

                        // The price colour compares the displayed price with the order price as
                        // floats. For example, order price 1.2500 and settle price 1.2510 with
                        // direction 0 in history gives red text and 盈. With direction 1 it gives
                        // red text and 损.
                        if (!viewHolder.price.getText().toString().equals("")) {

                            if (Float.parseFloat(viewHolder.price.getText().toString()) > Float
                                    .parseFloat(viewHolder.orderPrice.getText()
                                            .toString())) {

                                viewHolder.price.setTextColor(Color.RED);
                                if (positionState == 1) {// 历史持仓

                                    // 买涨的订单
                                    if (orders.get(position).getDirection() == 0) {
                                        viewHolder.orderResult.setText("盈");
                                    }
                                    // 买跌的订单
                                    else {
                                        viewHolder.orderResult.setText("损");
                                    }
                                }
                            }
                            // 小于
                            else {

                                // Reached when the price is not greater, including an exact tie,
                                // so a tie counts as 损 for direction 0 and 盈 otherwise.
                                viewHolder.price.setTextColor(getResources().getColor(R.color.green_500));
                                if (positionState == 1) {// 历史持仓
                                    // 买涨的订单

                                    if (orders.get(position).getDirection() == 0) {
                                        viewHolder.orderResult.setText("损");
                                    }
                                    // 买跌的订单
                                    else {
                                        viewHolder.orderResult.setText("盈");
                                    }

                                }
                            }

                        }

                        // The investment is shown as received, prefixed with a dollar sign.
                        viewHolder.investment.setText("$"
                                + orders.get(position).getInvestment()

                        );

                        viewHolder.expiryTime.setText(RequestSigner.formatWithPattern(
                                orders.get(position).getExpiryTime(),
                                "yy-MM-dd HH:mm"));

                    } catch (Exception e2) {
                    }

                    return convertView;
                }
                return null;
            } catch (Exception e) {
            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        class ViewHolder { // 自定义容器

            TableLayout layout;
            TextView codeName;
            TextView orderId;
            TextView price;
            TextView orderPrice;
            TextView orderTime;
            TextView investment;
            TextView expiryTime;
            TextView payout;
            TextView payoutName;
            TextView nowPriceName;
            ImageView directionIcon;
            TextView orderResult;

        }
    }

    /**
     * 显示加载信息Dialog
     */
    public void showMessage(String message

    ) {

        try {
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setMessage(message)

                    .setPositiveButton("确认",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            }).create().show();
        } catch (Exception e) {
        }

    }

    /**
     * The single parameter is the cursor order id (0 for the first page), and the result is the
     * raw response string from the repository.
     */
    class OrderLoadTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... params) {
            return fetchPage(params);
        }

        protected void onPostExecute(String result) {
            // Cleared before parsing, so footer taps work again even after an error or a non-zero
            // status.
            loading = false;
            handleResult(result);
        }

        protected String fetchPage(Integer... params) {
            return orderRepository.requestOrders(positionState, params[0]);
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            // The literal error result ends the load with no message and no list change.
            if (!result.equals("error")) {
                int status = orderRepository.parseCode(result);
                if (status == 0) {
                    List<Order> currentOrders = orderRepository.parseOrders(result);
                    if (currentOrders != null && currentOrders.size() >= 0) {
                        orders.addAll(currentOrders);
                        // 加载完毕
                        if (currentOrders.size() < 30) {
                            footerText.setText("已全部加载完!");
                        }
                    }

                    if (orders != null && orders.size() > 0) {
                        // Every loaded order is matched against every option by code, so orders
                        // from earlier pages are formatted again on each load.
                        for (int i = 0; i < binaryOptions.size(); i++) {
                            for (int j = 0; j < orders.size(); j++) {
                                if (binaryOptions.get(i).getCode()
                                        .equals(orders.get(j).getCode())) {

                                    // The option's decimal index is stored on the order and then
                                    // selects the formatter. For example, a decimal of 3 picks
                                    // formats[3], which is threeDecimals.
                                    orders.get(j).setDecimalIndex(
                                            binaryOptions.get(i).getDecimal());
                                    formatter = formats[Integer.parseInt(orders
                                            .get(j).getDecimalIndex())];


                                    // The option's price seeds the current price until a live
                                    // quote arrives for that code.
                                    if (binaryOptions.get(i).getPrice() != null && !binaryOptions.get(i).getPrice().equals("")) {
                                        orders.get(j).setCurrentPrice(
                                                String.valueOf(formatter.format(Float
                                                        .parseFloat(binaryOptions.get(i)
                                                                .getPrice()))));

                                    }

                                    if (orders.get(j).getOrderPrice() != null && !"".equals(orders.get(j).getOrderPrice())) {
                                        orders.get(j).setOrderPrice(
                                                String.valueOf(formatter.format(Float
                                                        .parseFloat(orders.get(j)
                                                                .getOrderPrice()))));
                                    }

                                    if (orders.get(j).getSettlePrice() != null && !"".equals(orders.get(j).getSettlePrice())) {
                                        orders.get(j).setSettlePrice(
                                                String.valueOf(formatter.format(Float
                                                        .parseFloat(orders.get(j)
                                                                .getSettlePrice()))));
                                    }
                                }
                            }

                        }

                        // The adapter is notified once, after all orders are formatted.
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    // A non-zero status shows the message parsed from the same response in a
                    // dialog.
                    showMessage(orderRepository.parseMessage(result));
                }
            }
        }
    }

    /**
     * Applies one quote to every order whose code equals the quote's code, formatting its last
     * price with that order's decimal index. For example, a quote for XAU updates each XAU order's
     * current price using formats[its decimal index].
     */
    public void onQuoteReceived(PriceData priceData) {
        if (priceData != null && orders != null
                && orders.size() > 0) {

            String code = priceData.getCode();

            for (int i = 0; i < orders.size(); i++) {
                if (orders.get(i).getCode().equals(code)) {
                    // The decimal index must already be set, normally from handleResult, and must
                    // lie between 0 and 4.
                    formatter = formats[Integer.parseInt(orders.get(i)
                            .getDecimalIndex())];

                    orders.get(i).setCurrentPrice(
                            String.valueOf(formatter.format(Float.parseFloat(priceData
                                    .getLast()))));
                }
            }
            // This runs on the handler's thread. The list refresh is posted as message 0x6F and
            // the adapter is notified on the handler's thread.
            handler.sendEmptyMessage(0x6F);
        } else {
            return;
        }
    }
}
