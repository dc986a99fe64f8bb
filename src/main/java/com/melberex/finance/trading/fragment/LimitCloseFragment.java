/*
 * Shows a form for closing an open position with a limit order, and keeps its price current from a
 * quote feed. onCreate reads the position from the fragment arguments and flips its side so the
 * order runs against the position. A 4-second Timer task loads quotes off the UI thread and posts
 * message 902; the handler then rebuilds the rows on the main thread and writes the product's bid
 * or ask into the read-only price field. That field's watcher recomputes the stop-loss and
 * take-profit bounds from a per-product limit point kept in shared preferences. Submit checks the
 * inputs against those bounds and sends the order through an AsyncTask. onCreateView must run
 * before onResume, because the timer is created there.
 */
package com.melberex.finance.trading.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.View.OnClickListener;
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

/**
 * Shared state: buySell is "0" for buy and "1" for sell. The string fields price, slPrice and
 * tpPrice hold decimal text, and "0.00" means unset.
 */
public class LimitCloseFragment extends Fragment {

	private EditText unitsEdit;// 开仓手数编辑框
	private Button unitsAddBtn; // 手数按钮-加1
	private Button unitsCutBtn; // 手数按钮-减1
	private EditText priceEdit;// 开仓价格编辑框
	private Button priceAddBtn; // 价格按钮-加1
	private Button priceCutBtn; // 价格按钮-减1
	private EditText slEdit; // 止损价格编辑框
	private TextView tpEdit; // 止盈价格编辑框
	private Button slAddBtn; // 止损按钮-加1
	private Button slCutBtn; // 止损按钮-减1
	private Button tpAddBtn; // 止盈按钮-加1
	private Button tpCutBtn; // 止盈按钮-减1
	private Button submitBtn; // 提交按钮
	private Button cancelBtn; // 取消按钮
	private TextView priceSlView;// 系统默认止损价格
	private TextView priceTpView;// 系统默认止盈价格
	private TextView slBuyLabel; // 买入，止损下缘
	private TextView slSellLabel; // 卖出，止损上限
	private TextView tpBuyLabel; // 买入，止盈上限
	private TextView tpSellLabel; // 卖出，止盈下缘
	private TextView buyAddView;// 买入价加限价点数提示
	private TextView sellCutView;// 卖出价减限价点数提示
	private RadioGroup sideGroup;// 多空买卖Group
	private TextView codeView; // 产品名称

	// Vars
	private ProgressDialog progressDialog; // loading指示器
	private ProgressDialogHelper progressHelper;// loading指示器Helper
	private TradingClient tradeService; // 交易指令服务
	private QuoteUtils quoteUtils;// 股票数据处理服务
	private List<Map<String, Object>> quoteRows; // Quote Rows 股票行情List
	/**
	 * Written by loadQuotes on the timer thread and read by refreshRows on the main thread. Each
	 * load replaces the whole list in one assignment, and volatile makes the new list visible to
	 * the main thread.
	 */
	private volatile List<PriceData> quotes; // Quote List 股票行情List
	private ArrayList<String> rawQuotes; // 股票行情List
	private TimerTask refreshTask; // 行情刷新线程
	private Timer timer; // 制定频率刷新任务
	private ErrorMessages resultParser;// 交易指令信息解析Helper
	/**
	 * Cached once in onCreateView and used by updateOrderPrices. updateSlPrice and updateTpPrice
	 * re-read the preference on every call instead.
	 */
	private String limitPoint; // 产品止盈止损价格

	// User
	private String username; // 用户名
	private String token; // 用户token
	private String marketCode; // 市场Code

	// Contract
	private String productName; // 产品名称
	private String productCode; // 产品Code
	private String actionType; // 当前操作
	private String listType; // 当前页面产品类别即Tab标签
	private String position;// 商品持仓量
	/**
	 * After onCreate this is the side opposite to the held position. The radio group can change it
	 * later.
	 */
	private String buySell; // 买卖方向
	private String units; // 开仓手数
	/**
	 * Set only by the priceEdit watcher. Submit refuses while it parses to zero, which is the case
	 * before the first quote arrives.
	 */
	private String price; // 开仓，默认止损止盈价格
	private String slPrice; // 止损价格
	private String tpPrice; // 止盈价格
	private String ticketId; // 合约编号

	@Override
	public void onResume() {
		super.onResume();
		// A TimerTask that has been cancelled cannot be scheduled again, so each resume makes a
		// new one. It runs at once and then every 4000 ms.
		refreshTask = new RefreshTask();
		timer.schedule(refreshTask, 0, 4000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops refreshes while paused. The Timer thread stays alive so onResume can schedule
		// again.
		refreshTask.cancel();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Ends the Timer thread for good. onCreateView builds a new Timer when the view is created
		// again.
		timer.cancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		actionType = "LimitClose";
		productCode = bundle.getString("code");
		username = bundle.getString("username");
		token = bundle.getString("token");
		slPrice = "0.00";
		tpPrice = "0.00";
		price = "0.00";
		productName = bundle.getString("name");
		position = bundle.getString("position");
		listType = bundle.getString("selected");
		marketCode = bundle.getString("marketcode");
		actionType = "LimitClose";
		productCode = bundle.getString("code");
		username = bundle.getString("username");
		token = bundle.getString("token");
		buySell = bundle.getString("buysell");
		// 买入时候提交卖出,卖出时候提交买入
		buySell = "0".equals(buySell) ? "1" : "0";
		productName = bundle.getString("name");
		// Overrides the "selected" argument read above. This is the value loadQuotes passes on to
		// the parser.
		listType = "hhdz";
		units = bundle.getString("units");
		ticketId = bundle.getString("ticketid");
	}

	/**
	 * Reads the key "limitpoint" followed by the product code. The default is "0", so a missing
	 * entry makes both bounds equal the price. MODE_MULTI_PROCESS makes the preferences reload
	 * values written by other processes.
	 */
	private String getLimitPoint(String productCode) {
		SharedPreferences prefs = getActivity()
				.getSharedPreferences("ttrade_config",
						Context.MODE_MULTI_PROCESS);
		return prefs.getString("limitpoint" + productCode, "0");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		progressHelper = new ProgressDialogHelper();
		progressDialog = new ProgressDialog(getActivity());
		tradeService = new TradingClient(getActivity(), marketCode);
		quoteUtils = new QuoteUtils();
		timer = new Timer();
		// Replaced in onResume before it is ever scheduled.
		refreshTask = new RefreshTask();
		resultParser = new ErrorMessages();
		limitPoint = getLimitPoint(productCode);
		View rootView = inflater.inflate(R.layout.t_limitclose, container,
				false);
		// 从布局文件中获取名称显示文本控件
		this.slBuyLabel = (TextView) rootView.findViewById(R.id.sla);
		this.slSellLabel = (TextView) rootView.findViewById(R.id.slb);
		this.tpBuyLabel = (TextView) rootView.findViewById(R.id.tpa);
		this.tpSellLabel = (TextView) rootView.findViewById(R.id.tpb);
		this.sellCutView = (TextView) rootView.findViewById(R.id.sellcut);// 卖出价减限价点数
		this.buyAddView = (TextView) rootView.findViewById(R.id.buyadd);// 买入价加限价点数
		// Submit treats "0.00" in either hint as "bounds not loaded yet". The hints keep that
		// value until a refresh finds this product.
		this.sellCutView.setText("0.00");
		this.buyAddView.setText("0.00");
		// 从布局文件中获取产品代码显示文本控件
		codeView = (TextView) rootView.findViewById(R.id.code_tv);
		codeView.setText(PrefsHelper.readSetting(getActivity(), marketCode,
				productCode));
		// 从布局文件中获取买卖选择控件
		sideGroup = (RadioGroup) rootView.findViewById(R.id.buysell_rg);
		// 设置默认买卖选择
		if (buySell.equals("0")) {
			sideGroup.check(R.id.buy_rb);
			showBuyLabels();
			// 上下限面板文字初始化
		} else if (buySell.equals("1")) {
			sideGroup.check(R.id.sell_rb);
			showSellLabels();
		}
		// 买卖修改事件监听
		sideGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.buy_rb:
							buySell = "0";
							showBuyLabels();
							break;
						case R.id.sell_rb:
							buySell = "1";
							showSellLabels();
							break;
						}
						// The stop-loss and take-profit bounds swap direction with the side, so
						// they are derived again. Message 902 then refreshes the price field with
						// the bid or ask for the new side.
						updateSlPrice(price);
						updateTpPrice(price);
						sendUiMessage(902);
					}
				});
		// 从布局文件中获取手数编辑文本控件
		unitsEdit = (EditText) rootView.findViewById(R.id.units_et);
		// 设置默认提交手数
		unitsEdit = (EditText) rootView.findViewById(R.id.units_et);
		// Normalizes the argument to a whole number, for example "2.0" becomes "2". It throws if
		// units is null or not numeric.
		units = "" + Integer.parseInt(DecimalFormats.PRICE_0_DIGITS.format(Double.parseDouble(units)));
		unitsEdit.setText(units);
		// The field cannot be typed into, so the position size is submitted as given. The unit
		// buttons below are looked up but get no listeners.
		unitsEdit.setKeyListener(null);
		// 手数编辑事件监听
		unitsEdit.addTextChangedListener(new TextWatcher() {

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
				// Empty text becomes "0", which submit rejects.
				if (s == null || "".equals(s.toString())) {
					units = "0";
				} else {
					units = s.toString();
				}
			}
		});
		// 从布局文件中获取提交手数加减控件
		unitsCutBtn = (Button) rootView.findViewById(R.id.units_cut_btn);
		unitsAddBtn = (Button) rootView.findViewById(R.id.units_add_btn);
		// 从布局文件中获取提交价格增减控件
		priceCutBtn = (Button) rootView.findViewById(R.id.price_cut_btn);
		priceAddBtn = (Button) rootView.findViewById(R.id.price_add_btn);
		// 从布局文件中获取系统默认止盈止损价格显示控件
		priceSlView = (TextView) rootView.findViewById(R.id.price_sl_tv);
		priceTpView = (TextView) rootView.findViewById(R.id.price_tp_tv);
		// 从布局文件中获取止损编辑控件
		slEdit = (EditText) rootView.findViewById(R.id.sl_et);
		// 止损编辑事件监听
		slEdit.addTextChangedListener(new TextWatcher() {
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
				// Empty text or a lone "." maps to the unset value, so submit skips the stop-loss
				// check instead of failing to parse.
				if (s == null || "".equals(s.toString())
						|| ".".equals(s.toString())) {
					slPrice = "0.00";
				} else {
					slPrice = s.toString();
				}
			}
		});
		// 从布局文件中获取止盈编辑控件
		tpEdit = (EditText) rootView.findViewById(R.id.tp_et);
		// 止盈编辑事件监听
		tpEdit.addTextChangedListener(new TextWatcher() {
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
				if (s == null || "".equals(s.toString())
						|| ".".equals(s.toString())) {
					tpPrice = "0.00";
				} else {
					tpPrice = s.toString();
				}
			}
		});
		// 从布局文件中获取止损增减控件
		slAddBtn = (Button) rootView.findViewById(R.id.sladd_btn);
		slCutBtn = (Button) rootView.findViewById(R.id.slcut_btn);
		// 从布局文件中获取止盈增减控件
		tpAddBtn = (Button) rootView.findViewById(R.id.tpadd_btn);
		tpCutBtn = (Button) rootView.findViewById(R.id.tpcut_btn);
		// 止损按钮-1事件监听
		slCutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the field itself rather than trusting slPrice, then trims. setText below
				// fires the watcher, which stores the same text again.
				slPrice = slEdit.getText().toString().trim();
				if (slPrice != null && !slPrice.equals("")
						&& !slPrice.equals(".")) {
					Double price = Double.parseDouble(slPrice);
					// Stops at exactly zero; a value between 0 and 1 is lowered to zero.
					if (price == 0) {
						Toast.makeText(getActivity(), "止损价格已为零",
								Toast.LENGTH_SHORT).show();
					} else {
						// Example: 3.25 becomes 2.25 before formatting, and 0.5 becomes 0.
						slPrice = String.valueOf(DecimalFormats.PRICE_2_DIGITS.format(Math.max(price - 1, 0)));
						slEdit.setText(slPrice);
					}
				} else {
					Toast.makeText(getActivity(), "请输入止损范围",
							Toast.LENGTH_SHORT).show();
					slPrice = "0.00";
				}
			}
		});
		// 止损按钮+1事件监听
		slAddBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				slPrice = slEdit.getText().toString().trim();
				if (slPrice != null && !slPrice.equals("")
						&& !slPrice.equals(".")) {
					Double price = Double.parseDouble(slPrice);
					// Example: 1.5 becomes 2.5 before formatting with PRICE_2_DIGITS.
					if (price == Double.MAX_VALUE) {
						Toast.makeText(getActivity(), "止损价格已为最值",
								Toast.LENGTH_SHORT).show();
					} else {
						slPrice = String.valueOf(DecimalFormats.PRICE_2_DIGITS.format(price + 1));
						slEdit.setText(slPrice);
					}
				} else {
					Toast.makeText(getActivity(), "请输入止损范围",
							Toast.LENGTH_SHORT).show();
					slPrice = "0.00";
				}
			}
		});
		// 止盈按钮-1事件监听
		tpCutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tpPrice = tpEdit.getText().toString().trim();
				if (tpPrice != null && !tpPrice.equals("")
						&& !tpPrice.equals(".")) {
					Double price = Double.parseDouble(tpPrice);
					// Same rule as the stop-loss minus button: exactly zero is refused, and
					// anything below 1 drops to zero.
					if (price == 0) {
						Toast.makeText(getActivity(), "止盈价格已为零",
								Toast.LENGTH_SHORT).show();
					} else {
						tpPrice = String.valueOf(DecimalFormats.PRICE_2_DIGITS.format(Math.max(price - 1, 0)));
						tpEdit.setText(tpPrice);
					}
				} else {
					Toast.makeText(getActivity(), "请输入止盈范围",
							Toast.LENGTH_SHORT).show();
					tpPrice = "0.00";
				}
			}
		});
		// 止盈按钮+1事件监听
		tpAddBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tpPrice = tpEdit.getText().toString().trim();
				if (tpPrice != null && !tpPrice.equals("")
						&& !tpPrice.equals(".")) {
					Double price = Double.parseDouble(tpPrice);
					// Same as the stop-loss plus button, applied to take-profit.
					if (price == Double.MAX_VALUE) {
						Toast.makeText(getActivity(), "止盈价格已为最值",
								Toast.LENGTH_SHORT).show();
					} else {
						tpPrice = String.valueOf(DecimalFormats.PRICE_2_DIGITS.format(price + 1));
						tpEdit.setText(tpPrice);
					}
				} else {
					Toast.makeText(getActivity(), "请输入止盈范围",
							Toast.LENGTH_SHORT).show();
					tpPrice = "0.00";
				}
			}
		});
		// 从布局文件中获取提交按钮
		submitBtn = (Button) rootView.findViewById(R.id.submit);
		// 设置提交按钮事件监听
		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the exact text "0" is caught here, which is what the units watcher stores
				// for empty input.
				if ("0".equals(units)) {
					Toast.makeText(getActivity(), "手数不能为0",
							Toast.LENGTH_SHORT).show();
				} else if (price == null || Double.parseDouble(price) == 0) {
					Toast.makeText(getActivity(), "请填写价格", Toast.LENGTH_SHORT)
							.show();
				} else {
					String sellCut = sellCutView.getText().toString();
					String buyAdd = buyAddView.getText().toString();
					// 买入卖出提示框是否初始化完毕
					if ("0.00".equals(sellCut)
							|| "0.00".equals(buyAdd)) {
						Toast.makeText(getActivity(), "请等待价格范围初始化",
								Toast.LENGTH_SHORT).show();
					} else {
						// A lone "." cancels this submit and resets the field value. The user must
						// press submit again.
						if (".".equals(slEdit.getText().toString())) {
							Toast.makeText(getActivity(), "止损价格格式异常",
									Toast.LENGTH_SHORT).show();
							slPrice = "0.00";
						} else if (".".equals(tpEdit.getText().toString())) {
							Toast.makeText(getActivity(), "止盈价格格式异常",
									Toast.LENGTH_SHORT).show();
							tpPrice = "0.00";
						} else {
							Double.valueOf(Double.parseDouble(sellCut));
							Double.valueOf(Double.parseDouble(buyAdd));
							Double.valueOf(Double.parseDouble(price));
							/* 开始设置止损止盈判断逻辑 */
							if (!slPrice.equals("0.00")) {
								Double slVal = Double.parseDouble(slPrice);
								Double priceSlVal = Double.parseDouble(priceSlView.getText().toString());
								if (buySell.equals("0")) {
									if (slVal < priceSlVal || slVal.doubleValue() == priceSlVal.doubleValue()) {
										Toast.makeText(getActivity(), "止损价格不符合条件",
												Toast.LENGTH_SHORT).show();
										return;
									}
								} else if (buySell.equals("1")) {
									if (slVal > priceSlVal || slVal.doubleValue() == priceSlVal.doubleValue()) {
										Toast.makeText(getActivity(), "止损价格不符合条件",
												Toast.LENGTH_SHORT).show();
										return;
									}
								}
							}
							// On the buy side take-profit must be strictly below price - limit:
							// with price 100 and limit 5 the bound is 95, so 95 is rejected and 94
							// is accepted. On the sell side it must be strictly above price +
							// limit.
							if (!tpPrice.equals("0.00")) {
								Double tpVal = Double.parseDouble(tpPrice);
								Double priceTpVal = Double.parseDouble(priceTpView.getText().toString());
								if (buySell.equals("0")) {
									if (tpVal > priceTpVal || tpVal.doubleValue() == priceTpVal.doubleValue()) {
										Toast.makeText(getActivity(), "止盈价格不符合条件",
												Toast.LENGTH_SHORT).show();
										return;
									}
								} else if (buySell.equals("1")) {
									if (tpVal < priceTpVal || tpVal.doubleValue() == priceTpVal.doubleValue()) {
										Toast.makeText(getActivity(), "止盈价格不符合条件",
												Toast.LENGTH_SHORT).show();
										return;
									}
								}
							}
							// 如果检查通过,那么提交
							submitOrder(actionType, productCode, units, price,
									buySell, slPrice, tpPrice, ticketId,
									username, token);
						}
					}
				}
			}
		});
		// 从布局文件中获取取消按钮
		cancelBtn = (Button) rootView.findViewById(R.id.cancel);
		// 设置取消按钮事件监听
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves the form by closing the host activity.
				getActivity().finish();
			}
		});
		// 从布局文件中获取价格文本框
		priceEdit = (EditText) rootView.findViewById(R.id.price_tv);
		// Not typeable, so only updateOrderPrices changes the price.
		priceEdit.setKeyListener(null);
		// 设置价格文本框事件监听(修改价格时执行)
		priceEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if ("".equals(s.toString())) {
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every refresh that finds the product lands here. It updates price and both
				// bounds, so the bounds follow the live quote.
				if (s != null && !"".equals(s.toString())) {
					price = s.toString();
					updateSlPrice(price);
					updateTpPrice(price);
				}
			}
		});

		return rootView;
	}

	/**
	 * 更新止损价格
	 */
	private void updateSlPrice(String price) {
		// Example for buy: price 100 with limit 5 shows 105, and sell shows 95. With any other
		// side value the view is not updated.
		if ("".equals(price)) {
			priceSlView.setText("0.00");
		} else {
			Double limit = Double.parseDouble(getLimitPoint(productCode));
			Double value = Double.parseDouble(price);
			if (buySell.equals("0")) {
				priceSlView.setText(String.valueOf(DecimalFormats.PRICE_2_DIGITS.format(value + limit)));
			} else if (buySell.equals("1")) {
				priceSlView.setText(String.valueOf(DecimalFormats.PRICE_2_DIGITS.format(value - limit)));
			}
		}
	}

	/**
	 * 更新止盈价格
	 */
	private void updateTpPrice(String price) {
		// The mirror of updateSlPrice with the signs swapped. For buy, price 100 with limit 5
		// shows 95.
		if ("".equals(price)) {
			priceTpView.setText("0.00");
		} else {
			Double limit = Double.parseDouble(getLimitPoint(productCode));
			Double value = Double.parseDouble(price);
			if (buySell.equals("0")) {
				priceTpView.setText(String.valueOf(DecimalFormats.PRICE_2_DIGITS.format(value - limit)));
			} else if (buySell.equals("1")) {
				priceTpView.setText(String.valueOf(DecimalFormats.PRICE_2_DIGITS.format(value + limit)));
			}
		}
	}

	/**
	 * 显示买入方向的止损止盈文字标签
	 */
	private void showBuyLabels() {
		slBuyLabel.setVisibility(View.VISIBLE);
		slSellLabel.setVisibility(View.GONE);
		tpBuyLabel.setVisibility(View.VISIBLE);
		tpSellLabel.setVisibility(View.GONE);
	}

	/**
	 * 显示卖出方向的止损止盈文字标签
	 */
	private void showSellLabels() {
		slBuyLabel.setVisibility(View.GONE);
		slSellLabel.setVisibility(View.VISIBLE);
		tpBuyLabel.setVisibility(View.GONE);
		tpSellLabel.setVisibility(View.VISIBLE);
	}

	/**
	 * 提交订单
	 */
	private void submitOrder(String orderType, String code, String units,
			String price, String buySell, String stopLoss,
			String takeProfit, String ticketId, String username, String token) {
		SubmitOrderTask submitOrderTask = new SubmitOrderTask();
		// From Honeycomb on, this runs on the shared thread pool so the order is not queued behind
		// other serial AsyncTasks. Older versions use plain execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			submitOrderTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { orderType, code, units, price,
							buySell, stopLoss, takeProfit, ticketId, username,
							token });
		} else {
			submitOrderTask.execute(new String[] { orderType, code, units,
					price, buySell, stopLoss, takeProfit, ticketId,
					username, token });
		}
	}

	/**
	 * 加载股票列表数据
	 */
	private void loadQuotes(String listType) {
		// Runs on the timer thread, because getPriceList is called here. Results go into a local
		// list that is published in one assignment, so the main thread never sees a half-filled
		// list.
		List<PriceData> loaded = new ArrayList<PriceData>();

		rawQuotes = new TradingClient(getActivity(), marketCode).getPriceList();
		// With no data the quote list becomes empty, and the next refresh finds no row for this
		// product.
		if (rawQuotes == null) {
			quotes = loaded;
			return;
		}
		RecordParser parser = new RecordParser();
		for (String str : rawQuotes) {
			// Lines with no "|" or with "|" as the first character are skipped.
			if (str.indexOf("|") > 0) {
				loaded.add(parser.parsePrice(getActivity(), listType, str));
			}
		}
		quotes = loaded;
	}

	/**
	 * 发送UI消息
	 */
	private void sendUiMessage(int what) {
		uiHandler.sendEmptyMessage(what);
	}

	/**
	 * 刷新行情
	 */
	public void refreshRows() {
		// Takes one snapshot of the volatile field so the whole loop uses the same list.
		List<PriceData> quotes = this.quotes;
		// getActivity() is null once the fragment is detached. A 902 message that arrives then is
		// ignored.
		if (getActivity() == null || quotes == null)
			return;
		quoteRows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < quotes.size(); i++) {
			Map<String, Object> quoteRow = new HashMap<String, Object>();
			PriceData quote = quotes.get(i);
			String decimal = quote.getExtraText4();
			// The decimals count in getExtraText4 picks the formatter. For example "3" chooses
			// threeDecimals, and null or any value outside "0" to "4" keeps two decimals.
			DecimalFormat formatter = Formats.twoDecimals;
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
			quoteRow.put("Name", quote.getName());
			quoteRow.put("Code", quote.getCode());
			quoteRow.put("QuoteTime", quote.getQuoteTime());
			quoteRow.put("Decimal", decimal);
			// Buy comes from getExtraText5 and Sell from getExtraText6. Text that is not numeric
			// throws here, on the main thread.
			quoteRow.put("Buy",
					String.valueOf(formatter.format(Double.parseDouble(quote
							.getExtraText5()))));
			quoteRow.put("Sell",
					String.valueOf(formatter.format(Double.parseDouble(quote
							.getExtraText6()))));
			quoteRow.put("High",
					String.valueOf(formatter.format(Float.parseFloat(quote
							.getHigh()))));
			quoteRow.put("Low",
					String.valueOf(formatter.format(Float.parseFloat(quote
							.getLow()))));
			quoteRows.add(quoteRow);
		}
		// Runs after every refresh, so the price and hints follow each new quote.
		updateOrderPrices();
	}

	/**
	 * 修改价格
	 */
	private void updateOrderPrices() {
		if (quoteRows == null)
			return;
		for (@SuppressWarnings("rawtypes")
		Map item : quoteRows) {
			// Only rows whose code matches this product change the form. If several match, the
			// last one wins.
			if (productCode.equals(item.get("Code").toString())) {
				String sellPrice = (String) item.get("Sell");
				String buyPrice = (String) item.get("Buy");
				// Example: sell 99.5 with limit point 0.5 shows 99.00, and buy 100 with the same
				// limit shows 100.50.
				sellCutView
						.setText(String.valueOf(DecimalFormats.PRICE_2_DIGITS
								.format(Double.parseDouble(sellPrice)
										- Double.parseDouble(limitPoint))));
				buyAddView
						.setText(String.valueOf(DecimalFormats.PRICE_2_DIGITS
								.format(Double.parseDouble(buyPrice)
										+ Double.parseDouble(limitPoint))));
				// A buy order takes the buy quote and a sell order takes the sell quote. Writing
				// it fires the priceEdit watcher, which updates price and the bounds.
				if ("0".equals(buySell)) {
					priceEdit.setText(buyPrice);
				} else if ("1".equals(buySell)) {
					priceEdit.setText(sellPrice);
				}
			}
		}
	}

	/**
	 * 刷新股票行情线程
	 */
	class RefreshTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread. The empty message hands the UI work to uiHandler.
		 */
		@Override
		public void run() {
			loadQuotes(listType);
			uiHandler.sendEmptyMessage(902);
		}
	}

	/**
	 * 刷新主线程
	 */
	final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 902:
				refreshRows();
				break;
			}
		}
	};

	/**
	 * 提交数据异步任务
	 */
	class SubmitOrderTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String res = null;
			try {
				// Any exception leaves res null, and that null still reaches handleResult.
				res = placeOrder(params);
			} catch (Exception ex) {
				ex.printStackTrace();
				sendUiMessage(900);
			}
			return res;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the background call starts.
			progressHelper.showProgress(progressDialog, "订单提交中...");
		}

		@Override
		protected void onPostExecute(String res) {
			handleResult(res);
		}

		/**
		 * 交易下单
		 */
		protected String placeOrder(String... params) {
			return tradeService.placeOrderFull(params[0], params[1], params[2],
					params[3], params[4], params[5], params[6], params[7],
					params[8], params[9]);
		}

		/**
		 * 操作结果处理
		 */
		protected void handleResult(String res) {
			// Called from onPostExecute on the main thread. The dialog is dismissed before the
			// activity check, so it closes even when the fragment has been detached.
			super.onPostExecute(res);
			progressHelper.dismissProgress(progressDialog);
			if (getActivity() == null) {
				return;
			}
			// The parsed message is always shown. Only a case-insensitive match of "PlaceOrder
			// ok." sends the broadcast with changehost set to "marketopenok" and closes the
			// activity.
			String errorMsg = resultParser.getErrorMessage(res);
			Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT)
					.show();
			if (errorMsg != null
					&& "PlaceOrder ok.".equalsIgnoreCase(errorMsg)) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.fx678trading.tmainchangehost");
				intent.putExtra("changehost", "marketopenok");
				Toast.makeText(getActivity(), "指价平仓成功", Toast.LENGTH_SHORT)
						.show();
				getActivity().sendBroadcast(intent);
				getActivity().finish();
			}
		}
	}
}
