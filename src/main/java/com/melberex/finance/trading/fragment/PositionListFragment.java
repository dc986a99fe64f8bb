/*
 * Lists the user's orders as an expandable list and lets each one be cancelled. A Timer task
 * fetches the raw order lines every four seconds on its own thread and posts message 902. The
 * handler then runs updateOrders, which parses the lines into OrderItem objects, turns each one
 * into a map of display strings in positionRows and refreshes the adapter. Each order is one group
 * showing code, side, lots and limit price, with exactly one child holding the details. Tapping a
 * group's pop label opens a dialog whose first choice sends a cancel through CancelOrderTask, and
 * a reported success triggers another rebuild of the rows.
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
import com.melberex.finance.trading.errors.ErrorMessages;
import com.melberex.finance.trading.errors.PrefsHelper;
import com.melberex.finance.trading.errors.ProgressDialogHelper;
import com.melberex.finance.trading.errors.RecordParser;
import com.melberex.finance.trading.errors.TradingClient;
import com.melberex.finance.trading.data.DecimalFormats;
import com.melberex.finance.trading.data.OrderItem;
import com.melberex.finance.trading.tactivitys.TCloseOrderA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PositionListFragment extends Fragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

	/**
	 * Created in onCreateView, the adapter reads positionRows directly, so the list shows whatever
	 * rows were built last.
	 */
	private OrderListAdapter adapter;
    private String token;
    private String userName;
    private String marketCode;

    private TradingClient tradeService;
    /**
     * PositionRefreshTask sets this on the timer thread, and updateOrders reads it after the 902
     * message. It is null until the first fetch returns, and updateOrders does nothing while it is
     * null.
     */
    private ArrayList<String> rawOrders;
    private ArrayList<OrderItem> orders;
    /**
     * Holds one map per order in the order the lines arrived, so group position i in the adapter
     * is row i here.
     */
    private List<Map<String, String>> positionRows;
    private TimerTask refreshTask;
    private Timer refreshTimer;  	

    private ExpandableListView listView;
    private ProgressDialog progressDialog;
    private ProgressDialogHelper progressHelper;
    private ErrorMessages responseParser;
  
    /**
     * Only 902 is handled, and both the refresh timer and a successful cancel send it.
     */
    final Handler handler = new Handler() {  
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 902:
                updateOrders();
                break;
            }  
        }
    };
	
	@Override
	public void onResume() {
		super.onResume();
		
		refreshTask = new PositionRefreshTask();
		// A delay of 0 fetches at once, then the fetch repeats every 4000 ms. A new task is made
		// each time because onPause cancels the previous one, and a cancelled TimerTask cannot be
		// rescheduled.
		refreshTimer.schedule(refreshTask, 0, 4000);		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stops the polling while paused; the Timer thread itself stays until onDestroyView.
		refreshTask.cancel();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// A new Timer is created with each view, so this one's thread ends here.
		refreshTimer.cancel();
	}

	/**
	 * updateOrders uses this for every price-like field, and a numeric string is formatted through
	 * PRICE_2_DIGITS.
	 */
	static String formatPrice(String value) {
		if (value == null) {
			return "";
		}
		try {
			return DecimalFormats.PRICE_2_DIGITS.format(Double.parseDouble(value));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must carry username, token and marketcode, and they are read here, so the
		// fragment needs its arguments before its view is built.
		Bundle bundle = getArguments();
		this.userName = bundle.getString("username");
        this.token = bundle.getString("token");
        this.marketCode = bundle.getString("marketcode");
	
		View view = inflater.inflate(R.layout.t_listpositionf, container, false);
        this.listView = (ExpandableListView) view.findViewById(R.id.expandablelist);
        this.adapter = new OrderListAdapter(getActivity());
        this.listView.setAdapter(this.adapter);
        
        this.listView.setOnChildClickListener(this);
        this.listView.setOnGroupClickListener(this);
        // 初始化service
        this.progressHelper = new ProgressDialogHelper();
        this.progressDialog = new ProgressDialog(getActivity());
        // The client is bound to the market code, so marketcode has to be read from the arguments
        // before this line.
        this.tradeService = new TradingClient(getActivity(), this.marketCode);
        // A new Timer is made for each view, since onDestroyView cancels the previous one and a
        // cancelled Timer cannot be reused.
        this.refreshTimer = new Timer();
    	this.refreshTask = new PositionRefreshTask();
    	this.responseParser = new ErrorMessages();
        
        return view;
	}
    
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {	
		// Returning false leaves the click unconsumed, so the list still expands or collapses the
		// group.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Returning false leaves clicks on a detail row unhandled.
		return false;
	}
	
    public void updateOrders() {
    	// While no fetch has returned lines, the previous rows and the list stay as they are.
    	if (this.rawOrders != null) {
    		this.orders = new ArrayList<OrderItem>();
    		
    		RecordParser parser = new RecordParser();
    		for (String s: this.rawOrders) {
    			// Keeps only lines with a "|" after position 0; a line with none (index -1) or
    			// starting with one (index 0) is dropped.
    			if (s.indexOf("|") > 0) {
    				this.orders.add(parser.parseOrder(s));
    			}
    		}
    		
    		// 以每个分组为条目，建立与分组条目对应的集合
    		this.positionRows = new ArrayList<Map<String,String>>();
    		for (int i = 0; i < this.orders.size(); i++) {
	            Map<String, String> map = new HashMap<String, String>();
	            
	            OrderItem item = this.orders.get(i);
	    		
	            map.put("id", item.getId());
	            map.put("tradeid", item.getTradeId());
	            map.put("ticketid", item.getTicketId());
	            map.put("ordertype", item.getOrderType());
	            map.put("opentime", item.getOpenTime());
	            map.put("code", item.getCode());
	            map.put("buysell", item.getBuySell());
	            map.put("units", item.getUnits());
	            // Limit price, stop loss, take profit and the frozen amounts are all shown with
	            // two decimals; a null or non-numeric field is shown as empty.
	            map.put("limitprice", formatPrice(item.getLimitPrice()));
	            
	            map.put("sl", formatPrice(item.getStopLoss()));
	            map.put("tp", formatPrice(item.getTakeProfit()));
	            map.put("frozenmargin", formatPrice(item.getFrozenMargin()));
	            map.put("frozencommission", formatPrice(item.getFrozenCommission()));
	            
	            this.positionRows.add(map);
	        }
    		
            if (this.adapter != null) {
        		this.adapter.notifyDataSetChanged();
        	}
    	}
    }    
    
    /**
     * Caches the group row's views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    class GroupViewHolder {
        TextView codeText;
        TextView buySellText;
        TextView unitsText;
        TextView limitPriceText;    
        TextView popText;
    }
    
    /**
     * Does the same caching for the single detail row under each group.
     */
    class ChildViewHolder {
        TextView openTimeText;
        TextView limitPriceText;
        TextView ticketIdText;
        TextView buySellText;
        TextView unitsText;
        
        TextView slText;
        TextView tpText;
        TextView frozenMarginText;
        TextView frozenCommissionText;
    }
    
    /* 
     * 外部持仓数据转换成适配器可识别的格式
     * 以及填充视图 
     */  
    class OrderListAdapter extends BaseExpandableListAdapter {  
      
        private LayoutInflater inflater; 
        private Context context;
        
        public OrderListAdapter(Context context) {  
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }  
      
        @Override  
        public Object getChild(int groupPosition, int childPosition) {  
            return null;  
        }  
      
        @Override  
        public long getChildId(int groupPosition, int childPosition) {  
            // Each group has exactly one child, so childPosition, and with it this id, is always
            // 0.
            return childPosition;  
        }  
      
        @Override  
       public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {  
        	ChildViewHolder holder;
        	if (convertView == null) {
        		holder = new ChildViewHolder();  
                convertView = inflater.inflate(R.layout.t_list_childitem_order, null);  
                
                holder.slText = (TextView) convertView.findViewById(R.id.sl_tv);
                holder.ticketIdText = (TextView) convertView.findViewById(R.id.ticketid_tv);
                holder.tpText = (TextView) convertView.findViewById(R.id.tp_tv);
                holder.buySellText = (TextView) convertView.findViewById(R.id.buysell_tv);                
                holder.unitsText = (TextView) convertView.findViewById(R.id.units_tv);
                holder.openTimeText = (TextView) convertView.findViewById(R.id.opentime_tv);
                holder.limitPriceText = (TextView) convertView.findViewById(R.id.limitprice_tv);  
                
                holder.frozenMarginText = (TextView) convertView.findViewById(R.id.frozenmargin_tv);
                holder.frozenCommissionText = (TextView) convertView.findViewById(R.id.frozencommission_tv);
                
                convertView.setTag(holder);
            } else {
            	holder = (ChildViewHolder) convertView.getTag();
            }  
        	
        	holder.slText.setText(positionRows.get(groupPosition).get("sl"));
        	holder.ticketIdText.setText(positionRows.get(groupPosition).get("ticketid"));
        	holder.tpText.setText(positionRows.get(groupPosition).get("tp")); 
        	holder.openTimeText.setText(positionRows.get(groupPosition).get("opentime"));
        	holder.limitPriceText.setText(positionRows.get(groupPosition).get("limitprice"));           	        	
        	holder.frozenMarginText.setText(positionRows.get(groupPosition).get("frozenmargin"));
        	holder.frozenCommissionText.setText(positionRows.get(groupPosition).get("frozencommission"));
        	
            String buySell = positionRows.get(groupPosition).get("buysell");
            // For example, "0" shows as 买, while "1", null or any other value shows as 卖.
            buySell = "0".equals(buySell)? "买":"卖";
        	holder.buySellText.setText(buySell);
        	String units = positionRows.get(groupPosition).get("units");
        	// Uses the same whole-number conversion as the group row: the decimal string is
        	// formatted through PRICE_0_DIGITS and re-parsed as an int. A null or non-numeric
        	// units value throws during binding.
        	units = "" + Integer.parseInt(DecimalFormats.PRICE_0_DIGITS.format(Double.parseDouble(units)));
        	holder.unitsText.setText(units);
        	
    		return convertView;  
        }  
      
        @Override  
        public int getChildrenCount(int groupPosition) {  
            // Exactly one detail row per order.
            return 1;
        }  
      
        @Override  
        public Object getGroup(int groupPosition) {  
            return null;
        }  
      
        @Override  
        public int getGroupCount() {  
        	// Zero until updateOrders has built rows, so the list is empty before the first fetch.
        	return positionRows == null ? 0 : positionRows.size();
        }  
      
        @Override  
        public long getGroupId(int groupPosition) {  
            // The id is the hash of the ticketid, and String.valueOf turns a missing ticketid into
            // "null". Because hasStableIds returns true, the list can match groups across
            // refreshes by these ids, and two orders with the same ticketid share one id.
            return String.valueOf(positionRows.get(groupPosition).get("ticketid")).hashCode();
        }  
      
        @Override  
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        	GroupViewHolder holder;
        	if (convertView == null) {
        		holder = new GroupViewHolder();  
                convertView = inflater.inflate(R.layout.t_list_group_order, null);  
                
                holder.codeText = (TextView) convertView.findViewById(R.id.code_tv);
                holder.buySellText = (TextView) convertView.findViewById(R.id.buysell_tv);
                holder.unitsText = (TextView) convertView.findViewById(R.id.units);
                holder.limitPriceText = (TextView) convertView.findViewById(R.id.limitprice_tv);
                holder.popText = (TextView) convertView.findViewById(R.id.pop_tv);
                
                convertView.setTag(holder);
            } else {
            	holder = (GroupViewHolder) convertView.getTag();  
            }
        	
        	// The label is not focusable, so it does not take focus from the row and the group
        	// still receives its own clicks.
        	holder.popText.setFocusable(false);
        	holder.popText.setClickable(true);
        	// A new listener is set on every bind, since a recycled row may now show another
        	// order; it captures that order's row map at this moment.
        	holder.popText.setOnClickListener(new CancelClickListener(groupPosition));
        	
        	// The code label shows the PrefsHelper setting for this market and code.
        	holder.codeText.setText(PrefsHelper.readSetting(getActivity(), marketCode, positionRows.get(groupPosition).get("code")));
        	holder.limitPriceText.setText(positionRows.get(groupPosition).get("limitprice"));
        	
            String buySell = positionRows.get(groupPosition).get("buysell");
            buySell = "0".equals(buySell)? "买":"卖";
        	holder.buySellText.setText(buySell);
        	String units = positionRows.get(groupPosition).get("units");
        	units = "" + Integer.parseInt(DecimalFormats.PRICE_0_DIGITS.format(Double.parseDouble(units)));
        	holder.unitsText.setText(units);
        	
            return convertView;  
        }  
      
        @Override  
        public boolean hasStableIds() {  
            // Stays consistent with getGroupId, which derives ids from the ticketid rather than
            // from the position.
            return true;  
        }  
      
        @Override  
        public boolean isChildSelectable(int groupPosition, int childPosition) {  
            return true;  
        }  
        
        @Override
        public void notifyDataSetChanged() {
        	// Only forwards to the base class; updateOrders calls it after replacing positionRows.
        	super.notifyDataSetChanged();
        }
    }
    
    class PositionRefreshTask extends TimerTask {
        @Override
        public void run() {
        	// The network call happens here, off the UI thread, and the views are updated only
        	// after the handler receives 902.
        	rawOrders = tradeService.getOrderList(userName, "2");
        	handler.sendEmptyMessage(902);
        }
    }
    
    /**
     * Captures the row when the view is bound and reads that same row at click time, so a
     * refresh in between does not point it at a different order.
     */
    class CancelClickListener implements View.OnClickListener {
    	private Intent intent;
    	private String productCode;
    	private String buySell;
    	private String units;
    	private String ticketId;
    	private String sl;
    	private String tp;
    	private String limitPrice;
    	private Map<String, String> row;
    	
    	public CancelClickListener(int position) {
    		this.row = positionRows.get(position);
    	}
    	
		@Override
		public void onClick(View arg0) {
        	// Index 0 of this array is the cancel action matched in the dialog's switch; index 1
        	// only closes the dialog.
        	String[] items = {"撤销指价单","取消"};
        	
	    	this.intent = new Intent(getActivity(), TCloseOrderA.class);
	    	this.productCode = this.row.get("code");
	    	this.intent.putExtra("code", this.productCode);
	    	this.intent.putExtra("token", token);
	    	this.intent.putExtra("username", userName);
	    	
	    	this.buySell = this.row.get("buysell");
	    	this.intent.putExtra("buysell",  this.buySell);
	    	
	    	this.units = this.row.get("units");
	    	// Produces the same whole-number lot text as the adapter; a null or non-numeric units
	    	// value throws before the dialog opens.
	    	this.units = "" + Integer.parseInt(DecimalFormats.PRICE_0_DIGITS.format(Double.parseDouble(this.units)));
	    	this.intent.putExtra("units", this.units);
	    	
	    	this.ticketId = this.row.get("ticketid");
	    	this.intent.putExtra("ticketid", this.ticketId);
	    	
	    	this.sl = this.row.get("sl");
	    	this.tp = this.row.get("tp");
	    	// The formatted limit price is later sent as the price argument of the cancel.
	    	this.limitPrice = this.row.get("limitprice");
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	builder.setIcon(R.drawable.ic_launcher); // 图标
			// Any choice other than 0 sends nothing, and the dialog closes.
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						cancelOrder();
						break;
					default:
						break;
					}
				}
			}).show();			
		}
		
        private void cancelOrder() {
        	// Sends action "Cancelled" with the values captured from this row at click time, plus
        	// the fragment's userName and token.
        	PositionListFragment.this.cancelOrder("Cancelled", this.productCode, this.units, this.limitPrice, this.buySell, this.ticketId, userName, token);
        }
    	
    } 
    
    class CancelOrderTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg) {
            return requestCancel(arg);
		}
		
		@Override  
		protected void onPostExecute(String result) {
			showResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
            PositionListFragment.this.progressHelper.showProgress(PositionListFragment.this.progressDialog, "订单撤销中...");
		}

        protected String requestCancel(String... arg) {
        	String result = null;
    		try {
            	// Uses the same argument layout as the market close: the eight task strings in
            	// order, with "0" and "0" inserted after the side.
            	result = PositionListFragment.this.tradeService.placeOrderFull(arg[0],arg[1],arg[2],arg[3],arg[4],"0","0",arg[5],arg[6],arg[7]);
			} catch (Exception e) {
				// After an exception, result stays null, and that null is what showResult
				// receives.
				e.printStackTrace();
			}
            
            return result;
        }

        protected void showResult(String result) {  
            super.onPostExecute(result);
            
            // The dialog is dismissed first, so it closes whether or not the cancel succeeded.
            PositionListFragment.this.progressHelper.dismissProgress(PositionListFragment.this.progressDialog);
            
    		String errorMessage = PositionListFragment.this.responseParser.getErrorMessage(result);
    		if (errorMessage != null && "PlaceOrder ok.".equalsIgnoreCase(errorMessage)) {
    			// Reruns updateOrders at once on the lines from the last fetch; new server data
    			// arrives only with the next timer fetch.
    			handler.sendEmptyMessage(902);
    		}
    		// The toast needs an activity, so it is skipped if the fragment was detached while the
    		// request ran.
    		if (getActivity() != null) {
    			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    		}
        }
    }
    
	private void cancelOrder(String action, String productCode,
			String units, String price, String buySell,
			String ticketId, String userName, String token) {
		
		CancelOrderTask t = new CancelOrderTask();
    	// From Honeycomb on, execute() runs AsyncTasks one at a time, so the thread-pool executor
    	// lets the cancel run beside other tasks; older versions use plain execute().
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		// heigher Thread Pool
    		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { action, productCode, units, price, buySell, ticketId, userName, token });
    	} else {
    		t.execute(new String[] { action, productCode, units, price, buySell, ticketId, userName, token });
    	}
	}
}
