/*
 * Closes an open position at market price: the screen shows the contract, the closing side, a lot
 * count the user can edit and a live price, then submits the close. A Timer task fetches the price
 * list off the UI thread every four seconds and posts message 902. The handler then formats the
 * rows in updateQuotes, and updatePrice copies the buy or sell price for this contract into price
 * and the price label. Submitting needs a non-zero lot count and a price already received; it runs
 * on an AsyncTask whose result is shown as a toast, and a success broadcasts a refresh and closes
 * the activity. onCreate must read the arguments before onCreateView creates the Timer that
 * onResume schedules on.
 */
package com.melberex.finance.trading.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.common.format.Formats;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.trading.errors.ErrorMessages;
import com.melberex.finance.trading.errors.PrefsHelper;
import com.melberex.finance.trading.errors.ProgressDialogHelper;
import com.melberex.finance.trading.errors.RecordParser;
import com.melberex.finance.trading.errors.TradingClient;
import com.melberex.finance.trading.data.DecimalFormats;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MarketCloseFragment extends Fragment{
	
	private String marketCode;
	private String token;
	private String action;
	private String productCode;
    
    private QuoteUtils quoteUtils;
    /**
     * The timer thread writes this list whole in loadQuotes, and updateQuotes reads it on the
     * handler's thread; volatile makes each newly assigned list visible across the two threads.
     */
    private volatile List<PriceData> quotes;
    private ArrayList<String> rawQuotes;
    /**
     * Rebuilt on each refresh, and updatePrice scans it for the row whose Code equals productCode.
     */
    private List<Map<String,Object>> quoteRows;
    private TimerTask refreshTask;
    private Timer refreshTimer;
    private String hostTag;
    
    private String ticketId;
    private String buySell;
    private String userName;
    /**
     * Stays null until a quote for productCode has arrived, and the submit button refuses to send
     * while it is null.
     */
    private String price;
    private String productName;
    /**
     * Lot count as text, kept in step with unitsEdit by the text watcher and both step buttons;
     * the value "0" blocks submission.
     */
    private String units;
    
    private TextView codeText;
    private RadioGroup buySellGroup;
    private EditText unitsEdit;
    private Button unitsCutButton;
    private Button unitsAddButton;
    private TextView priceText;
    private Button submitButton;
    private Button cancelButton;
    
    private TradingClient tradeService;
    private ProgressDialog progressDialog;
    private ProgressDialogHelper progressHelper;
    private ErrorMessages responseParser;

    /**
     * Created when the fragment is constructed, so it delivers messages on that thread's looper.
     * Only 902 is acted on, which turns the quotes loaded by the timer thread into screen updates.
     */
    final Handler handler = new Handler() {  
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 902:
                updateQuotes();
                break;
            }   
        }
    };
	
	@Override
	public void onResume() {
		super.onResume();
		
		refreshTask = new QuoteRefreshTask();
		// A delay of 0 fetches at once, then the fetch repeats every 4000 ms. A fresh task is
		// needed on each resume because onPause cancels the previous one, and a cancelled
		// TimerTask cannot be scheduled again.
		refreshTimer.schedule(refreshTask, 0, 4000); 
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Only the task stops; the Timer and its thread live on until onDestroyView, so the next
		// onResume can schedule on it.
		refreshTask.cancel();		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// A cancelled Timer accepts no more tasks, which is why onCreateView makes a new one for
		// each view.
		refreshTimer.cancel();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		this.action = "MarketClose";
		this.productCode = bundle.getString("code");
		this.userName = bundle.getString("username");
		this.token = bundle.getString("token");
		this.marketCode = bundle.getString("marketcode");		
		this.buySell = bundle.getString("buysell");
		// For example, a held direction of "0" becomes "1", while "1", null or any other value
		// becomes "0".
		this.buySell = "0".equals(this.buySell)? "1":"0"; // 平仓与持仓方向相反
		this.productName = bundle.getString("name");
		// Passed to loadQuotes as the channel category for every parsed quote.
		this.hostTag = "hhdz"; // 默认
		this.units = bundle.getString("units");
		this.ticketId = bundle.getString("ticketid");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.progressHelper = new ProgressDialogHelper();
		this.progressDialog = new ProgressDialog(getActivity());
		this.tradeService = new TradingClient(getActivity(), this.marketCode);
		this.quoteUtils = new QuoteUtils();
		this.refreshTimer = new Timer();
		this.refreshTask = new QuoteRefreshTask();
		this.responseParser = new ErrorMessages();
		
		View view = inflater.inflate(R.layout.t_marketclose, container, false);
		
		// 合约代码
		this.codeText = (TextView) view.findViewById(R.id.code_tv);
		// The label shows the setting PrefsHelper keeps for this market and contract code, not the
		// raw code.
		this.codeText.setText(PrefsHelper.readSetting(getActivity(), this.marketCode, this.productCode));
		
		// 买卖方向
		this.buySellGroup = (RadioGroup) view.findViewById(R.id.buysell_rg);
		if (this.buySell.equals("0")) {
			this.buySellGroup.check(R.id.buy_rb);
    	} else if (this.buySell.equals("1")) {
    		this.buySellGroup.check(R.id.sell_rb);
    	}		
		
		// 手数
		this.unitsEdit = (EditText) view.findViewById(R.id.units_et);
		// The lot count arrives as a decimal string; it is formatted through PRICE_0_DIGITS and
		// re-parsed as an int so it is stored as whole-number text. A null or non-numeric units
		// argument throws here, and the view is not built.
		this.units = "" + Integer.parseInt(DecimalFormats.PRICE_0_DIGITS.format(Double.parseDouble(this.units)));
		this.unitsEdit.setText(this.units);
		this.unitsEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An emptied field becomes "0", so the submit check rejects it instead of sending
				// an empty lot count.
				if (s == null || "".equals(s.toString())) {
					units = "0";
				} else {
					units = s.toString();
				}
			}
		});
		
		// 手数减
		this.unitsCutButton = (Button) view.findViewById(R.id.units_cut_btn);
		this.unitsCutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Re-reads the field rather than trusting units, since the text may be anything
				// the user typed.
				MarketCloseFragment.this.units = MarketCloseFragment.this.unitsEdit.getText().toString().trim();

				if (MarketCloseFragment.this.units != null && !MarketCloseFragment.this.units.equals("")) {
					int currentUnits;
					try {
						currentUnits = Integer.parseInt(MarketCloseFragment.this.units);
					} catch (NumberFormatException e) {
						Toast.makeText(getActivity(), "请输入有效手数", Toast.LENGTH_SHORT).show();
						return;
					}
					// Keeps the count at 1 or more. For example, 3 becomes 2, while 1, or a typed
					// 0 or negative number, is left as it is and a toast is shown.
					if (currentUnits <= 1) {
						Toast.makeText(getActivity(), "已为最小手数", Toast.LENGTH_SHORT).show();
					} else {
						MarketCloseFragment.this.units = String.valueOf(currentUnits - 1);
						MarketCloseFragment.this.unitsEdit.setText(MarketCloseFragment.this.units);
					}
				} else {
					Toast.makeText(getActivity(), "请输入有效手数", Toast.LENGTH_SHORT).show();
				}
			} 
		});
		
		// 手数加
		this.unitsAddButton = (Button) view.findViewById(R.id.units_add_btn);
		this.unitsAddButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MarketCloseFragment.this.units = MarketCloseFragment.this.unitsEdit.getText().toString().trim();
				if (MarketCloseFragment.this.units != null && !MarketCloseFragment.this.units.equals("")) {
					int currentUnits;
					try {
						currentUnits = Integer.parseInt(MarketCloseFragment.this.units);
					} catch (NumberFormatException e) {
						Toast.makeText(getActivity(), "请输入有效手数", Toast.LENGTH_SHORT).show();
						return;
					}
					// Stops at Integer.MAX_VALUE so that adding one never wraps to a negative
					// count.
					if (currentUnits == Integer.MAX_VALUE) {
						Toast.makeText(getActivity(), "已为最大手数", Toast.LENGTH_SHORT).show();
					} else {
						MarketCloseFragment.this.units = String.valueOf(currentUnits + 1);
						MarketCloseFragment.this.unitsEdit.setText(MarketCloseFragment.this.units);
					}
				} else {
					Toast.makeText(getActivity(), "请输入有效手数", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// 价格
		this.priceText = (TextView) view.findViewById(R.id.price_tv);
		
		// 确定按钮
		this.submitButton = (Button) view.findViewById(R.id.submit);
		this.submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the exact string "0" is rejected here; the text watcher maps an empty field
				// to it.
				if ("0".equals(MarketCloseFragment.this.units)) {
					Toast.makeText(getActivity(), "手数不能为0", Toast.LENGTH_SHORT).show();
				} else {
					// Only updatePrice fills price, so the order cannot be sent until the first
					// matching quote arrives.
					if (MarketCloseFragment.this.price == null) {
						Toast.makeText(getActivity(), "等待价格初始化", Toast.LENGTH_SHORT).show();
					} else {
						// Sends the closing side held in buySell, together with the ticketid taken
						// from the arguments.
						submitOrder(
								MarketCloseFragment.this.action, 
								MarketCloseFragment.this.productCode, 
								MarketCloseFragment.this.units, 
								MarketCloseFragment.this.price, 
								MarketCloseFragment.this.buySell, 
								MarketCloseFragment.this.ticketId, 
								MarketCloseFragment.this.userName, 
								MarketCloseFragment.this.token);
					}
				}
			}
		});
		
		// 取消按钮
		this.cancelButton = (Button) view.findViewById(R.id.cancel);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		return view;
	}
	
    // 提交订单
    private void submitOrder(String action, String productCode, String units, String price, String buySell, String ticketId, String userName, String token) {
    	SubmitOrderTask t = new SubmitOrderTask();
    	// From Honeycomb on, execute() runs AsyncTasks one at a time, so the thread-pool executor
    	// lets this submit run beside other tasks; older versions use plain execute().
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		// heigher Thread Pool
    		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { action, productCode, units, price, buySell, ticketId, userName, token });
    	} else {
    		t.execute(new String[] { action, productCode, units, price, buySell, ticketId, userName, token });
    	}
    }
    
    class SubmitOrderTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg) {
            return submit(arg);
		}
		
		@Override  
		protected void onPostExecute(String result) {
			showResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
            MarketCloseFragment.this.progressHelper.showProgress(MarketCloseFragment.this.progressDialog, "订单提交中...");
		}

        protected String submit(String... arg) {
        	String result = null;
        	
    		try {
	        	// The eight strings arrive in the order submitOrder packed them, and "0" and "0"
	        	// are inserted after the side, before the ticketid, user name and token.
	        	result = MarketCloseFragment.this.tradeService.placeOrderFull(arg[0], arg[1], arg[2], arg[3], arg[4], "0", "0", arg[5], arg[6], arg[7]);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(900);
				// Any exception returns this fixed text instead of a server reply, and showResult
				// passes that text to the error parser.
				result = "获取数据异常";
			}
    			
            return result;
        }

        protected void showResult(String result) {  
            super.onPostExecute(result);
            
            // The dialog is dismissed before the activity check, so it does not stay up if the
            // fragment was detached while the request ran.
            MarketCloseFragment.this.progressHelper.dismissProgress(MarketCloseFragment.this.progressDialog);
            if (getActivity() == null) return;
            
            String errorMessage = MarketCloseFragment.this.responseParser.getErrorMessage(result);
    		Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    		// Success is recognised only when the parsed message equals "PlaceOrder ok.", ignoring
    		// case; every other message is only shown in the toast.
    		if (errorMessage != null && "PlaceOrder ok.".equalsIgnoreCase(errorMessage)) {
	            Intent refreshIntent = new Intent();
	            refreshIntent.setAction("android.intent.action.fx678trading.tmainchangehost");
	            refreshIntent.putExtra("changehost", "marketopenok");
	            Toast.makeText(getActivity(), "市价平仓成功", Toast.LENGTH_SHORT).show();
	            // The broadcast carries changehost=marketopenok so that receivers of this action
	            // can refresh, and the activity is then finished.
	            getActivity().sendBroadcast(refreshIntent);
	            
	    		getActivity().finish();
			}
        }
    }
	
	/**
	 * Runs on the timer thread and does network I/O through a new TradingClient. The result
	 * replaces quotes in a single assignment, so the UI thread never sees a half-built list.
	 */
	private void loadQuotes(String channelCategory) {
		List<PriceData> loaded = new ArrayList<PriceData>();
    	
    	TradingClient t = new TradingClient(getActivity(), this.marketCode);
    	this.rawQuotes = t.getPriceList();
    	if (this.rawQuotes != null) {
    		RecordParser parser = new RecordParser();
    		for (String s: this.rawQuotes) {
    			// Keeps only lines whose first "|" comes after position 0; a line without one
    			// (index -1) or starting with one (index 0) is skipped.
    			if (s.indexOf("|") > 0) {
    				loaded.add(parser.parsePrice(getActivity(), channelCategory, s));
    			}
    		}
    	}
    	quotes = loaded;
	}
	
    private void sendMessage(int what){  
        handler.sendEmptyMessage(what);
    }
  
    public void updateQuotes() {
    	// Reads the volatile field once, so the whole loop works on the same list even if the
    	// timer swaps in a new one meanwhile.
    	List<PriceData> quotes = this.quotes;
    	if (getActivity() == null || quotes == null) return;
    	
    	this.quoteRows = new ArrayList<Map<String,Object>>();
    	for (int i = 0; i < quotes.size(); i++) {
    		Map<String,Object> map = new HashMap<String, Object>();
    		
    		PriceData quote = quotes.get(i);
    		String decimal = quote.getExtraText4();
    		DecimalFormat df = Formats.twoDecimals;
    		// Chooses the formatter from the quote's decimal-places text: "0" to "4" map to the
    		// matching format, so "3" gives threeDecimals, while null or any other value keeps
    		// twoDecimals.
    		if (decimal != null) {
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
    		
    		map.put("Name", quote.getName());
			map.put("Code", quote.getCode());
			map.put("QuoteTime", quote.getQuoteTime());
			map.put("Decimal", decimal);
			// Buy and sell are parsed as double, so the price sent with an order keeps its digits.
			map.put("Buy", String.valueOf(df.format(Double.parseDouble(quote.getExtraText5()))));
			map.put("Sell", String.valueOf(df.format(Double.parseDouble(quote.getExtraText6()))));           			
			map.put("High", String.valueOf(df.format(Float.parseFloat(quote.getHigh()))));
			map.put("Low", String.valueOf(df.format(Float.parseFloat(quote.getLow()))));
			
            quoteRows.add(map);
    	}
    	
    	updatePrice();
    }  
    
    private void updatePrice() {
    	// There is nothing to match until the first updateQuotes call has built the rows.
    	if (this.quoteRows == null) return;  

    	for (Map map: this.quoteRows) {
    		// If several rows share productCode, the last one checked sets the price.
    		if (this.productCode.equals(map.get("Code").toString())) {
    			// buySell holds the closing side, so "0" takes the Buy column and "1" the Sell
    			// column. For any other value, price keeps its old value, but the label is still
    			// set to it.
    			if ("0".equals(this.buySell)) {
    				price = (String) map.get("Buy");
    			} else if ("1".equals(this.buySell)) {
    				price = (String) map.get("Sell");
    			}
    			this.priceText.setText(this.price);
    		}
    	}
    }
  
    class QuoteRefreshTask extends TimerTask {  
        @Override  
        public void run() {  
        	// Loads on the timer's own thread, then hands the view updates to the handler.
        	loadQuotes(hostTag);
            handler.sendEmptyMessage(902);  
        }  
    }
}
