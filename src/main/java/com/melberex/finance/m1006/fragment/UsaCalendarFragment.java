/*
 * Shows a pull-to-refresh list of EconomicRelease entries, fetched from the API service and bound
 * by an inner adapter to its own row layout. Loads always start by posting message 903 to the
 * handler, from onViewCreated or a swipe. loadData then signs a request, and its subscriber
 * replaces the shared items list, notifies the adapter at once and posts 902 for the empty-list
 * notice. Messages 899 and 900 report no network and a failed request. onDestroyView cancels the
 * subscription and clears queued messages.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.ui.util.ViewFinder;
import com.melberex.finance.m1006.calendar.CountryMap;
import com.melberex.finance.m1006.calendar.EconomicRelease;

import java.util.List;

import rx.Subscriber;

public class UsaCalendarFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    View rootView;
    /**
     * Null until the first successful response; the adapter reports zero rows while it is null.
     */
    private List<EconomicRelease> items;
    private UsaEventAdapter adapter;
    private ListView listView;
    private LayoutInflater inflater;
    private SwipeRefreshLayout refreshLayout;
    private CountryMap flagMap;
    /**
     * Holds only the latest request's subscriber, so loadData can cancel it before starting
     * another.
     */
    private Subscriber subscriber;

    /**
     * Built without a looper argument, so it handles messages on the thread that creates the
     * fragment, and the spinner and toasts are driven from there.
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
                    // An empty response shows a notice; the adapter has already been notified of
                    // the new list.
                    if (items == null || items.size() == 0) {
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
        // Cancelling before the view goes keeps a late response from touching refreshLayout or the
        // adapter; clearing messages drops any queued load or redraw.
        if (subscriber != null) {
            subscriber.unsubscribe();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same inflated view is returned after the first call, while onViewCreated rebuilds
        // the adapter and refresh listener each time.
        if (rootView == null) {
            rootView = View.inflate(getActivity(), R.layout.m1006_bank_f, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        flagMap = new CountryMap();
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary2));
        setupList(view);
        // Posting 903 makes the first load follow the same route as a swipe refresh.
        sendWhat(903);
    }

    /**
     * 初始化列表
     */
    private void setupList(View view) {
        listView = (ListView) view.findViewById(R.id.list_view);
        adapter = new UsaEventAdapter();
        listView.setAdapter(adapter);
    }

    @SuppressLint("NewApi")
    private synchronized void loadData() {
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            refreshLayout.setRefreshing(true);
            final String timestamp = RequestSigner.getTimestamp(getActivity());
            String signature = RequestSigner.sign(timestamp);
            // Unsubscribing first stops an older, slower response from replacing the list of a
            // newer request.
            if (subscriber != null) {
                subscriber.unsubscribe();
            }
            com.melberex.finance.network2.RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext()).getUsaData("YOUR_APP_ID", timestamp, signature), subscriber = new Subscriber() {
                @Override
                public void onNext(Object o) {
                    handleResponse((RestModel.RestData<EconomicRelease>) o);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // On error the spinner is stopped, a failure notice is shown, and the old items are kept.
                    refreshLayout.setRefreshing(false);
                    sendWhat(900);
                }

                // Only a code of "0" replaces items; any other code shows the server's msg and
                // keeps the old rows. The spinner is stopped either way.
                public void handleResponse(RestModel.RestData<EconomicRelease> response) {
                    String code = response.code;
                    if (code.equals("0")) {
                        if (items != null) {
                            items.clear();
                        }
                        // The adapter reads items directly, so the adapter is notified as soon as
                        // this new list is set.
                        items = response.data;
                        refreshList();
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

    private class UsaEventAdapter extends BaseAdapter {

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
                // Recycled rows keep old text and colours, so every field below is set on each
                // call.
                convertView = inflater.inflate(R.layout.m1006_usa_item, null);
            }

            TextView tvItem = (TextView) ViewFinder.findViewCached(convertView, R.id.calitem);
            TextView tvPrevious = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_previous);
            TextView tvForecast = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_forecast);
            TextView tvActual = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_actual);
            TextView tvPublish = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_publish);
            TextView tvNexPublish = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_nextpublish);

            tvActual.setTextColor(getResources().getColor(R.color.text_color_dark));
            tvItem.setTextColor(getResources().getColor(R.color.text_color_black));
            tvItem.setText(getEvent(position).getIndexDescription());
            tvForecast.setText(getEvent(position).getSurveyPrice());
            tvPrevious.setText(getEvent(position).getPreviousPrice());
            tvActual.setText(getEvent(position).getActualPrice());
            String temp = getEvent(position).getPublishTime();
            // Cuts at the last colon, dropping the seconds: "10:30:00" has its last colon at index
            // 5 and becomes "10:30".
            temp = temp.substring(0, temp.lastIndexOf(":"));
            tvPublish.setText(temp);
            String nextPush = getEvent(position).getNextPublishTime();
            // A missing next publish time is shown as "--"; otherwise it is trimmed the same way
            // as the publish time.
            nextPush = nextPush == null ? "--" : nextPush.substring(0, nextPush.lastIndexOf(":"));
            tvNexPublish.setText(nextPush);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Indexes the shared items list directly, so it must match the list the adapter was last
         * notified about.
         */
        public EconomicRelease getEvent(int position) {
            return items.get(position);
        }
    }

    private void sendWhat(int what) {
        // Only posts the message; it is handled later on the handler's thread, not during this
        // call.
        handler.sendEmptyMessage(what);
    }

    @Override
    public void onRefresh() {
        // Goes through message 903 so a swipe and the first load start the same way.
        sendWhat(903);
    }
}
