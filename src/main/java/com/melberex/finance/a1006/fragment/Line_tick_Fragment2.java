/*
 * Shows a list of ticks, newest first, for one instrument. onCreateView reads the arguments once,
 * sets up the list and its adapter, and seeds tickList with a placeholder tick at time "0". The
 * receivers forward each quote to the static handler as 903, and updateTicks prepends it, works
 * out its change against the previous close and rebuilds the row data the adapter reads. List,
 * adapter, ticks, code, decimal and previous close are static, shared by every instance, the
 * receivers and the handler.
 */
package com.melberex.finance.a1006.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.ui.util.ViewFinder;
import com.melberex.finance.common.format.Formats;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Line_tick_Fragment2 extends Fragment {

	/**
	 * Static so updateTicks and the handler can notify it; onDestroy clears it only in the
	 * fragment that owns the list.
	 */
	static TickAdapter adapter;
	private static ListView listView;
	private static String code;
	private static String decimal;
	private static List<PriceData> tickList;
	private static PriceData currentTick;
	private static List<Map<String, Object>> adapterData;
	/**
	 * Previous close parsed from the lastclose argument; 0 turns off the change calculation in
	 * updateTicks.
	 */
	private static float lastClose=0;

	private LayoutInflater inflater;
	private String lastCloseText;

	private String flag;

	private String ex;

	private String name;
	private static QuoteUtils priceFormatter = new QuoteUtils();



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);



	}

	@Override	
	public void onPause() {
		super.onPause();
		

	}

	@Override
	public void onResume() {

		super.onResume();
		

	}

	/**
	 * With a null quote or code nothing happens, and while tickList is null only currentTick is
	 * set. The formatter follows the decimal argument, "0" to "4" places, and falls back to four
	 * places for null or any other value. Every accepted call rebuilds adapterData from the whole
	 * tick list.
	 */
	public static void updateTicks(PriceData quote) {
		if (quote != null && code != null ) {
			currentTick = quote;

			
			DecimalFormat formatter = Formats.fourDecimals;

			if (decimal != null) {
				if ("0".equals(decimal)) {
					formatter = Formats.noDecimals;
				} else if ("1".equals(decimal)) {
					formatter = Formats.oneDecimal;
				} else if ("2".equals(decimal)) {
					formatter = Formats.twoDecimals;
				} else if ("3".equals(decimal)) {
					formatter = Formats.threeDecimals;
				} else if ("4".equals(decimal)) {
					formatter = Formats.fourDecimals;
				}
			}
			// A quote whose code differs from the fragment's code stops here, before any list
			// change.
			if ( currentTick != null
					&& currentTick.getCode() != null
					&& !code.equals(currentTick.getCode())) {
				return;
			}

			if (tickList != null) {
				// 计算涨跌额
				if ( lastClose != 0) {
					float diffVal = 0;

					// The change is last minus previous close and the rate is that over the close
					// in percent, both stored as float strings; a close of 200 and a last of 210
					// give a change of 10 and a rate of about 5.
					float difference = priceFormatter.parseFloat(currentTick.getLast())
						- lastClose;
					diffVal = difference / lastClose * 100;
					currentTick.setUpdown("" + difference);

					currentTick.setUpdownRate("" + diffVal);
					currentTick.setLastClose(String.valueOf(lastClose));
				}

				if ( tickList != null && currentTick != null && tickList.size() > 0) {
					// Newest ticks go to the front; the first real quote is compared with the
					// placeholder's time "0", and a repeat of the head's time is skipped.
					if (!tickList.get(0).getQuoteTime().equals(currentTick.getQuoteTime())) {
						tickList.add(0, currentTick);
					}
				}

				// A new list replaces the old one; the adapter reads the static field, so it sees
				// the new rows on the next notify.
				adapterData = new ArrayList<Map<String, Object>>();

				for (int i = 0; i < tickList.size(); i++) {
					Map<String, Object> data = new HashMap<String, Object>();
					PriceData tick = tickList.get(i);
					if (tick.getLast() != null) {
						data.put("fprice",
								formatter
										.format(Double.parseDouble(tick.getLast()))
										+ "");
					} else {
						data.put("fprice", "");
					}

					// The placeholder tick has time "0" and shows a blank time, just as a tick
					// with no last price shows a blank price.
					if (!"0".equals(tick.getQuoteTime())) {
						data.put("time", priceFormatter.formatTime(tick.getQuoteTime()));
					} else {
						data.put("time", "");
					}

					if (tick.getExtraText3() != null) {
						data.put("fvolume", tick.getExtraText3());
					} else {
						data.put("fvolume", "");
					}

					// Volume and UpDown are stored for each row, but the adapter shows only time
					// and price.
					data.put("UpDown", tick.getUpdown());
					adapterData.add(data);
				}

				if (adapter != null) {
					listView.requestLayout();
					adapter.notifyDataSetChanged();
				}
				

			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the fragment whose own list is in the static field clears it, so destroying an
		// older instance does not detach a newer one's list and adapter.
		if (rootView != null && listView != null
				&& listView == rootView.findViewById(R.id.fenbiListView)) {
			listView = null;
			adapter = null;
		}
	}

	private View rootView;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// The view is built once and reused; arguments are read and tickList reseeded only then.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.a1006_fenbi_f, container, false);
			
			Bundle arguments = getArguments();
			flag = arguments.getString("flag");
			code = arguments.getString("code");
			ex = arguments.getString("ex");
			name = arguments.getString("name");
			decimal = arguments.getString("decimal");
			lastCloseText = arguments.getString("lastclose");
			// Float.parseFloat throws if lastclose is missing or not a number, so that argument is
			// required.
			lastClose =Float.parseFloat(lastCloseText);
			this.inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			listView = (ListView) rootView.findViewById(R.id.fenbiListView);

			listView.setOnTouchListener( new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Consume every touch on the list
					return true;
				}
			});
			


			adapter = new TickAdapter();
			listView.setAdapter(adapter);

			// The placeholder gives updateTicks a head tick to compare quote times with before any
			// quote has arrived.
			tickList = new ArrayList<PriceData>();
			PriceData tick = new PriceData();

			tick.setLastClose(String.valueOf(lastClose));
			tick.setQuoteTime("0");
			tick.setUpdown("0");

			tickList.add(tick);
			
			if (ThemeUtil.isNightMode(getActivity())) {
				rootView.findViewById(R.id.ll_layout).setBackgroundResource(
						R.drawable.a1006_kline_sp_bg_normal_night);
			} else {
				rootView.findViewById(R.id.ll_layout).setBackgroundResource(
						R.drawable.a1006_kline_sp_bg_normal);
			}
		
		}
			 // On every view creation the rows are emptied, so a reused view shows no ticks until
			 // updateTicks runs again; tickList itself is kept.
			 if(adapterData!=null){
				 adapterData.clear();
			 }
		
			 if(adapter!=null){
			adapter.notifyDataSetChanged();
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

	/**
	 * Reads the static adapterData, so rows appear only after updateTicks has built them; it uses
	 * the owning fragment's inflater and activity.
	 */
	private class TickAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (adapterData != null) {
				return adapterData.size();
			}
			return 0;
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
			if (convertView == null) {
				convertView =  inflater.inflate(R.layout.a1006_fenbi_item, null);
			}

			TextView timeView = (TextView) ViewFinder.findViewCached(convertView, R.id.fenbi_time);
			TextView priceView = (TextView) ViewFinder.findViewCached(convertView, R.id.fenbi_price);
			View dividerView=  ViewFinder.findViewCached(convertView, R.id.divider_line);
			// Colors are set on each bind because a recycled row may have been styled for the
			// other theme.
			if (ThemeUtil.isNightMode(getActivity())) {
				priceView.setTextColor(getResources().getColor(R.color.text_color_dark_black_night));
				dividerView.setBackgroundResource(R.drawable.divider_bg_night);
			} else {
				priceView.setTextColor(getResources().getColor(R.color.text_color_dark_black));
				dividerView.setBackgroundResource(R.drawable.divider_bg);
				
			}
			
			timeView.setText(adapterData.get(position).get("time") + "");
			priceView.setText(adapterData.get(position).get("fprice") + "");

			return convertView;

		}

		@Override
		public void notifyDataSetChanged(){

			super.notifyDataSetChanged();
		}
	}

	/**
	 * Forwards the PriceData extra of any intent it gets, without checking the action, to the
	 * handler as 903.
	 */
	public static class ShowTickReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			PriceData quote = (PriceData) intent
					.getSerializableExtra("PriceData");
			Message msg = handler.obtainMessage();
			msg.what = 903;
			msg.obj = quote;
			handler.sendMessage(msg);
		}

	}
	
	public static class ShowTickReceiver_land extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			PriceData quote = (PriceData) intent
					.getSerializableExtra("PriceData");
			Message msg = handler.obtainMessage();
			msg.what = 903;
			msg.obj = quote;
			handler.sendMessage(msg);
		}

	}

	/**
	 * Public and static so receivers can post to it: 903 runs updateTicks on the handler's thread,
	 * and 111 only redraws the current rows.
	 */
	public final static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {


			case 903:
				updateTicks((PriceData)msg.obj);
				break;
			case 111:
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;

			}

		}

	};
}
