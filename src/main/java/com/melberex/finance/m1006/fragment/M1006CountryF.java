/*
 * Shows economic indicators per country. It fetches a list from the API, turns each entry into a
 * radio button with its country name and flag, and fills fourteen text views with the checked
 * entry's times and values. Control runs through a Handler keyed on message codes: 903 starts
 * loadData, whose subscriber stores the list and posts 902, and 902 builds the buttons; 899 and
 * 900 report no network or a failed load. Checking a button calls showItem with the button id,
 * which equals that entry's index in the shared indicators list. Both the first view creation and
 * pull-to-refresh post 903.
 */
package com.melberex.finance.m1006.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melberex.finance.R;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.m1006.calendar.CountryMap;
import com.melberex.finance.m1006.calendar.EconomicIndicator;

import java.util.List;

import rx.Subscriber;

public class M1006CountryF extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * The Handler is created with the no-argument constructor during field initialisation, so it
	 * runs messages on the looper of the thread that built the fragment. Every UI step below is
	 * routed through it.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// This is the load-succeeded case. A null or empty list only shows a notice and leaves
			// the existing buttons in place.
			case 902:
				if (indicators != null && indicators.size() != 0) {
					fillCountryButtons();
				} else {
					Toast.makeText(getActivity(), "暂无公布信息", Toast.LENGTH_SHORT).show();
				}
				break;

			// This is the no-network case. The spinner is stopped here because loadData never
			// started a request.
			case 899:
				refreshLayout.setRefreshing(false);
				Toast.makeText(getActivity(), "您的网络环境比较差...", Toast.LENGTH_SHORT).show();
				break;

			// The spinner was already stopped in onError before this message is posted.
			case 900:
				Toast.makeText(getActivity(), "数据加载失败，请稍候重试", Toast.LENGTH_SHORT).show();
				break;

			case 903:
				loadData();
				break;
			}
		}
	};

	private SwipeRefreshLayout refreshLayout;
	private CountryMap countryMap;

	/**
	 * Each successful load replaces this list wholesale. Button ids index into whatever list it
	 * holds at the moment of the click.
	 */
	private List<EconomicIndicator> indicators;

	@InjectView(R.id.rg)
	RadioGroup rg;

	@InjectView(R.id.tv_cpi_time)
	TextView tv_cpi_time;

	@InjectView(R.id.tv_cpi_val)
	TextView tv_cpi_val;

	@InjectView(R.id.tv_gdp_time)
	TextView tv_gdp_time;

	@InjectView(R.id.tv_gdp_val)
	TextView tv_gdp_val;

	@InjectView(R.id.tv_ind_time)
	TextView tv_ind_time;

	@InjectView(R.id.tv_ind_val)
	TextView tv_ind_val;

	@InjectView(R.id.tv_ppi_time)
	TextView tv_ppi_time;

	@InjectView(R.id.tv_ppi_val)
	TextView tv_ppi_val;

	@InjectView(R.id.tv_ret_time)
	TextView tv_ret_time;

	@InjectView(R.id.tv_ret_val)
	TextView tv_ret_val;

	@InjectView(R.id.tv_tra_time)
	TextView tv_tra_time;

	@InjectView(R.id.tv_tra_val)
	TextView tv_tra_val;

	@InjectView(R.id.tv_une_time)
	TextView tv_une_time;

	@InjectView(R.id.tv_une_val)
	TextView tv_une_val;

	private LayoutInflater inflater;
	/**
	 * Holds the subscriber of the latest request, so a new load or onDestroyView can cancel it.
	 */
	private Subscriber subscriber;

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Unsubscribing and dropping pending messages stop a late response or a queued 902 from
	 * touching views after they are gone.
	 */
	@Override
	public void onDestroyView() {
		if (subscriber != null) {
			subscriber.unsubscribe();
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	View contentView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated once per fragment instance and reused when the view is recreated.
		// inject runs every time, so the fields point at the cached views.
		if (contentView == null) {
			contentView = View.inflate(getActivity(), R.layout.m1006_country_f, null);
		}

		ButterKnife.inject(this, contentView);

		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		countryMap = new CountryMap();

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary2));

		// The load is posted rather than called, so it runs from the handler after this method
		// returns.
		sendMessage(903);
	}

	/**
	 * synchronized on the fragment, so two loads cannot interleave their cancel-and-replace of
	 * subscriber.
	 */
	@SuppressLint("NewApi")
	private synchronized void loadData() {
		if (NetworkUtil.isNetworkAvailable(getActivity())) {

			refreshLayout.setRefreshing(true);
			// The timestamp is signed per request; sign must take the same timestamp that is sent
			// along with it.
			String timestamp = RequestSigner.getTimestamp(getActivity());
			String sign = RequestSigner.sign(timestamp);
			// Only the newest request may deliver data, so the earlier subscriber is cancelled
			// before its replacement is made.
			if (subscriber != null) {
				subscriber.unsubscribe();
			}
			RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext()).getCountryData("YOUR_APP_KEY", timestamp, sign), subscriber = new Subscriber() {
				@Override
				public void onNext(Object o) {
					handleData((RestModel.RestData) o);
				}

				@Override
				public void onCompleted() {

				}

				@Override
				public void onError(Throwable throwable) {
					refreshLayout.setRefreshing(false);
					sendMessage(900);
				}

				public void handleData(RestModel.RestData<EconomicIndicator> data) {
					// Only code "0" counts as success. Any other code shows the server's msg and
					// leaves indicators as it was.
					if (data.code.equals("0")) {
						// Clears the old list before replacing it. The buttons still point by
						// index into whatever indicators holds when they are clicked.
						if (indicators != null) {
							indicators.clear();
						}
						indicators = data.data;
						sendMessage(902);
					} else {
						Toast.makeText(getActivity(), data.msg, Toast.LENGTH_SHORT).show();
					}
					// Runs on both branches, so the spinner stops whatever code the response
					// carries.
					refreshLayout.setRefreshing(false);
				}

			});
		} else {
			sendMessage(899);
		}
	}

	private void showItem(int id) {
		// Guards against ids that are not indexes. clearCheck reports -1, so rebuilding the
		// buttons calls this with -1 and it returns without changing the text views.
		if (indicators == null || id < 0 || id >= indicators.size()) {
			return;
		}

		tv_gdp_time.setText(indicators.get(id).gdpTime);
		tv_gdp_val.setText(indicators.get(id).gdpValue);
		tv_cpi_time.setText(indicators.get(id).cpiTime);
		tv_cpi_val.setText(indicators.get(id).cpiValue);
		tv_ppi_time.setText(indicators.get(id).ppiTime);
		tv_ppi_val.setText(indicators.get(id).ppiValue);
		tv_une_time.setText(indicators.get(id).unemploymentTime);
		tv_une_val.setText(indicators.get(id).unemploymentValue);
		tv_ind_time.setText(indicators.get(id).industrialTime);
		tv_ind_val.setText(indicators.get(id).industrialValue);
		tv_ret_time.setText(indicators.get(id).retailTime);
		tv_ret_val.setText(indicators.get(id).retailValue);
		tv_tra_time.setText(indicators.get(id).tradeTime);
		tv_tra_val.setText(indicators.get(id).tradeValue);
	}

	public void fillCountryButtons() {
		if (indicators != null && indicators.size() > 0) {
			if (rg != null) {
				// On a rebuild, the listener from the previous fill is still attached, so this
				// clearCheck fires it with -1; showItem ignores that value.
				rg.clearCheck();
				rg.removeAllViews();
			}

			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					showItem(checkedId);
				}
			});

			// An exception anywhere in the loop is caught below and ignored. Buttons added before
			// it stay, and the rest are skipped.
			try {
				// each button's id is its index in indicators
				for (int i = 0; i < indicators.size(); i++) {
					RadioButton button = (RadioButton) inflater.inflate(R.layout.m1006_country_rb, null);
					// Example: with three entries the buttons get ids 0, 1 and 2, and checking the
					// third calls showItem(2).
					button.setId(i);
					button.setText(indicators.get(i).country);

					// Any name with no mapping gives null here; that button is added without a
					// flag.
					Integer res = countryMap.getFlagIds().get(countryMap.getReverseNames().get(indicators.get(i).country));
					if (res != null) {
						Drawable drawable = getActivity().getResources().getDrawable(res);
						// setCompoundDrawables uses the bounds as they are set, so the flag is
						// first given its intrinsic size. It is then placed in the top slot, above
						// the text.
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						button.setCompoundDrawables(null, drawable, null, null);
					}

					rg.addView(button);
					// The button is checked after addView so the group's listener fires, and the
					// first country's figures appear without a tap.
					if (i == 0) {
						button.setChecked(true);
					}
				}
			} catch (Exception e) {

			}
		}
	}

	private void sendMessage(int what) {
		handler.sendEmptyMessage(what);
	}

	/**
	 * Pull-to-refresh takes the same 903 path as the first load.
	 */
	@Override
	public void onRefresh() {
		sendMessage(903);
	}
}
