/*
 * Shows a live list of quotes for one market and reports buy or sell taps to the host activity.
 * While the fragment is resumed, a Timer runs RefreshTask at once and then every 4 seconds on its
 * own thread. loadQuotes fetches lines from TradingClient, parses them with RecordParser and swaps
 * in a new quotes list; message 902 then makes the handler call refreshList, which formats each
 * quote into a row map for PriceAdapter. Taps pass through ItemClickListener to the
 * PriceSelectListener that onAttach takes from the activity. onCreateView must run before
 * onResume, because it reads the arguments and creates the timer.
 */
package com.melberex.finance.trading.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.common.format.Formats;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.trading.errors.RecordParser;
import com.melberex.finance.trading.errors.TradingClient;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PriceListFragment extends Fragment {
	
	/**
	 * Always replaced as a whole, never changed in place. Each reader copies the reference once
	 * and works on that snapshot while the timer thread installs a newer list.
	 */
	private volatile List<PriceData> quotes;
	private int[] keys = { -518712043, -519106801 };
	
	PriceSelectListener listener;
	private LayoutInflater inflater;
	private ListView listView;
	private PriceData selectedQuote;
	private QuoteUtils quoteUtils = new QuoteUtils();
	private int greenColor;
	private ProgressBar progressBar;
	private PriceAdapter adapter;	
	/**
	 * One map per quote, rebuilt by refreshList and read by position in PriceAdapter. It is null
	 * until the first refresh, and getCount treats that as empty.
	 */
	private List<Map<String, Object>> rows;
	private int exchange = 0;
	/**
	 * Taken from the fragment arguments in onCreateView and passed unchanged to RecordParser and
	 * the listener.
	 */
	private String selected;
	private Timer timer;
	private TimerTask refreshTask;
	private String marketCode;
	private ArrayList<String> lines;


	/**
	 * Receives 902 from RefreshTask and runs refreshList on the thread this handler was created
	 * on, so the views are touched there rather than on the timer thread.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 902:
				refreshList();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// A TimerTask cannot be scheduled twice, so each resume makes a new one. A delay of 0
		// loads at once, then the task repeats every 4000 ms.
		refreshTask = new RefreshTask();
		timer.schedule(refreshTask, 0L, 4000L);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops only this task; the timer thread stays alive until onDestroyView cancels it.
		refreshTask.cancel();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A cancelled Timer accepts no more tasks, which is why onCreateView makes a new one each
		// time the view is built.
		timer.cancel();
	}
	
	class RefreshTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the timer thread, so fetching and parsing stay off the view thread. The
			// message is sent only after quotes holds the new list.
			loadQuotes(selected);
			handler.sendEmptyMessage(902);
		}
	}

	
	class ItemClickListener implements View.OnClickListener {

		private int index;
		private String side;

		public ItemClickListener(int index, String side) {
			this.index = index;
			this.side = side;
		}
		@Override
		public void onClick(View v) {
			// Takes a snapshot and checks the index, because a refresh may have shortened the list
			// since this row was bound. A tap on an out-of-range row is ignored.
			List<PriceData> current = quotes;
			if (index < current.size()) {
				PriceData quote = current.get(index);
				// exchange+"" and index+"" turn the ints into strings, so exchange 2 and index 5
				// become "2" and "5". side is "0" from the buy layout and "1" from the sell
				// layout.
				listener.onPriceSelected(quote.getCode(), quote.getName(),
						selected, exchange+"", quote.getExtraText4(), index+"", side);
			}
		}

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		 try {
	            // The activity must implement PriceSelectListener; otherwise attaching fails with
	            // a ClassCastException whose message includes the activity's toString.
	            listener = (PriceSelectListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement OnItemSelectedListener");
	        }
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Arguments must be set before the view is created. A missing ex reads as 0, and a missing
		// selected or marketcode reads as null.
		selected = getArguments().getString("selected");
		exchange = getArguments().getInt("ex");
		marketCode = getArguments().getString("marketcode");
		greenColor = Color.rgb(0x45, 0xa6, 0x0b);
		this.inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(R.layout.t_pricelist_fg, container, false);
		initViews(view);
		timer = new Timer();
		// Never scheduled itself; onResume replaces it with a fresh task before anything runs.
		refreshTask = new RefreshTask();
		return view;
	}

	private void initViews(View view) {
		progressBar = (ProgressBar) view.findViewById(R.id.pb);
		listView = (ListView) view.findViewById(R.id.priceListView);
		adapter = new PriceAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * Fills a new list and then replaces the shared quotes list with it. Lines without a '|' after
	 * their first character are skipped.
	 */
	private void loadQuotes(String selected) {
		// Built locally and published in one assignment at the end, so readers never see a
		// half-filled list.
		List<PriceData> loaded = new ArrayList<PriceData>();
		
		lines = new TradingClient(getActivity(), marketCode).getPriceList();
		// A null result leaves loaded empty, so the list is cleared rather than keeping the
		// previous quotes.
		if (lines != null){
			RecordParser parser = new RecordParser();
			for (String line : lines){
				if (line.indexOf("|")>0){
					loaded.add(parser.parsePrice(getActivity(), selected, line));
				}
			}
		}
		quotes = loaded;
	}
	
	/**
	 * Must run on the thread that owns the views; the handler calls it after each load.
	 */
	public void refreshList() {
		// The 902 message can arrive after the fragment has left its activity; in that case
		// nothing is rebuilt.
		if (getActivity() != null){
			// The bar is hidden after the first refresh, even when that refresh produced no
			// quotes.
			progressBar.setVisibility(View.GONE);
			rows = new ArrayList<Map<String, Object>>();
			List<PriceData> current = quotes;
			for (int i = 0; i < current.size(); i++) {
				Map<String, Object> row = new HashMap<String, Object>();
				PriceData quote = current.get(i);
				String decimal = quote.getExtraText4();
				// decimal picks the number of decimal places, two by default
				DecimalFormat df = Formats.twoDecimals;
				// For example, "3" formats a buy of 1.23456 as 1.235, while "7" or null falls
				// through to two places and gives 1.23.
				if(decimal != null){
					if ("0".equals(decimal)) {
						df = Formats.noDecimals;
					} else if ("1".equals(decimal)) {
						df = Formats.oneDecimal;
					} else if ("2".equals(decimal)) {
						df = Formats.twoDecimals;
					} else if ("3".equals(decimal)) {
						df = Formats.threeDecimals;
					} else if ("4".equals(decimal)) {
						df = Formats.fourDecimals;
					}
				}
				row.put("Name", quote.getName());
				row.put("Code", quote.getCode());
				// Keeps the text from the first space onward, including that space. A time string
				// with no space is kept whole.
				String quoteTime = quote.getQuoteTime();
				// For example, "x 10:15:02" becomes " 10:15:02" and "10:15:02" stays as it is; a
				// null time throws here.
				row.put("QuoteTime", quoteTime.substring(Math.max(0, quoteTime.indexOf(" ")), quoteTime.length()));
				// Buy and sell come from ExtraText5 and ExtraText6 and are parsed as float before
				// formatting. Float keeps about seven significant digits, so 12345.6789 prints as
				// 12345.6787 with four places. A null or non-numeric value throws and stops the
				// whole refresh.
				row.put("Buy", String.valueOf(df.format(Float.parseFloat(quote.getExtraText5()))));
				row.put("Sell", String.valueOf(df.format(Float.parseFloat(quote.getExtraText6()))));
				row.put("High", String.valueOf(df.format(Float.parseFloat(quote.getHigh()))));
				row.put("Low", String.valueOf(df.format(Float.parseFloat(quote.getLow()))));
				rows.add(row);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private class PriceAdapter extends BaseAdapter {

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (rows != null ? rows.size() : 0);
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
			// Rows reuse their views through ViewHolder, so every text, color and listener must be
			// set on each bind. Anything not set carries over from the row that last used the
			// view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.t_priceitemgg, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.lowView = (TextView) convertView.findViewById(R.id.low);
				holder.highView = (TextView) convertView.findViewById(R.id.high);
				holder.openView = (TextView) convertView.findViewById(R.id.open);
				holder.buyView = (TextView) convertView.findViewById(R.id.buy);
				holder.sellView = (TextView) convertView.findViewById(R.id.sell);
				holder.buyLayout = (LinearLayout) convertView.findViewById(R.id.item_buy);
				holder.sellLayout = (LinearLayout) convertView.findViewById(R.id.item_sell);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.buyLayout.setFocusable(false);
			// A new listener on each bind ties the tap to this row's current position.
			holder.buyLayout.setOnClickListener(new ItemClickListener(position, "0"));
			
			holder.sellLayout.setFocusable(false);
			holder.sellLayout.setOnClickListener(new ItemClickListener(position, "1"));
			String updown = (String) rows.get(position).get("UpDown");
			String code = (String) rows.get(position).get("Code");
			// A negative UpDown colors low, high and open green, and a positive one colors them
			// red. Zero leaves whatever colors the recycled view already had.
			if(quoteUtils.parseFloat(updown) != 0){
				if(quoteUtils.parseFloat(updown)<0){
					holder.lowView.setTextColor(greenColor);
					holder.highView.setTextColor(greenColor);
					holder.openView.setTextColor(greenColor);
					if(selectedQuote != null && code.equals(selectedQuote.getCode())){
					}
				}else{
					holder.lowView.setTextColor(Color.RED);
					holder.highView.setTextColor(Color.RED);
					holder.openView.setTextColor(Color.RED);
					if(selectedQuote != null && code.equals(selectedQuote.getCode())){
					}
				}
			}
			holder.nameView.setText((String) rows.get(position).get("Name"));
			holder.buyView.setText((String) rows.get(position).get("Buy"));
			holder.sellView.setText((String) rows.get(position).get("Sell"));
			holder.timeView.setText((String) rows.get(position).get("QuoteTime"));
			
			String lastClose = (String) rows.get(position).get("LastClose");
			String nowOpen = (String) rows.get(position).get("Open");
			float last = quoteUtils.parseFloat(lastClose);
			float open = quoteUtils.parseFloat(nowOpen);
			// Open turns red only when it is nonzero and above the last close, otherwise green,
			// overriding the color chosen from UpDown just above.
			if(open != 0 && open-last > 0){//开盘上涨
				holder.openView.setTextColor(Color.RED);
			}else{
				holder.openView.setTextColor(greenColor);
			}
			
			String high = (String) rows.get(position).get("High");
			String low = (String) rows.get(position).get("Low");
			float highf = quoteUtils.parseFloat(high);
			float lowf = quoteUtils.parseFloat(low);
			
			String last2 = (String) rows.get(position).get("Last");
			holder.highView.setText((String) rows.get(position).get("High"));
			holder.lowView.setText((String) rows.get(position).get("Low"));
			if(quoteUtils.parseFloat(last2) == 0){
			}
			return convertView;
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag, so getView looks them up only when it inflates
	 * a new row.
	 */
	private class ViewHolder {
		public TextView nameView;
		public TextView lowView;
		public TextView highView;
		public TextView openView;
		public TextView buyView;
		public TextView sellView;
		public LinearLayout buyLayout;
		public LinearLayout sellLayout;
		public TextView timeView;
	}
	
	// Container Activity must implement this interface
    public interface PriceSelectListener {
        /**
         * The order of the arguments matters. ItemClickListener passes selected, exchange, the
         * decimal places, index and side into these slots in that order.
         */
        public void onPriceSelected(String code, String name, String selected, String ex, String decimal, String position, String buySell);
    }
}
