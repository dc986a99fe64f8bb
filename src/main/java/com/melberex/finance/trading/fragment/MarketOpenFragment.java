/*
 * Builds a market-order entry screen that keeps the chosen product's latest buy or sell price on
 * display and submits a market order at that price. A timer task fetches and parses the price list
 * off the main thread every four seconds, swaps it into the volatile quotes field, then posts code
 * 902 so the handler runs buildRows and showPrice. The spinner and the buy/sell radio group also
 * post 902, so the shown price follows a new choice without waiting for the next tick. Submitting
 * runs PlaceOrderTask in the background, which broadcasts and closes the activity once the server
 * reply is parsed as a success.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.common.format.Formats;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.trading.errors.ErrorMessages;
import com.melberex.finance.trading.errors.PrefsHelper;
import com.melberex.finance.trading.errors.ProgressDialogHelper;
import com.melberex.finance.trading.errors.RecordParser;
import com.melberex.finance.trading.errors.TradingClient;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MarketOpenFragment extends Fragment {
	private Spinner codeSpinner;// 品种下拉菜单
	/**
	 * Product codes that line up by index with the spinner's display values, so the selected
	 * position maps directly to a code.
	 */
	private String[] codes;// 品种代码列表
	private String productCode;// 品种代码
	private RadioGroup buySellGroup;
	private Button submitButton, cancelButton;
	private EditText unitsEdit;// 手数编辑
	private Button unitsCutButton, unitsAddButton;
	private QuoteUtils quoteUtils;
	private TextView priceView;// 最新实时行情价格
	private String username, token;// 用户名 token
	/**
	 * buySell holds "0" for buy and "1" for sell; price stays null until showPrice finds a row for
	 * productCode, and submission waits on it.
	 */
	private String orderAction, units, price, buySell, marketCode;
	private ProgressDialog progressDialog;
	private ProgressDialogHelper dialogHelper;
	private ErrorMessages responseParser;
	/**
	 * Replaced whole by the timer thread and read once per buildRows on the handler's thread;
	 * volatile makes each new list visible across the two threads.
	 */
	private volatile List<PriceData> quotes;
	private ArrayList<String> rawRecords;
	private List<Map<String, Object>> rows;// 实时行情数据map
	private Timer timer;
	private TimerTask refreshTask;
	private String position, selected;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Helpers and the timer are made per view; onDestroyView cancels this timer, so a
		// recreated view gets a new one.
		dialogHelper = new ProgressDialogHelper();
		progressDialog = new ProgressDialog(getActivity());
		quoteUtils = new QuoteUtils();
		timer = new Timer();
		refreshTask = new RefreshTask();
		responseParser = new ErrorMessages();

		// Keys and values are read from the same settings group named by selected, and the key
		// array must match the adapter's values index for index.
		codes = PrefsHelper.readSettingKeys(getActivity(), selected);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				PrefsHelper.readSettingValues(getActivity(), selected));

		View view = inflater.inflate(R.layout.t_marketopen, container, false);

		// 初始化品种Spinner
		codeSpinner = (Spinner) view.findViewById(R.id.code_sp);
		codeSpinner.setAdapter(adapter);
		// position arrives as a string argument and must parse as an integer index inside the
		// adapter's range.
		codeSpinner.setSelection(Integer.parseInt(position));
		codeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int i, long arg3) {
				productCode = codes[i];
				// Redisplays at once so the price view switches to the new product instead of
				// waiting up to four seconds.
				postMessage(902);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// 买入卖出
		buySellGroup = (RadioGroup) view.findViewById(R.id.buysell_rg);
		// buySell comes from the buysell argument read in onCreate and must be non-null here; any
		// value other than "0" or "1" leaves both buttons unchecked.
		if (buySell.equals("0")) {
			buySellGroup.check(R.id.buy_rb);
		} else if (buySell.equals("1")) {
			buySellGroup.check(R.id.sell_rb);
		}
		buySellGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.buy_rb:
					buySell = "0";
					break;
				case R.id.sell_rb:
					buySell = "1";
					break;
				default:
					break;
				}
				// Redisplays at once so the price view shows the side just picked.
				postMessage(902);
			}
		});

		// Starts at 1 whatever the field holds; the watcher below only changes it once the text
		// changes.
		units = "1";
		unitsEdit = (EditText) view.findViewById(R.id.units_et);
		unitsEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// An emptied field maps to "0", which the submit button refuses; other text is
				// copied as typed.
				if (s != null && !"".equals(s.toString())) {
					units = s.toString();
				} else {
					units = "0";
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		unitsCutButton = (Button) view.findViewById(R.id.units_cut_btn);
		unitsCutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				units = unitsEdit.getText().toString().trim();
				if (units != null && !units.equals("")) {
					// Non-numeric or out-of-range text typed into the field is refused.
					int unitsNum;
					try {
						unitsNum = Integer.parseInt(units);
					} catch (NumberFormatException e) {
						Toast.makeText(getActivity(), "请输入有效手数", Toast.LENGTH_SHORT).show();
						return;
					}
					// A count of 1 or less is refused, so a typed 0 or negative value does not
					// step down further.
					if (unitsNum <= 1) {
						Toast.makeText(getActivity(), "已为最小手数", Toast.LENGTH_SHORT).show();
					} else {
						units = String.valueOf(unitsNum - 1);
						// Setting the text fires afterTextChanged, which writes the same value
						// back into units.
						unitsEdit.setText(units);
					}
				} else {
					Toast.makeText(getActivity(), "请输入有效手数", Toast.LENGTH_SHORT).show();
				}
			}
		});
		unitsAddButton = (Button) view.findViewById(R.id.units_add_btn);
		unitsAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				units = unitsEdit.getText().toString().trim();
				if (units != null && !units.equals("")) {
					int unitsNum;
					try {
						unitsNum = Integer.parseInt(units);
					} catch (NumberFormatException e) {
						Toast.makeText(getActivity(), "请输入有效手数", Toast.LENGTH_SHORT).show();
						return;
					}
					// Stops at Integer.MAX_VALUE because adding one would wrap to
					// Integer.MIN_VALUE.
					if (unitsNum == Integer.MAX_VALUE) {
						Toast.makeText(getActivity(), "已为最大手数", Toast.LENGTH_SHORT).show();
					} else {
						units = String.valueOf(unitsNum + 1);
						unitsEdit.setText(units);
					}
				} else {
					Toast.makeText(getActivity(), "请输入有效手数", Toast.LENGTH_SHORT).show();
				}
			}
		});

		submitButton = (Button) view.findViewById(R.id.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Two gates: a count of "0", which also covers an emptied field, and a price not
				// yet set by showPrice.
				if ("0".equals(units)) {
					Toast.makeText(getActivity(), "手数不能为0", Toast.LENGTH_SHORT).show();
				} else if (price == null) {
					Toast.makeText(getActivity(), "等待价格初始化", Toast.LENGTH_SHORT).show();
				} else {
					// The order goes out at the last displayed price, not one fetched at click
					// time.
					placeOrder(orderAction, productCode, units, price, buySell, username, token);
				}
			}
		});

		cancelButton = (Button) view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		priceView = (TextView) view.findViewById(R.id.price_tv);

		return view;
	}

	/**
	 * Runs on the looper of the thread that created the fragment, so buildRows touches views there
	 * rather than on the timer thread; only code 902 does any work.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 902:
				buildRows();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Fixed action name, passed as the first order parameter.
		orderAction = "MarketOpen";
		productCode = args.getString("code");
		username = args.getString("username");
		token = args.getString("token");
		buySell = args.getString("buysell");
		marketCode = args.getString("marketcode");
		// position and selected must be set before onCreateView, which uses them to fill and
		// preselect the spinner.
		position = args.getString("position");
		selected = args.getString("selected");
	}

	@Override
	public void onResume() {
		super.onResume();
		// A cancelled TimerTask cannot be scheduled again, so each resume makes a fresh one; delay
		// 0 fetches at once, then every 4000 ms.
		refreshTask = new RefreshTask();
		timer.schedule(refreshTask, 0, 4000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels only the task, leaving the timer alive for the next onResume.
		refreshTask.cancel();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		timer.cancel();
	}

	private void placeOrder(String action, String productCode, String units, String price, String buySell, String username,
			String token) {
		PlaceOrderTask task = new PlaceOrderTask();
		// From Honeycomb on, execute() runs tasks one at a time on a serial executor; the thread
		// pool lets this order run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action, productCode, units, price, buySell, username, token);
		} else {
			task.execute(action, productCode, units, price, buySell, username, token);
		}
	}

	class PlaceOrderTask extends AsyncTask<String, Void, String> {
		private TradingClient service;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Built here on the main thread, before doInBackground uses it.
			service = new TradingClient(getActivity(), marketCode);
			dialogHelper.showProgress(progressDialog, "订单提交中...");
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				// On any exception the response stays null and is still passed on to handleResult.
				response = sendOrder(params);
			} catch (Exception e) {
				e.printStackTrace();
				postMessage(900);
			}
			return response;
		}

		@Override
		protected void onPostExecute(String s) {
			handleResult(s);
		}

		protected String sendOrder(String... params) {
			// Fixed "0", "0" and "" fill the slots between buySell and username; params must keep
			// the order built in placeOrder.
			return service.placeOrderFull(params[0], params[1], params[2], params[3], params[4], "0", "0", "", params[5], params[6]);
		}

		protected void handleResult(String data) {
			super.onPostExecute(data);
			// The fragment may already be detached when the reply arrives; then the dialog, toast
			// and broadcast are all skipped.
			if (getActivity() != null) {
				dialogHelper.dismissProgress(progressDialog);
				String msg = responseParser.getErrorMessage(data);
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				// Only a parsed message equal to "PlaceOrder ok.", ignoring case, counts as
				// success; any other text is just shown.
				if (msg != null && "PlaceOrder ok.".equalsIgnoreCase(msg)) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.fx678trading.tmainchangehost");
					intent.putExtra("changehost", "marketopenok");
					getActivity().sendBroadcast(intent);
					getActivity().finish();
				}
			}
		}
	}

	class RefreshTask extends TimerTask {
		@Override
		public void run() {
			// The network fetch and parsing run on the timer's background thread; only the view
			// update is handed to the handler.
			loadQuotes(selected);
			handler.sendEmptyMessage(902);
		}
	}

	/**
	 * Fills a fresh quotes list on the timer thread and swaps it in whole, so buildRows on the
	 * main thread never sees it half-filled.
	 */
	private void loadQuotes(String selected) {
		List<PriceData> loaded = new ArrayList<PriceData>();

		TradingClient trading = new TradingClient(getActivity(), marketCode);
		rawRecords = trading.getPriceList();
		if (rawRecords != null) {
			RecordParser parser = new RecordParser();
			for (String record : rawRecords) {
				// Keeps only records that contain "|" after their first character; other records
				// are skipped unparsed.
				if (record.indexOf("|") > 0) {
					loaded.add(parser.parsePrice(getActivity(), selected, record));
				}
			}
		}
		// A null price list still swaps in an empty list, so buildRows produces no rows and price
		// and its view keep their last values.
		quotes = loaded;
	}

	private void postMessage(int code) {
		handler.sendEmptyMessage(code);
	}

	public void buildRows() {
		// Reads the volatile field once so the whole loop uses one list even if a refresh swaps it
		// midway.
		List<PriceData> current = quotes;
		if (getActivity() != null && current != null) {
			rows = new ArrayList<Map<String, Object>>();

			for (int i = 0; i < current.size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				PriceData data = current.get(i);

				String priceDecimal = data.getExtraText4();

				// The decimal count in ExtraText4 picks the format, for example "0" selects
				// noDecimals and "4" fourDecimals; null or any other value keeps two decimals.
				DecimalFormat df = Formats.twoDecimals;
				if (priceDecimal != null) {
					if ("0".equals(priceDecimal)) {
						df = Formats.noDecimals;
					} else if ("1".equals(priceDecimal)) {
						df = Formats.oneDecimal;
					} else if ("2".equals(priceDecimal)) {
						df = Formats.twoDecimals;
					} else if ("3".equals(priceDecimal)) {
						df = Formats.threeDecimals;
					} else if ("4".equals(priceDecimal)) {
						df = Formats.fourDecimals;
					}
				}

				map.put("Name", data.getName());
				map.put("Code", data.getCode());
				map.put("QuoteTime", data.getQuoteTime());
				map.put("Decimal", priceDecimal);
				// Prices are parsed as double before formatting; a non-numeric field throws.
				map.put("Buy", String.valueOf(df.format(Double.parseDouble(data.getExtraText5()))));// 买入价格
				map.put("Sell", String.valueOf(df.format(Double.parseDouble(data.getExtraText6()))));// 卖出价格
				// High and low are parsed as float, while buy and sell above are parsed as double.
				map.put("High", String.valueOf(df.format(Float.parseFloat(data.getHigh()))));
				map.put("Low", String.valueOf(df.format(Float.parseFloat(data.getLow()))));
				rows.add(map);
			}

			showPrice();
		}
	}

	private void showPrice() {
		if (rows != null) {
			for (Map<String, Object> row : rows) {
				// The loop does not stop at the first match, so if several rows share the code the
				// last one sets the price; with no match, price keeps its previous value.
				if (productCode.equals(row.get("Code"))) {
					if ("0".equals(buySell)) {
						String buyPrice = (String) row.get("Buy");
						priceView.setText(buyPrice);
						price = buyPrice;
					} else if ("1".equals(buySell)) {
						String sellPrice = (String) row.get("Sell");
						priceView.setText(sellPrice);
						price = sellPrice;
					}
				}
			}
		}
	}
}
