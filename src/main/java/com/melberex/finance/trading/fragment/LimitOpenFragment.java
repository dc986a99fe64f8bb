/*
 * Builds the screen for entering a limit open order and sends that order to a trading client. A
 * spinner of product codes, a buy/sell radio group, and fields with plus/minus buttons for units,
 * price, stop loss and take profit all write into shared string fields. The text watchers and
 * buttons keep those fields in step with the edit boxes. Every four seconds while resumed, a timer
 * task loads quotes off the UI thread and posts message 902, which rebuilds the quote rows and the
 * allowed price bounds on the UI thread. Submit checks the inputs against those bounds, then
 * starts an AsyncTask that places the order and finishes the activity on success.
 */
package com.melberex.finance.trading.fragment;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.melberex.finance.common.format.Formats;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.trading.data.DecimalFormats;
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

public class LimitOpenFragment extends Fragment {

	/**
	 * Keys read with the same selectedItems as the spinner labels, so spinner position i maps to
	 * codeValues[i].
	 */
	private String[] codeValues;
	private Button submitButton, cancelButton, unitsAddButton, unitsCutButton,
			priceAddButton, priceCutButton, slAddButton, slCutButton,
			tpAddButton, tpCutButton;
	/**
	 * units, price, slPrice and tpPrice mirror the edit boxes as text, and "0.00" marks price,
	 * stop loss or take profit as not set. buySell is "0" for buy and "1" for sell, matching the
	 * radio handling.
	 */
	private String orderType, productCode, units, price, buySell, limitPoint,
			username, token, slPrice, tpPrice, selectedItems, position;

	private RadioGroup buySellGroup;
	/**
	 * sellCutTv and buyAddTv hold the quote-derived band a limit price must avoid, and read "0.00"
	 * until a quote for productCode arrives. priceSlTv and priceTpTv hold the thresholds that stop
	 * loss and take profit are checked against.
	 */
	private TextView priceSlTv, priceTpTv, sellCutTv, buyAddTv, slTextA,
			slTextB, tpTextA, tpTextB;
	private EditText unitsEditText;
	private EditText priceEditText;
	private EditText slEditText, tpEditText;
	private String marketCode;
	private Spinner codeSpinner;

	private QuoteUtils quoteUtils;
	private Timer refreshTimer;
	private TimerTask refreshTask;
	/**
	 * Written by loadQuotes on the timer thread and read by buildQuoteRows on the UI thread, hence
	 * volatile.
	 */
	private volatile List<PriceData> quoteEntries;
	/**
	 * Rebuilt only on the UI thread by buildQuoteRows and read by refreshPriceLabels right after.
	 */
	private List<Map<String, Object>> quoteRows;
	private ErrorMessages resultParser;
	private ArrayList<String> rawQuoteLines;
	private ProgressDialogHelper progressHelper;
	private ProgressDialog progressDialog;

	@Override
	public void onResume() {
		super.onResume();
		// A new task is made on each resume because a TimerTask that has been cancelled cannot be
		// scheduled again. The first load runs at once, then repeats every 4000 ms.
		refreshTask = new QuoteRefreshTask();
		refreshTimer.schedule(refreshTask, 0, 4000);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling only the task stops the refreshes, while the timer thread stays alive until
		// onDestroyView.
		refreshTask.cancel();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Ends the timer thread; onCreateView makes a fresh Timer if the view is created again.
		refreshTimer.cancel();
	}

	// Message 902 rebuilds the quote rows on the UI thread
	final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 902 comes from the timer task, the spinner and the radio group. 900, sent when order
			// submission throws, falls through to default and does nothing.
			switch (msg.what) {
			case 902:
				buildQuoteRows();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must carry code, username, token, buysell, marketcode, position and
		// selected; a missing position or buysell fails later in onCreateView.
		Bundle extras = getArguments();

		orderType = "LimitOpen";
		productCode = extras.getString("code");
		username = extras.getString("username");
		token = extras.getString("token");

		buySell = extras.getString("buysell");

		marketCode = extras.getString("marketcode");

		// Start all three prices at the "0.00" sentinel, so submit refuses until a price is typed.
		slPrice = "0.00";
		tpPrice = "0.00";
		price = "0.00";

		// Kept as text and parsed into the spinner's starting index in onCreateView.
		position = extras.getString("position");

		selectedItems = extras.getString("selected");
	}

	/**
	 * Reads key "limitpoint" + code from the ttrade_config preferences, defaulting to "0" so an
	 * unconfigured product gets no offset.
	 */
	private String getLimitPoint(String code) {
		return getActivity().getSharedPreferences("ttrade_config", Context.MODE_MULTI_PROCESS)
				.getString("limitpoint" + code, "0");
	}

	/**
	 * Same lookup under key "buyselldc" + code; the value is added to or subtracted from the price
	 * in the stop-loss and take-profit thresholds.
	 */
	private String getBuySellDc(String code) {
		return getActivity().getSharedPreferences("ttrade_config", Context.MODE_MULTI_PROCESS)
				.getString("buyselldc" + code, "0");
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState) {

		// Keys and labels come from the same selectedItems, so their indexes line up.
		codeValues = PrefsHelper
				.readSettingKeys(getActivity(), selectedItems);
		ArrayAdapter<String> codeAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_1,
				PrefsHelper.readSettingValues(getActivity(), selectedItems));

		progressHelper = new ProgressDialogHelper();
		progressDialog = new ProgressDialog(getActivity());

		resultParser = new ErrorMessages();

		// Cached here and on spinner change for refreshPriceLabels; updatePriceSl and
		// updatePriceTp read preferences afresh instead.
		limitPoint = getLimitPoint(productCode);

		View layout = inflator.inflate(R.layout.t_limitopen, container, false);

		slTextA = (TextView) layout.findViewById(R.id.sla);
		slTextB = (TextView) layout.findViewById(R.id.slb);
		tpTextA = (TextView) layout.findViewById(R.id.tpa);
		tpTextB = (TextView) layout.findViewById(R.id.tpb);
		sellCutTv = (TextView) layout.findViewById(R.id.sellcut);
		buyAddTv = (TextView) layout.findViewById(R.id.buyadd);
		// Both labels stay "0.00" until the first matching quote, and submit refuses while either
		// still reads that.
		sellCutTv.setText("0.00");
		buyAddTv.setText("0.00");

		codeSpinner = (Spinner) layout.findViewById(R.id.code_sp);
		codeSpinner.setAdapter(codeAdapter);
		// Set before the listener is attached below.
		codeSpinner.setSelection(Integer.parseInt(position));
		codeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Changing product clears price, stop loss and take profit, because the bounds and
				// thresholds depend on the product's limit point and quote. priceEditText is
				// assigned later in this method, but this callback only runs after the view is
				// built.
				productCode = codeValues[position];
				limitPoint = getLimitPoint(productCode);

				priceEditText.setText("");
				slEditText.setText("");
				tpEditText.setText("");
				price = "0.00";
				slPrice = "0.00";
				tpPrice = "0.00";

				// Recomputes the bound labels for the new product from the last loaded quotes
				// without waiting for the next timer tick.
				sendUiMessage(902);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		buySellGroup = (RadioGroup) layout.findViewById(R.id.buysell_rg);

		// Checked before the change listener is attached, so this does not run the listener's
		// recalculation. A value other than "0" or "1" leaves the layout's default visibility.
		if (buySell.equals("0")) {
			buySellGroup.check(R.id.buy_rb);
			showBuyFields();
		} else if (buySell.equals("1")) {
			buySellGroup.check(R.id.sell_rb);
			showSellFields();
		}

		buySellGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						switch (checkedId) {
						case R.id.buy_rb:
							buySell = "0";
							showBuyFields();

							break;
						case R.id.sell_rb:
							buySell = "1";
							showSellFields();

							break;
						}

						// Flipping direction recomputes both thresholds because their formulas
						// depend on buySell.
						if (!priceEditText.getText().toString().equals("")) {
							updatePriceSl(price);
							updatePriceTp(price);
						}

						sendUiMessage(902);
					}
				});

		units = "1";

		unitsEditText = (EditText) layout.findViewById(R.id.units_et);

		unitsEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// An emptied box sets units to "0", which submit rejects.
				if (s != null && !"".equals(s.toString())) {
					units = s.toString();
				} else {
					units = "0";
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});

		unitsCutButton = (Button) layout.findViewById(R.id.units_cut_btn);
		unitsCutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Re-reads the box rather than trusting units, so the step starts from what is
				// shown.
				units = unitsEditText.getText().toString().trim();

				if (units == null || units.equals("")) {
					Toast.makeText(getActivity(), "请输入有效手数",
							Toast.LENGTH_SHORT).show();
				} else {
					int unitsValue;
					try {
						unitsValue = Integer.parseInt(units);
					} catch (NumberFormatException e) {
						Toast.makeText(getActivity(), "请输入有效手数", Toast.LENGTH_SHORT).show();
						return;
					}
				
					// A count of 1 or less is the lower stop for the minus button.
					if (unitsValue <= 1) {
						Toast.makeText(getActivity(), "已为最小手数",
								Toast.LENGTH_SHORT).show();
					} else {
						// setText fires the units watcher, which stores the same value again.
						--unitsValue;
						units = String.valueOf(unitsValue);
						unitsEditText.setText(units);
					}
				}
			}
		});

		unitsAddButton = (Button) layout.findViewById(R.id.units_add_btn);
		unitsAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				units = unitsEditText.getText().toString().trim();

				if (units == null || units.equals("")) {
					Toast.makeText(getActivity(), "请输入有效手数",
							Toast.LENGTH_SHORT).show();
				} else {
					int unitsValue;
					try {
						unitsValue = Integer.parseInt(units);
					} catch (NumberFormatException e) {
						Toast.makeText(getActivity(), "请输入有效手数", Toast.LENGTH_SHORT).show();
						return;
					}
					// Stops at Integer.MAX_VALUE because adding one would wrap to a negative
					// count.
					if (unitsValue == Integer.MAX_VALUE) {
						Toast.makeText(getActivity(), "已为最大手数",
								Toast.LENGTH_SHORT).show();
					} else {
						++unitsValue;
						units = String.valueOf(unitsValue);
						unitsEditText.setText(units);
					}
				}
			}
		});

		priceCutButton = (Button) layout.findViewById(R.id.price_cut_btn);
		priceCutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				price = priceEditText.getText().toString().trim();

				if (price == null || price.equals("") || price.equals(".")) {
					Toast.makeText(getActivity(), "请输入 价格", Toast.LENGTH_SHORT)
							.show();

				} else {
					// Only empty and "." are screened; other text goes straight to parseDouble.
					Double priceValue = Double.parseDouble(price);

					// The minus button stops at exactly zero; a value between 0 and 1 is lowered to
					// zero.
					if (priceValue == 0) {
						Toast.makeText(getActivity(), "价格已为零",
								Toast.LENGTH_SHORT).show();
					} else {
						priceValue = Math.max(priceValue - 1, 0);
						price = String.valueOf(DecimalFormats.PRICE_2_DIGITS
								.format(priceValue));
						// setText fires the price watcher, which also refreshes the stop-loss and
						// take-profit thresholds.
						priceEditText.setText(price);
					}
				}
			}
		});

		priceAddButton = (Button) layout.findViewById(R.id.price_add_btn);
		priceAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				price = priceEditText.getText().toString().trim();
				if (price == null || price.equals("") || price.equals(".")) {
					Toast.makeText(getActivity(), "请输入 价格", Toast.LENGTH_SHORT)
							.show();
				} else {
					Double priceValue = Double.parseDouble(price);
					
					// Only an exact Double.MAX_VALUE is refused; any smaller value is raised by
					// one.
					if (priceValue == Double.MAX_VALUE) {
						Toast.makeText(getActivity(), "已为价格最值",
								Toast.LENGTH_SHORT).show();
					} else {
						++priceValue;
						price = String.valueOf(DecimalFormats.PRICE_2_DIGITS
								.format(priceValue));
						priceEditText.setText(price);
					}

				}

			}
		});

		priceSlTv = (TextView) layout.findViewById(R.id.price_sl_tv);
		priceTpTv = (TextView) layout.findViewById(R.id.price_tp_tv);

		slEditText = (EditText) layout.findViewById(R.id.sl_et);
		slEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Empty or "." maps to "0.00", which submit treats as no stop loss. A typed "0" is
				// not equal to "0.00", so it is still checked.
				if (s != null && !"".equals(s.toString())
						&& !".".equals(s.toString())) {
					slPrice = s.toString();

				} else {
					slPrice = "0.00";
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		tpEditText = (EditText) layout.findViewById(R.id.tp_et);
		tpEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && !"".equals(s.toString())
						&& !".".equals(s.toString())) {
					tpPrice = s.toString();

				} else {
					tpPrice = "0.00";
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});

		slCutButton = (Button) layout.findViewById(R.id.slcut_btn);
		slCutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				slPrice = slEditText.getText().toString().trim();
				if (slPrice == null || slPrice.equals("")
						|| slPrice.equals(".")) {
					Toast.makeText(getActivity(), "请输入止损范围",
							Toast.LENGTH_SHORT).show();
					// Keeps the sentinel after a blank box so submit skips the stop-loss check.
					slPrice = "0.00";
				} else {
					Double slPriceValue = Double.parseDouble(slPrice);
					if (slPriceValue == 0) {
						Toast.makeText(getActivity(), "止损价格已为零",
								Toast.LENGTH_SHORT).show();
					} else {
						// Floors at zero the same way as the price minus button, e.g. 0.3 becomes
						// 0.
						slPriceValue = Math.max(slPriceValue - 1, 0);
						slPrice = String
								.valueOf(DecimalFormats.PRICE_2_DIGITS
										.format(slPriceValue));
						slEditText.setText(slPrice);
					}
				}
			}
		});

		slAddButton = (Button) layout.findViewById(R.id.sladd_btn);
		slAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				slPrice = slEditText.getText().toString().trim();
				if (slPrice == null || slPrice.equals("")
						|| slPrice.equals(".")) {
					Toast.makeText(getActivity(), "请输入止损范围",
							Toast.LENGTH_SHORT).show();
					slPrice = "0.00";
				} else {
					// Mirrors the price plus button: steps up by one unless the value is exactly
					// Double.MAX_VALUE.
					Double slPriceValue = Double.parseDouble(slPrice);
					if (slPriceValue == Double.MAX_VALUE) {
						Toast.makeText(getActivity(), "止损价格已为最值",
								Toast.LENGTH_SHORT).show();
					} else {
					
						++slPriceValue;
						slPrice = String
								.valueOf(DecimalFormats.PRICE_2_DIGITS
										.format(slPriceValue));
						slEditText.setText(slPrice);
					}
				}
			}
		});

		tpCutButton = (Button) layout.findViewById(R.id.tpcut_btn);
		tpCutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				tpPrice = tpEditText.getText().toString().trim();
				if (tpPrice == null || tpPrice.equals("")
						|| tpPrice.equals(".")) {
					Toast.makeText(getActivity(), "请输入止盈范围",
							Toast.LENGTH_SHORT).show();
					// Blank take profit keeps the "0.00" sentinel, so submit skips the take-profit
					// check.
					tpPrice = "0.00";
				} else {
					Double tpPriceValue = Double.parseDouble(tpPrice);
					if (tpPriceValue == 0) {
						Toast.makeText(getActivity(), "止盈价格已为零",
								Toast.LENGTH_SHORT).show();
					} else {
						// Floors at zero, e.g. 0.6 becomes 0.
						tpPriceValue = Math.max(tpPriceValue - 1, 0);
						tpPrice = String
								.valueOf(DecimalFormats.PRICE_2_DIGITS
										.format(tpPriceValue));
						tpEditText.setText(tpPrice);
					}

				}
			}
		});

		tpAddButton = (Button) layout.findViewById(R.id.tpadd_btn);
		tpAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				tpPrice = tpEditText.getText().toString().trim();
				if (tpPrice == null || tpPrice.equals("")
						|| tpPrice.equals(".")) {
					Toast.makeText(getActivity(), "请输入止盈范围",
							Toast.LENGTH_SHORT).show();
					tpPrice = "0.00";
				} else {
					Double tpPriceValue = Double.parseDouble(tpPrice);
					// Only an exact Double.MAX_VALUE blocks the step, as with the stop-loss plus
					// button.
					if (tpPriceValue == Double.MAX_VALUE) {
						Toast.makeText(getActivity(), "止盈价格已为最值",
								Toast.LENGTH_SHORT).show();
					} else {
						++tpPriceValue;
						tpPrice = String
								.valueOf(DecimalFormats.PRICE_2_DIGITS
										.format(tpPriceValue));
						tpEditText.setText(tpPrice);
					}

				}
			}
		});

		submitButton = (Button) layout.findViewById(R.id.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checks run in order: units, price, a stray "." in stop loss or take profit,
				// bounds loaded, price band, stop loss, take profit. The first failure shows a
				// toast and stops.
				if ("0".equals(units)) {
					Toast.makeText(getActivity(), "手数不能为0",
							Toast.LENGTH_SHORT).show();
				} else if (price == null
						|| Double.parseDouble(price) == 0) {
					Toast.makeText(getActivity(), "请填写价格", Toast.LENGTH_SHORT)
							.show();
				} else if (".".equals(slEditText.getText().toString())) {
					Toast.makeText(getActivity(), "止损价格格式异常",
							Toast.LENGTH_SHORT).show();

					// Only the field is reset; the box still shows "." and the same toast appears
					// on the next submit.
					slPrice = "0.00";

				} else if (".".equals(tpEditText.getText().toString())) {
					Toast.makeText(getActivity(), "止盈价格格式异常",
							Toast.LENGTH_SHORT).show();

					tpPrice = "0.00";

				} else {

					String sellMinPrice = sellCutTv.getText().toString();
					String buyMaxPrice = buyAddTv.getText().toString();
					
					
					// Waits for the first quote for this product to fill both bound labels.
					if ("0.00".equals(sellMinPrice)
							|| "0.00".equals(buyMaxPrice)) {
						Toast.makeText(getActivity(), "请等待价格范围初始化",
								Toast.LENGTH_SHORT).show();
					} else {
						Double sellMinPriceValue = Double
								.parseDouble(sellMinPrice);
						Double buyMaxPriceValue = Double
								.parseDouble(buyMaxPrice);
						Double priceValue = Double.parseDouble(price);

						// A price strictly inside the band is refused, and the band ends are
						// allowed. With sell 100, buy 101 and limit point 2 the band is 98 to 103,
						// so 100 is refused while 98 or 103 pass.
						if (priceValue < buyMaxPriceValue
								&& priceValue > sellMinPriceValue) {
							Toast.makeText(getActivity(), "价格不符合条件",
									Toast.LENGTH_SHORT).show();

						} else {
							// A buy needs a stop loss strictly below the threshold in priceSlTv,
							// and a sell needs one strictly above. Any other buySell value skips
							// the check.
							if (!slPrice.equals("0.00")) {
								Double slPriceValue = Double
										.parseDouble(slPrice);
								Double slMinPriceValue = Double
										.parseDouble(priceSlTv.getText()
												.toString());
								if (buySell.equals("0")) {
									if (slPriceValue > slMinPriceValue
											|| slPriceValue.doubleValue() == slMinPriceValue.doubleValue()) {
										Toast.makeText(getActivity(),
												"止损价格不符合条件",
												Toast.LENGTH_SHORT).show();
										return;
									}
								} else if (buySell.equals("1")) {
									if (slPriceValue < slMinPriceValue
											|| slPriceValue.doubleValue() == slMinPriceValue.doubleValue()) {
										Toast.makeText(getActivity(),
												"止损价格不符合条件",
												Toast.LENGTH_SHORT).show();
										return;
									}
								}

							}

							// A buy needs a take profit strictly above the threshold in priceTpTv,
							// and a sell needs one strictly below.
							if (!tpPrice.equals("0.00")) {
								Double tpPriceValue = Double
										.parseDouble(tpPrice);
								Double tpMinPriceValue = Double
										.parseDouble(priceTpTv.getText()
												.toString());
								if (buySell.equals("0")) {
									if (tpPriceValue < tpMinPriceValue
											|| tpPriceValue.doubleValue() == tpMinPriceValue.doubleValue()) {
										Toast.makeText(getActivity(),
												"止盈价格不符合条件",
												Toast.LENGTH_SHORT).show();
										return;
									}
								} else if (buySell.equals("1")) {
									if (tpPriceValue > tpMinPriceValue
											|| tpPriceValue.doubleValue() == tpMinPriceValue.doubleValue()) {
										Toast.makeText(getActivity(),
												"止盈价格不符合条件",
												Toast.LENGTH_SHORT).show();
										return;
									}
								}
							}
							
							// Stop loss and take profit are not parameters; placeOrder reads them
							// from the fields.
							placeOrder(orderType, productCode, units, price, buySell, username, token);
						}
					}
				}
			}
		});

		cancelButton = (Button) layout.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the whole host activity, not just this fragment.
				getActivity().finish();
			}
		});

		// Looked up last, after the listeners above that use it were built. None of them can fire
		// before onCreateView returns.
		priceEditText = (EditText) layout.findViewById(R.id.price_tv);

		priceEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Empty or "." input resets price to "0.00", which submit refuses; both bounds
				// keep their last values.
				if (s != null && !"".equals(s.toString())
						&& !".".equals(s.toString())) {
					price = s.toString();
					// Each valid keystroke recomputes both thresholds from the current productCode
					// and buySell.
					updatePriceSl(price);
					updatePriceTp(price);
				} else {
					price = "0.00";
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if ("".equals(s.toString())) {

				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});

		// onResume schedules on this timer, which the fragment lifecycle creates before resume.
		quoteUtils = new QuoteUtils();
		refreshTimer = new Timer();
		// Replaced in onResume before anything is scheduled.
		refreshTask = new QuoteRefreshTask();

		return layout;
	}

	/**
	 * For a buy the threshold is price minus buyselldc minus limit point; for a sell it is price
	 * plus both. With price 100, buyselldc 0.5 and limit point 2, a buy gives 97.5 and a sell
	 * gives 102.5.
	 */
	private void updatePriceSl(String priceStr) {

		// Callers only pass non-empty text, so this branch is reached only if a direct caller
		// passes "".
		if ("".equals(priceStr)) {
			priceSlTv.setText("0.00");
		} else {
			Double buySellDcValue = Double.parseDouble(getBuySellDc(productCode));
			Double limitPointValue = Double.parseDouble(getLimitPoint(productCode));
			Double priceValue = Double.parseDouble(priceStr);

			if (buySell.equals("0")) {
				priceSlTv.setText(String.valueOf(DecimalFormats.PRICE_2_DIGITS
						.format(priceValue - buySellDcValue -  limitPointValue)));
			} else if (buySell.equals("1")) {
				priceSlTv.setText(String.valueOf(DecimalFormats.PRICE_2_DIGITS
						.format(priceValue + buySellDcValue +  limitPointValue)));
			}
		}
	}

	/**
	 * For a buy the threshold is price plus limit point minus buyselldc; for a sell it is price
	 * minus limit point plus buyselldc. With price 100, limit point 2 and buyselldc 0.5, a buy
	 * gives 101.5 and a sell gives 98.5.
	 */
	private void updatePriceTp(String priceStr) {

		if ("".equals(priceStr)) {
			priceTpTv.setText("0.00");
		} else {
			Double buySellDcValue = Double.parseDouble(getBuySellDc(productCode));
			Double limitPointValue = Double.parseDouble(getLimitPoint(productCode));
			Double priceValue = Double.parseDouble(priceStr);

			if (buySell.equals("0")) {
				priceTpTv.setText(String.valueOf(DecimalFormats.PRICE_2_DIGITS
						.format(priceValue + limitPointValue - buySellDcValue)));
			} else if (buySell.equals("1")) {
				priceTpTv.setText(String.valueOf(DecimalFormats.PRICE_2_DIGITS
						.format(priceValue - limitPointValue + buySellDcValue)));
			}
		}

	}

	/**
	 * Runs on the Timer thread, so the quote fetch stays off the UI thread and the handler moves
	 * the rebuild back onto it.
	 */
	class QuoteRefreshTask extends TimerTask {
		@Override
		public void run() {
			loadQuotes(selectedItems);
			uiHandler.sendEmptyMessage(902);
		}
	}

	/**
	 * The A texts go with buy and the B texts with sell; only one pair of each is visible at a
	 * time.
	 */
	private void showBuyFields() {
		slTextA.setVisibility(View.VISIBLE);
		slTextB.setVisibility(View.GONE);
		tpTextA.setVisibility(View.VISIBLE);
		tpTextB.setVisibility(View.GONE);
	}

	private void showSellFields() {
		slTextA.setVisibility(View.GONE);
		slTextB.setVisibility(View.VISIBLE);
		tpTextA.setVisibility(View.GONE);
		tpTextB.setVisibility(View.VISIBLE);
	}

	/**
	 * Array order is orderType, code, units, price, buysell, slPrice, tpPrice, username, token;
	 * submitOrder indexes by it. From Honeycomb on, execute runs tasks serially, so the thread
	 * pool is named explicitly.
	 */
	private void placeOrder(String orderType, String code, String units,
			String price, String buysell, String username, String token) {
		PlaceOrderTask task = new PlaceOrderTask();
		// A String[] is passed so that doInBackground can cast it back
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { orderType,
					code, units, price, buysell, slPrice, tpPrice, username,
					token });

		} else {
			task.execute(new String[] { orderType, code, units, price, buysell, slPrice,
					tpPrice, username, token });
		}
	}

	/**
	 * A raw AsyncTask, so parameters and result pass as Object and are cast back.
	 */
	class PlaceOrderTask extends AsyncTask {

		private TradingClient client;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Built on the UI thread with the current activity, before doInBackground needs it.
			client = new TradingClient(getActivity(), marketCode);
			progressHelper.showProgress(progressDialog, "订单提交中...");

		}

		/**
		 * Passes indexes 0 to 6, an empty string, then username and token. Any exception posts 900
		 * and returns null, and onOrderResult then parses null.
		 */
		protected String submitOrder(String... order) {
			String result = null;
			try {

				result = client.placeOrderFull(order[0], order[1], order[2],
						order[3], order[4], order[5], order[6], "", order[7],
						order[8]);

				
			} catch (Exception e) {
				e.printStackTrace();
				sendUiMessage(900);
			}
			return result;
		}

		@Override
		protected Object doInBackground(Object[] order) {
			return submitOrder((String[]) order);
		}

		protected void onOrderResult(String raw) {
			super.onPostExecute(raw);
			// The dialog is dismissed before the activity check, so it closes even if the fragment
			// has detached.
			progressHelper.dismissProgress(progressDialog);
			if (getActivity() == null) {
				return;
			}
			String message = resultParser.getErrorMessage(raw);
			Toast.makeText(getActivity(), message,
					Toast.LENGTH_SHORT).show();

			// Success is only a parsed message equal to "PlaceOrder ok." ignoring case. It
			// broadcasts the change-host action with "limitopenok" and closes the activity; any
			// other message just stays as the toast.
			if (message != null && "PlaceOrder ok.".equalsIgnoreCase(message)) {
				Intent mIntent = new Intent();
				mIntent.setAction("android.intent.action.fx678trading.tmainchangehost");
				mIntent.putExtra("changehost", "limitopenok");
				getActivity().sendBroadcast(mIntent);

				getActivity().finish();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onOrderResult((String) result);
		}
	}

	/**
	 * Fills a new list on the timer thread and then replaces quoteEntries, which buildQuoteRows
	 * later reads on the UI thread. Only lines whose first "|" comes after position 0 are parsed.
	 */
	private void loadQuotes(String selected) {

		List<PriceData> entries = new ArrayList<PriceData>();
		// A blocking fetch on the timer thread; the field is overwritten on each tick.
		rawQuoteLines = new TradingClient(getActivity(), marketCode)
				.getPriceList();

		if (rawQuoteLines != null) {
			RecordParser parser = new RecordParser();
			for (String rawData : rawQuoteLines) {
				// Skips lines with no "|" and lines starting with it.
				if (rawData.indexOf("|") > 0) {
					PriceData entry = parser.parsePrice(getActivity(),
							selected, rawData);
					entries.add(entry);
				}
			}
		}
		// Replaced as a whole, so a null fetch gives an empty list and the next rebuild clears the
		// rows.
		quoteEntries = entries;
	}

	private void sendUiMessage(int messageId) {
		uiHandler.sendEmptyMessage(messageId);
	}

	public void buildQuoteRows() {

		// Reads the volatile field once, so a replacement during the loop does not change which
		// list is walked.
		List<PriceData> entries = quoteEntries;
		if (getActivity() == null || entries == null) {
			return;
		}

		quoteRows = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < entries.size(); i++) {
			Map<String, Object> quoteNode = new HashMap<String, Object>();
			PriceData quoteRecord = entries.get(i);

			// "0" to "4" picks that many decimals for the quote values. Null or any other value
			// keeps two, so "3" formats 1.23456 with three decimals.
			String decimal = quoteRecord.getExtraText4();
			DecimalFormat digitFormat = Formats.twoDecimals;

			if (decimal != null) {
				if ("0".equals(decimal)) {
					digitFormat = Formats.noDecimals;
				} else if ("1".equals(decimal)) {
					digitFormat = Formats.oneDecimal;
				} else if ("2".equals(decimal)) {
					digitFormat = Formats.twoDecimals;
				} else if ("3".equals(decimal)) {
					digitFormat = Formats.threeDecimals;
				} else if ("4".equals(decimal)) {
					digitFormat = Formats.fourDecimals;
				}
			}

			quoteNode.put("Name", quoteRecord.getName());
			quoteNode.put("Code", quoteRecord.getCode());
			quoteNode.put("QuoteTime", quoteRecord.getQuoteTime());
			quoteNode.put("Decimal", decimal);
			// Buy comes from the fifth extra text and Sell from the sixth, parsed as double; High
			// and Low are parsed as float.
			quoteNode.put(
					"Buy",
					String.valueOf(digitFormat.format(Double.parseDouble(quoteRecord
							.getExtraText5()))));
			quoteNode.put(
					"Sell",
					String.valueOf(digitFormat.format(Double.parseDouble(quoteRecord
							.getExtraText6()))));
			quoteNode.put(
					"High",
					String.valueOf(digitFormat.format(Float.parseFloat(quoteRecord
							.getHigh()))));
			quoteNode.put(
					"Low",
					String.valueOf(digitFormat.format(Float.parseFloat(quoteRecord
							.getLow()))));

			quoteRows.add(quoteNode);
		}

		// The labels are refreshed only after every row is built.
		refreshPriceLabels();
	}

	/**
	 * For the row whose Code equals productCode, sellCutTv shows sell minus limit point and
	 * buyAddTv shows buy plus it. With sell 1.20, buy 1.25 and limit point 0.5 they show 0.70 and
	 * 1.75. With no match, both keep their previous text.
	 */
	private void refreshPriceLabels() {
		if (quoteRows != null) {
			for (Map<String, Object> currency : quoteRows) {
				if (productCode.equals(currency.get("Code"))) {
					String sellCurrency = ((String) currency.get("Sell"));
					String buyCurrency = ((String) currency.get("Buy"));
					Double sellCurrencyValue = Double.parseDouble(sellCurrency);
					Double buyCurrencyValue = Double.parseDouble(buyCurrency);
					Double limitPointValue = Double.parseDouble(limitPoint);
				
					sellCutTv
							.setText(String.valueOf(DecimalFormats.PRICE_2_DIGITS
									.format(sellCurrencyValue
											- limitPointValue)));
					buyAddTv.setText(String
							.valueOf(DecimalFormats.PRICE_2_DIGITS
									.format(buyCurrencyValue
											+ limitPointValue)));

				}
			}
		}
	}
}
