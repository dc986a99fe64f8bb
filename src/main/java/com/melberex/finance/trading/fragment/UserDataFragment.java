/*
 * Shows the account summary for one user and refreshes it every four seconds while the fragment is
 * resumed. A timer task fetches the raw reply through TradingClient into the shared response field
 * and posts code 902; the handler then parses it with RecordParser and writes its eight values
 * into the text views. Resume schedules a fresh task, pause cancels it and onDestroyView stops the
 * timer.
 */
package com.melberex.finance.trading.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.trading.data.UserDataItem;
import com.melberex.finance.trading.errors.ProgressDialogHelper;
import com.melberex.finance.trading.errors.RecordParser;
import com.melberex.finance.trading.errors.TradingClient;

import java.util.Timer;
import java.util.TimerTask;

public class UserDataFragment extends Fragment {
	private TextView nameView, currentEquityView, floatPlView, availableMarginView;
	private TextView usedMarginView, frozenMarginView, frozenCommissionView, riskRateView;
	private String username, marketCode, response;
	private Timer timer;
	private TimerTask refreshTask;
	private ProgressDialogHelper dialogHelper;
	private TradingClient service;
	private RecordParser recordParser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		dialogHelper = new ProgressDialogHelper();

		// Arguments are read here rather than in onCreate, so each new view picks them up.
		username = getArguments().getString("username");
		marketCode = getArguments().getString("marketcode");

		View view = inflater.inflate(R.layout.t_userdataf, container, false);
		nameView = (TextView) view.findViewById(R.id.name);
		currentEquityView = (TextView) view.findViewById(R.id.currentequity);
		floatPlView = (TextView) view.findViewById(R.id.floatpl);
		availableMarginView = (TextView) view.findViewById(R.id.availablemargin);
		usedMarginView = (TextView) view.findViewById(R.id.usedmargin);
		frozenMarginView = (TextView) view.findViewById(R.id.frozenmargin);
		frozenCommissionView = (TextView) view.findViewById(R.id.frozencommission);
		riskRateView = (TextView) view.findViewById(R.id.riskrate);

		timer = new Timer();
		refreshTask = new RefreshTask();

		// One client is made per view and reused by every refresh tick.
		service = new TradingClient(getActivity(), marketCode);
		recordParser = new RecordParser();

		return view;
	}

	/**
	 * Parses whatever reply the timer thread last stored in response, on the handler's thread so
	 * the views can be updated.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 902:
				loadSummary(response);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// A cancelled TimerTask cannot be rescheduled, so each resume creates a new one; it runs
		// at once and then every 4000 ms.
		refreshTask = new RefreshTask();
		timer.schedule(refreshTask, 0, 4000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the task stops; the timer is kept for the next resume.
		refreshTask.cancel();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		timer.cancel();
	}

	private void showSummary(UserDataItem data) {
		nameView.setText(data.getName());
		currentEquityView.setText(data.getCurrentEquity());
		floatPlView.setText(data.getFloatPl());
		availableMarginView.setText(data.getAvailableMargin());
		usedMarginView.setText(data.getUsedMargin());
		frozenMarginView.setText(data.getFrozenMargin());
		frozenCommissionView.setText(data.getFrozenCommission());
		riskRateView.setText(data.getRiskRate());
	}

	private void loadSummary(String response) {
		UserDataItem userDataItem = recordParser.parseUserData(response);
		showSummary(userDataItem);
	}

	class RefreshTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread, keeping the network call off the main thread; the reply is
			// handed over through the response field.
			response = service.getUserData(username);
			handler.sendEmptyMessage(902);
		}
	}
}
