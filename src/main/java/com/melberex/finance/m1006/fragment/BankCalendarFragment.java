/*
 * Shows a pull-to-refresh list of WorldBankData entries, fetched from the API service through
 * RxUtils and bound by an inner adapter. Every load goes through the handler: onViewCreated and
 * onRefresh both post message 903, which calls loadData. The request's subscriber stores the
 * response list in items and posts 902 so the adapter redraws. Messages 899 and 900 show the
 * no-network and load-failure notices. The adapter reads the shared items field directly, so that
 * field must be replaced before the adapter is notified. onDestroyView cancels the subscription
 * and drops queued messages.
 */
package com.melberex.finance.m1006.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.ui.util.ViewFinder;
import com.melberex.finance.m1006.calendar.CountryMap;
import com.melberex.finance.m1006.calendar.WorldBankData;

import java.util.List;

import rx.Subscriber;

public class BankCalendarFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    View rootView;
    /**
     * Null until the first successful response, then replaced by each response's data list; the
     * adapter treats null as zero rows.
     */
    private List<WorldBankData> items;
    private BankEventAdapter adapter;
    private ListView listView;
    private LayoutInflater inflater;
    private SwipeRefreshLayout refreshLayout;
    private CountryMap flagMap;
    /**
     * Subscriber of the latest request; loadData unsubscribes it before starting another, so only
     * the newest request delivers results.
     */
    private Subscriber subscriber;

    /**
     * Created with no looper argument, so it handles messages on the thread that builds the
     * fragment, and the spinner, toasts and adapter are driven from there.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 899:
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), "您的网络环境比较差...", Toast.LENGTH_SHORT).show();
                    break;
                case 900:
                    Toast.makeText(getActivity(), "数据加载失败，请稍候重试", Toast.LENGTH_SHORT).show();
                    break;
                case 902:
                    // An empty response still counts as success, so the adapter is notified
                    // and a notice is shown in place of rows.
                    if (items == null || items.size() == 0) {
                        refreshList();
                        Toast.makeText(getActivity(), "暂无公布信息", Toast.LENGTH_SHORT).show();
                    } else {
                        refreshList();
                    }
                    break;
                case 903:
                    loadData();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a late response from reaching refreshLayout or the adapter after
        // the view is gone, and clearing the handler drops any queued load or redraw.
        if (subscriber != null) {
            subscriber.unsubscribe();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is cached in rootView, so later calls return the same view, while
        // onViewCreated still runs each time and rebuilds the adapter and refresh listener on it.
        if (rootView == null) {
            rootView = View.inflate(getActivity(), R.layout.m1006_bank_f, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter inflates new rows with this inflater.
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        flagMap = new CountryMap();

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary2));
        setupList(view);
        // The first load is posted rather than called, so it takes the same route as a
        // pull-to-refresh.
        sendWhat(903);
    }

    /**
     * 初始化列表
     */
    private void setupList(View view) {
        listView = (ListView) view.findViewById(R.id.list_view);
        adapter = new BankEventAdapter();
        listView.setAdapter(adapter);
    }

    @SuppressLint("NewApi")
    private synchronized void loadData() {

        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            refreshLayout.setRefreshing(true);
            final String timestamp = RequestSigner.getTimestamp(getActivity());
            String signature = RequestSigner.sign(timestamp);
            // Dropping the earlier subscriber keeps a slower earlier response from overwriting the
            // list after a newer request has started.
            if (subscriber != null) {
                subscriber.unsubscribe();
            }
            RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext()).getWorldBank("YOUR_APP_ID", timestamp, signature), subscriber = new Subscriber() {
                @Override
                public void onNext(Object o) {
                    handleResponse((RestModel.RestData<WorldBankData>) o);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // A failed request stops the spinner and shows a failure notice. The previous
                    // items stay visible.
                    refreshLayout.setRefreshing(false);
                    sendWhat(900);
                }

                // A code of "0" counts as success: the old list is cleared, response.data becomes
                // items, and 902 tells the handler to redraw. Any other code shows the server's
                // msg and leaves items as they were. The spinner is stopped in both cases.
                public void handleResponse(RestModel.RestData<WorldBankData> response) {
                    String code = response.code;
                    if (code.equals("0")) {
                        if (items != null) {
                            items.clear();
                        }
                        items = response.data;
                        sendWhat(902);
                    } else {
                        Toast.makeText(getActivity(), response.msg, Toast.LENGTH_SHORT).show();
                    }
                    refreshLayout.setRefreshing(false);
                }
            });
        } else {
            sendWhat(899);
        }
    }

    /**
     * Does nothing until setupList has created the adapter.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class BankEventAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return getEvent(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row keeps its old views and text, so every field below is set on each
                // call to avoid showing another row's values.
                convertView = inflater.inflate(R.layout.m1006_bank_item, null);
            }
            TextView tvCountry = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_country);
            TextView tvItem = (TextView) ViewFinder.findViewCached(convertView, R.id.calitem);
            TextView tvCurrent = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_current);
            TextView tvPublish = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_publish);
            TextView tvPrevious = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_previous);
            TextView tvNexPublish = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_nextpublish);
            TextView tvRate = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_rate);
            TextView tvForecast = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_forecast);
            TextView tvCpi = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_cpi);
            ImageView imgCountry = (ImageView) ViewFinder.findViewCached(convertView, R.id.img_country);

            // The country name is looked up in the reverse-name map to get a key, and that key in
            // the flag-id map to get a drawable; a country with no key gets the default flag. Both
            // branches set the view visible because a recycled row may arrive in any state.
            if (flagMap.getReverseNames().get(getEvent(position).getCountry()) != null) {
                imgCountry.setVisibility(View.VISIBLE);
                imgCountry.setImageResource(flagMap.getFlagIds().get(flagMap.getReverseNames().get(getEvent(position).getCountry())));
            } else {
                imgCountry.setVisibility(View.VISIBLE);
                imgCountry.setImageResource(R.drawable.flag_default);
            }

            tvItem.setTextColor(getResources().getColor(R.color.text_color_black));
            tvItem.setText(getEvent(position).getItemName());
            tvCountry.setText(getEvent(position).getCountry());
            tvCurrent.setText(getEvent(position).getCurrent());
            // Only the part before the first space is kept, for example "2016-05-03 10:00" gives
            // "2016-05-03". A value with no space is shown whole.
            tvPublish.setText(datePart(getEvent(position).getPublishDate()));
            tvPrevious.setText(getEvent(position).getPrevious());
            tvNexPublish.setText(datePart(getEvent(position).getNextPublishDate()));
            tvRate.setText(getEvent(position).getRate());
            tvForecast.setText(getEvent(position).getForecast());
            tvCpi.setText(getEvent(position).getCpi());
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Returns the text before the first space, or the whole value when there is none: for "Q1
         * final", indexOf gives 2 and the result is "Q1".
         */
        private String datePart(String value) {
            int space = value.indexOf(" ");
            return space < 0 ? value : value.substring(0, space);
        }

        /**
         * Reads the shared items list directly, so positions are only valid for the list the
         * adapter was last notified about.
         */
        public WorldBankData getEvent(int position) {
            return items.get(position);
        }
    }

    /**
     * Only posts the message; it is handled later on the handler's thread, not during this call.
     */
    private void sendWhat(int what) {
        handler.sendEmptyMessage(what);
    }

    @Override
    public void onRefresh() {
        // Posts 903 rather than calling loadData, so a swipe and the first load start the same
        // way.
        sendWhat(903);
    }
}
