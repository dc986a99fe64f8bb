/*
 * Shows the user's open trading positions as an expandable list and refreshes it every four
 * seconds while the fragment is resumed. A Timer task fetches raw order lines from TradingClient
 * on a background thread and posts message 902 to the Handler. On the main thread,
 * refreshPositions parses the lines into PositionItem objects and flattens each into a string map
 * that the adapter reads. Each group row has a menu view that offers closing the position through
 * TCloseOrderA, or cancelling its stop-loss or take-profit. A cancel sends a LimitClose order
 * through an AsyncTask, which shows a progress dialog, toasts the reply and triggers another
 * refresh on success.
 */
package com.melberex.finance.trading.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.trading.data.DecimalFormats;
import com.melberex.finance.trading.data.PositionItem;
import com.melberex.finance.trading.errors.ErrorMessages;
import com.melberex.finance.trading.errors.PrefsHelper;
import com.melberex.finance.trading.errors.ProgressDialogHelper;
import com.melberex.finance.trading.errors.RecordParser;
import com.melberex.finance.trading.errors.TradingClient;
import com.melberex.finance.trading.tactivitys.TCloseOrderA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PositionFragment extends Fragment implements ExpandableListView.OnChildClickListener,
ExpandableListView.OnGroupClickListener {
	private ExpandableListView listView;
	/**
	 * One map per parsed position, keyed by field name. It stays null until the first refresh, so
	 * getGroupCount returns 0 before then. It is replaced as a whole on each refresh.
	 */
	private List<Map<String, String>> positions;
	/**
	 * Written by the Timer thread in RefreshTask and read on the main thread in refreshPositions.
	 */
	private ArrayList<String> rawLines;
	private ArrayList<PositionItem> orders;
	private PositionsAdapter adapter;
	private Timer timer;
	private TimerTask refreshTask;
	private String userName;
	private String token;
	private String marketCode;
	private ProgressDialogHelper progressHelper;
	private ProgressDialog progressDialog;
	private TradingClient orderService;
	private ErrorMessages resultParser;

	/**
	 * A TimerTask can be scheduled only once, so a fresh RefreshTask is made on every resume. It
	 * runs at once and then every 4000 ms.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshTask = new RefreshTask();
		timer.schedule(refreshTask, 0, 4000);
	}

	/**
	 * Cancelling only the task stops polling but keeps the Timer, so onResume can schedule the
	 * next task on it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		refreshTask.cancel();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView builds a new Timer for the next view, so this one's thread can end.
		timer.cancel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//获取参数
		userName = getArguments().getString("username");  
		token = getArguments().getString("token");
		marketCode = getArguments().getString("marketcode");
		View view = inflater.inflate(R.layout.t_listpositionf, container, false);
		listView = (ExpandableListView) view.findViewById(R.id.expandablelist);
		adapter = new PositionsAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);
		listView.setOnGroupClickListener(this);
		progressHelper = new ProgressDialogHelper();
		progressDialog = new ProgressDialog(getActivity());
		orderService = new TradingClient(getActivity(), marketCode);
		// The RefreshTask made here is replaced in onResume before it is ever scheduled.
		timer = new Timer();
		refreshTask = new RefreshTask();
		resultParser = new ErrorMessages();
		return view;
	}

	/**
	 * Each position is one group with exactly one child. The group is a summary row and the child
	 * is a detail panel. Both views read straight from the positions list rather than from
	 * getGroup or getChild, which return null.
	 */
	class PositionsAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater;
		private Context context;

		public PositionsAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getGroupCount() {
			return positions == null ? 0 : positions.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		/**
		 * Ids come from the ticket id's hash, and hasStableIds is true, so expanded rows follow
		 * their ticket when a refresh reorders the list. A null ticket id becomes the string
		 * "null" and gets that string's hash.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return String.valueOf(positions.get(groupPosition).get("ticketid")).hashCode();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder groupViewHolder;
			if (convertView == null) {
				groupViewHolder = new GroupViewHolder();
				convertView = inflater.inflate(R.layout.t_list_group, null);
				groupViewHolder.codeTv = (TextView) convertView
						.findViewById(R.id.code_tv);
				groupViewHolder.buySellTv = (TextView) convertView
						.findViewById(R.id.buysell_tv);
				groupViewHolder.units = (TextView) convertView
						.findViewById(R.id.units);
				groupViewHolder.keepPriceTv = (TextView) convertView
						.findViewById(R.id.keepprice_tv);
				groupViewHolder.lastPriceTv = (TextView) convertView
						.findViewById(R.id.lastprice_tv);
				groupViewHolder.floatPlTv = (TextView) convertView
						.findViewById(R.id.floatpl_tv);
				groupViewHolder.popTv = (TextView) convertView
						.findViewById(R.id.pop_tv);
				convertView.setTag(groupViewHolder);
			} else {
				groupViewHolder = (GroupViewHolder) convertView.getTag();
			}
			// A focusable child inside a list row would take the row's clicks. Keeping the menu
			// view unfocusable lets the group still expand while the menu view gets its own click.
			groupViewHolder.popTv.setFocusable(false);
			groupViewHolder.popTv.setClickable(true);
			// A new listener is bound on every bind. It captures the row map at this moment, so a
			// menu opened later acts on the data shown when the row was drawn.
			groupViewHolder.popTv.setOnClickListener(new OrderMenuListener(groupPosition));
			groupViewHolder.codeTv.setText(PrefsHelper.readSetting(getActivity(), marketCode, positions.get(groupPosition)
							.get("code")));
			groupViewHolder.keepPriceTv.setText(positions.get(groupPosition)
					.get("keepprice"));
			groupViewHolder.lastPriceTv.setText(positions.get(groupPosition)
					.get("lastprice"));
			groupViewHolder.floatPlTv.setText(positions.get(groupPosition).get(
					"floatpl"));
			// A buysell value of "0" is shown as 买, and any other value, null included, is shown
			// as 卖.
			String buySell = "0".equals(positions.get(groupPosition).get(
					"buysell")) ? "买" : "卖";
			groupViewHolder.buySellTv.setText(buySell);
			String units = positions.get(groupPosition).get("units");
			// Units is parsed as a double, formatted with PRICE_0_DIGITS and parsed back as an
			// int. The formatted text must therefore be a plain integer string, or parseInt throws
			// and the row fails to draw.
			units = ""
					+ Integer.parseInt((DecimalFormats.PRICE_0_DIGITS.format(Double
							.parseDouble(units))));
			groupViewHolder.units.setText(units);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder childViewHolder;
			if (convertView == null) {
				childViewHolder = new ChildViewHolder();
				convertView = inflater.inflate(R.layout.t_list_childitem, null);
				childViewHolder.slTv = (TextView) convertView
						.findViewById(R.id.sl_tv);
				childViewHolder.ticketIdTv = (TextView) convertView
						.findViewById(R.id.ticketid_tv);
				childViewHolder.tpTv = (TextView) convertView
						.findViewById(R.id.tp_tv);
				childViewHolder.buySellTv = (TextView) convertView
						.findViewById(R.id.buysell_tv);
				childViewHolder.keepPriceTv = (TextView) convertView
						.findViewById(R.id.keepprice_tv);
				childViewHolder.floatPlTv = (TextView) convertView
						.findViewById(R.id.floatpl_tv);
				childViewHolder.unitsTv = (TextView) convertView
						.findViewById(R.id.units_tv);
				childViewHolder.usedMarginTv = (TextView) convertView
						.findViewById(R.id.usedmargin_tv);
				childViewHolder.lastPriceTv = (TextView) convertView
						.findViewById(R.id.lastprice_tv);
				childViewHolder.earnRateTv = (TextView) convertView
						.findViewById(R.id.earnrescoef_tv);
				childViewHolder.openTimeTv = (TextView) convertView
						.findViewById(R.id.opentime_tv);
				childViewHolder.limitPriceTv = (TextView) convertView
						.findViewById(R.id.limitprice_tv);
				convertView.setTag(childViewHolder);
			} else {
				childViewHolder = (ChildViewHolder) convertView.getTag();
			}
			childViewHolder.slTv.setText(positions.get(groupPosition).get("sl"));
			childViewHolder.ticketIdTv.setText(positions.get(groupPosition).get("ticketid"));
			childViewHolder.tpTv.setText(positions.get(groupPosition).get("tp"));
			childViewHolder.keepPriceTv.setText(positions.get(groupPosition).get("keepprice"));
			childViewHolder.floatPlTv.setText(positions.get(groupPosition).get("floatpl"));
			childViewHolder.usedMarginTv.setText(positions.get(groupPosition).get("usedmargin"));
			childViewHolder.lastPriceTv.setText(positions.get(groupPosition).get("lastprice"));
			childViewHolder.earnRateTv.setText(positions.get(groupPosition).get("earnrstcoef"));
			childViewHolder.openTimeTv.setText(positions.get(groupPosition).get("opentime"));
			childViewHolder.limitPriceTv.setText(positions.get(groupPosition).get("limitprice"));
			String buySell = "0".equals(positions.get(groupPosition).get("buysell")) ? "买" : "卖";
			childViewHolder.buySellTv.setText(buySell);
			String units = positions.get(groupPosition).get("units");
			units = "" + Integer.parseInt((DecimalFormats.PRICE_0_DIGITS.format(Double.parseDouble(units))));
			childViewHolder.unitsTv.setText(units);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Returning false leaves the list's default click handling, such as expand and collapse, in
	 * place.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		return false;
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		return false;
	}

	class GroupViewHolder {
		TextView codeTv;
		TextView buySellTv;
		TextView units;
		TextView keepPriceTv;
		TextView lastPriceTv;
		TextView floatPlTv;
		TextView popTv;
	}

	class ChildViewHolder {
		TextView slTv;
		TextView ticketIdTv;
		TextView tpTv;
		TextView buySellTv;
		TextView keepPriceTv;
		TextView floatPlTv;
		TextView unitsTv;
		TextView usedMarginTv;
		TextView lastPriceTv;
		TextView earnRateTv;
		TextView openTimeTv;
		TextView limitPriceTv;
	}

	/**
	 * Runs on the Timer's thread, so the network call does not block the UI. The Handler message
	 * hands the parse and adapter update to the Handler's thread.
	 */
	class RefreshTask extends TimerTask {
		@Override
		public void run() {
			rawLines = orderService.getOrderList(userName, "1");
			handler.sendEmptyMessage(902);
		}
	}

	/**
	 * Does nothing while rawLines is null, so the list keeps its last contents until a fetch has
	 * filled it.
	 */
	public void refreshPositions() {
		if (rawLines != null) {
			orders = new ArrayList<PositionItem>();
			RecordParser parser = new RecordParser();
			for (String raw : rawLines) {
				// Only lines with a '|' after their first character are parsed. A line starting
				// with '|' or without one is skipped.
				if (raw.indexOf("|") > 0) {
					orders.add(parser.parsePosition(raw));
				}
			}
			// The map keys written here are the keys the adapter and OrderMenuListener read.
			// Renaming one means changing both sides.
			positions = new ArrayList<Map<String, String>>();
			for (int index = 0; index < orders.size(); index++) {
				Map<String, String> map = new HashMap<String, String>();
				PositionItem item = orders.get(index);
				map.put("id", item.getId());
				map.put("tradeid", item.getTradeId());
				map.put("ticketid", item.getTicketId());
				map.put("ordertype", item.getOrderType());
				map.put("opentime", item.getOpenTime());
				map.put("code", item.getCode());
				map.put("buysell", item.getBuySell());
				map.put("units", item.getUnits());
				// A null or non-numeric field is shown as empty.
				map.put("limitprice", PositionListFragment.formatPrice(item.getLimitPrice()));
				map.put("sl", PositionListFragment.formatPrice(item.getStopLoss()));
				map.put("tp", PositionListFragment.formatPrice(item.getTakeProfit()));
				map.put("keepprice", PositionListFragment.formatPrice(item.getKeepPrice()));
				map.put("lastprice", PositionListFragment.formatPrice(item.getLastPrice()));
				map.put("floatpl", PositionListFragment.formatPrice(item.getFloatPl()));
				map.put("earnrstcoef", item.getEarnRstCoef());
				map.put("usedmargin", PositionListFragment.formatPrice(item.getUsedMargin()));
				positions.add(map);
			}
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so 902
	 * messages from the Timer thread or from PlaceOrderTask run refreshPositions there.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 902:
				refreshPositions();
				break;
			}
		}
	};

	/**
	 * The ten string arguments are passed in placeOrder's order: order type, code, units, keep
	 * price, buy/sell, stop-loss, take-profit, ticket id, user name and token.
	 */
	class PlaceOrderTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressHelper.showProgress(progressDialog, "订单提交中...");
		}

		@Override
		protected String doInBackground(String... items) {
			return submit(items);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		/**
		 * Any exception from the order call becomes a null result, which is then passed to
		 * handleResult like any other reply.
		 */
		protected String submit(String... items) {
			String result;
			try {
				result = orderService.placeOrderFull(items[0], items[1],
						items[2], items[3], items[4], items[5], items[6],
						items[7], items[8], items[9]);
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		/**
		 * Only a parsed message equal to "PlaceOrder ok.", ignoring case, starts an immediate
		 * refresh. The toast is skipped when the fragment is no longer attached to an activity.
		 */
		protected void handleResult(String result) {
			super.onPostExecute(result);
			progressHelper.dismissProgress(progressDialog);
			String msg = resultParser.getErrorMessage(result);
			if (msg != null && "PlaceOrder ok.".equalsIgnoreCase(msg)) {
				PositionFragment.this.handler.sendEmptyMessage(902);
			}
			if (getActivity() != null) {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void placeOrder(String orderType, String code, String units,
			String keepPrice, String buySell, String stopLoss, String takeProfit,
			String ticketId, String userName, String token) {
		PlaceOrderTask placeOrderTask = new PlaceOrderTask();
		// From Honeycomb on, plain execute runs AsyncTasks one at a time on a serial executor. The
		// thread pool lets order submissions run alongside other tasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			placeOrderTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, orderType,
					code, units, keepPrice, buySell, stopLoss, takeProfit, ticketId, userName, token);
		} else {
			placeOrderTask.execute(orderType, code, units, keepPrice,
					buySell, stopLoss, takeProfit, ticketId, userName, token);
		}
	}

	/**
	 * Holds the chosen position's fields between the menu click and the dialog choice, so the
	 * nested dialog listener and the cancel methods can use them.
	 */
	class OrderMenuListener implements View.OnClickListener {
		private String[] items;
		private Intent intent;
		private int menuType;
		private String code;
		private String buySell;
		private String units;
		private String ticketId;
		private String slPrice;
		private String tpPrice;
		private String keepPrice;
		
		private Map<String, String> row;

		public OrderMenuListener(int groupPosition){
			row = positions.get(groupPosition);
		}
		@Override
		public void onClick(View v) {
			String[] itemArray = new String[] { "市价平仓", "指价平仓", "取消" };
			String[] itemArray2 = new String[] { "市价平仓", "指价平仓", "撤销止损", "取消" };
			String[] itemArray3 = new String[] { "市价平仓", "指价平仓", "撤销止盈", "取消" };
			String[] itemArray4 = new String[] { "市价平仓", "指价平仓", "撤销止损", "撤销止盈", "取消" };
			// Treats "0.00" or "0" as no value set. For example, sl "1.25" with tp "0" gives
			// menuType 1 and the menu 市价平仓, 指价平仓, 撤销止损, 取消. Both set gives menuType 3 and five
			// entries.
			String sl = row.get("sl");
			String tp = row.get("tp");
			items = itemArray;
			menuType = 0;
			if (!sl.equals("0.00") && !sl.equals("0") && (tp.equals("0.00") || tp.equals("0"))) {
				items = itemArray2;
				menuType = 1;
			}
			if ((sl.equals("0.00") || sl.equals("0")) && !tp.equals("0.00") && !tp.equals("0")) {
				items = itemArray3;
				menuType = 2;
			}
			if (!(sl.equals("0.00") || sl.equals("0")) && !tp.equals("0.00") && !tp.equals("0")) {
				items = itemArray4;
				menuType = 3;
			}
			intent = new Intent(getActivity(), TCloseOrderA.class);
			code = row.get("code");
			intent.putExtra("code", code);
			intent.putExtra("token", token);
			intent.putExtra("username", userName);
			intent.putExtra("marketcode", marketCode);
			buySell = row.get("buysell");
			intent.putExtra("buysell", buySell);
			units = row.get("units");
			units = "" + Integer.parseInt((DecimalFormats.PRICE_0_DIGITS.format(Double.parseDouble(units))));
			intent.putExtra("units", units);
			ticketId = row.get("ticketid");
			intent.putExtra("ticketid", ticketId);
			slPrice = row.get("sl");
			tpPrice = row.get("tp");
			keepPrice = row.get("keepprice");
			new AlertDialog.Builder(getActivity())
			.setIcon(R.drawable.ic_launcher)
			.setItems(items, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
								// Positions 0 and 1 are always the two close actions. Position 2
								// is a cancel action unless menuType is 0, and position 3 is one
								// only for menuType 3. Any other pick, such as the trailing 取消,
								// matches no case and just closes the dialog.
								switch (which) {
								case 0:// 市价平仓
									intent.putExtra("type", "marketclose");
									startActivity(intent);
									break;
								case 1:// 指价平仓
									intent.putExtra("type", "limitclose");
									startActivity(intent);
									break;
								case 2:
									switch (menuType) {
									case 1:// 撤销止损
										cancelStopLoss();
										break;
									case 2:// 撤销止盈
										cancelTakeProfit();
										break;
									case 3:// 撤销止损
										cancelStopLoss();
										break;
									}
									break;
								case 3:
									switch (menuType) {
									case 3:// 撤销止盈
										cancelTakeProfit();
										break;
									}
									break;
								}
							}
					}).show();
			}
		/**
		 * Sends a LimitClose on the opposite side of the position, for example "0" becomes "1", at
		 * the keep price. The stop-loss is set to "0" and the current take-profit is kept.
		 */
		private void cancelStopLoss() {
			buySell = "0".equals(buySell) ? "1" : "0";
			placeOrder("LimitClose", code, units, keepPrice,
					buySell, "0", tpPrice, ticketId, userName, token);
		}

		/**
		 * Mirrors cancelStopLoss. It keeps the stop-loss price and sends "0" as the take-profit.
		 */
		private void cancelTakeProfit() {
			buySell = "0".equals(buySell) ? "1" : "0";
			placeOrder("LimitClose", code, units, keepPrice,
					buySell, slPrice, "0", ticketId, userName, token);
		}
	}
}
