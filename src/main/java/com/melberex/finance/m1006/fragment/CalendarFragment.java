/*
 * Shows one day of economic events fetched through ApiService.getCalendar and keeps the host
 * activity in step with the chosen day. The shown day lives in one Calendar field. loadData
 * formats that day once and reports it to the host, then checks the network, signs a request and,
 * on success, swaps the events list, which the inner adapter reads directly. A receiver registered
 * for the whole fragment lifetime turns the select broadcast into a date picker whose result feeds
 * back into loadData. The host activity has to implement CalendarListener, since every report
 * casts getActivity() to it.
 */
package com.melberex.finance.m1006.fragment;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.m1006.calendar.CalendarEvent;
import com.melberex.finance.m1006.calendar.CountryMap;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.ui.util.ViewFinder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rx.Subscriber;

/**
 * The calendar by day: the events of one day (today at first) from calendar.php. The host's date
 * button sends the select broadcast (M1006FA message 884), which opens a date picker; the picked
 * day is loaded and reported through CalendarListener.onDateChanged. The share button asks the
 * host to share a screenshot (CalendarListener.onShare).
 */
public class CalendarFragment extends Fragment {

    /** Sent by the host when its date button is clicked. */
    public static final String SELECT_ACTION = "com.melberex.finance.m1006.receiver.select";

    /** The host's date button, handed over before the fragment is created. */
    public static Button dateButton;

    /** Implemented by the host activity. */
    public interface CalendarListener {
        /** date: the shown day as yyyy-MM-dd. */
        void onDateChanged(String date);

        /**
         * The fragment passes the m1006_share_title string formatted with the day as the first
         * argument and the bare yyyy-MM-dd date as the second.
         */
        void onShare(String imageUrl, String shareText);
    }

    /**
     * Locale.CHINA pins the digits, so the same text goes into the request, the host report and
     * the share title.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * Starts at the moment of creation; later changes touch only year, month and day, which are
     * all the format reads.
     */
    private final Calendar day = Calendar.getInstance();
    private final CountryMap flagMap = new CountryMap();
    /**
     * Replaced whole on each successful load rather than edited, so one notifyDataSetChanged after
     * the swap is enough.
     */
    private List<CalendarEvent> events = new ArrayList<CalendarEvent>();
    private EventAdapter adapter;

    private final BroadcastReceiver selectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // DatePicker months count from 0 like Calendar's, so month is stored
                    // unchanged.
                    day.set(year, month, dayOfMonth);
                    loadData();
                }
            }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(SELECT_ACTION);
        // From Android 13 a receiver registered at run time can state whether other apps may send
        // to it; RECEIVER_NOT_EXPORTED limits the select action to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(selectReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(selectReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Balances the registration in onCreate; without it the activity would keep delivering
        // broadcasts to a destroyed fragment.
        getActivity().unregisterReceiver(selectReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m1006_calendar_f, container, false);
        adapter = new EventAdapter(inflater);
        ((ListView) view.findViewById(R.id.list_view)).setAdapter(adapter);
        view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String date = dayFormat.format(day.getTime());
                ((CalendarListener) getActivity()).onShare(getString(R.string.m1006_share_title, date), date);
            }
        });
        // Runs on every new view, so coming back to the fragment refetches the day kept in the
        // field.
        loadData();
        return view;
    }

    private void loadData() {
        String date = dayFormat.format(day.getTime());
        ((CalendarListener) getActivity()).onDateChanged(date);
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), "您的网络环境比较差...", Toast.LENGTH_SHORT).show();
            return;
        }
        String timestamp = RequestSigner.getTimestamp(getActivity());
        RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getActivity())
                        .getCalendar("YOUR_APP_ID", date, timestamp, RequestSigner.sign(timestamp)),
                new Subscriber<RestModel.RestData<CalendarEvent>>() {
                    @Override
                    public void onNext(RestModel.RestData<CalendarEvent> response) {
                        // A reply may land after the fragment has left its activity, when
                        // getActivity() can be null; the reply is then dropped.
                        if (!isAdded()) {
                            return;
                        }
                        // Any code but "0" keeps the previous day's events on screen and shows the
                        // server's message.
                        if (!"0".equals(response.code)) {
                            Toast.makeText(getActivity(), response.msg, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Code "0" with null data counts as an empty day, so the adapter never
                        // reads a null list.
                        events = response.data == null ? new ArrayList<CalendarEvent>() : response.data;
                        adapter.notifyDataSetChanged();
                        if (events.isEmpty()) {
                            Toast.makeText(getActivity(), "暂无公布信息", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isAdded()) {
                            Toast.makeText(getActivity(), "数据加载失败，请稍候重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Reads the fragment's events field on each call rather than holding its own list, so swapping
     * the field switches the rows.
     */
    private class EventAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        EventAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.m1006_calendar_item, parent, false);
            }
            CalendarEvent event = events.get(position);
            // A value shorter than 16 characters, or null, is shown as it is.
            String time = event.getPublishTime();
            // "yyyy-MM-dd HH:mm:ss" shows as "HH:mm"
            ((TextView) ViewFinder.findViewCached(convertView, R.id.tv_publish))
                    .setText(time != null && time.length() >= 16 ? time.substring(11, 16) : time);
            // Goes from the Chinese name to a key through the reverse name map, then from the key
            // to a flag drawable; a name the map lacks gets flag_default.
            String key = flagMap.getReverseNames().get(event.getCountryCn());
            ((ImageView) ViewFinder.findViewCached(convertView, R.id.img_country))
                    .setImageResource(key != null ? flagMap.getFlagIds().get(key) : R.drawable.flag_default);
            ((TextView) ViewFinder.findViewCached(convertView, R.id.tv_country)).setText(event.getCountryCn());
            ((TextView) ViewFinder.findViewCached(convertView, R.id.tv_importance)).setText(event.getIndexRelevance());
            ((TextView) ViewFinder.findViewCached(convertView, R.id.calitem)).setText(event.getTitle());
            ((TextView) ViewFinder.findViewCached(convertView, R.id.tv_previous)).setText(event.getPreviousPrice());
            ((TextView) ViewFinder.findViewCached(convertView, R.id.tv_forecast)).setText(event.getSurveyPrice());
            ((TextView) ViewFinder.findViewCached(convertView, R.id.tv_actual)).setText(event.getActualPrice());
            ((TextView) ViewFinder.findViewCached(convertView, R.id.tv_result)).setText(event.getResult());
            return convertView;
        }
    }
}
