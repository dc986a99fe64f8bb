/*
 * Shows the user's price alerts in a swipe list, taking them from the server and mirroring them
 * into the local AlertPriceDao table. On each resume fetchWarnings runs, and a reply with code "0"
 * goes to refreshAlerts. refreshAlerts rebuilds the alerts list, upserts each entry and refreshes
 * the adapter, or wipes both table and list when the reply holds none. The adapter keeps no list
 * of its own and reads alerts and inflater from the activity. Tapping a row opens AlertPriceA.
 * Swiping shows one delete button: deleteAlert removes the row locally, sends "0" for every
 * threshold to the server, and refetches on success.
 */
package com.melberex.finance.a1006.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a0000.util.ScreenUtil;
import com.melberex.finance.core.widget.swipemenu.SwipeMenu;
import com.melberex.finance.core.widget.swipemenu.SwipeMenuCreator;
import com.melberex.finance.core.widget.swipemenu.SwipeMenuItem;
import com.melberex.finance.core.widget.swipemenu.SwipeMenuListView;
import com.melberex.finance.alert.data.AlertPrice2;
import com.melberex.finance.alert.data.AlertPriceSetting;
import com.melberex.finance.a1006.db.AlertPriceDao;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class AlertBoxA extends BaseActivity {

	private SwipeMenuListView alertListView;
	private LayoutInflater inflater;
	private AlertPriceDao alertDb;
	private List<AlertPrice2> warnings;
	private List<AlertPriceSetting> alerts;
	private AlertAdapter alertAdapter;
	
    @Override
    public void onResume() {
    	super.onResume();
        MobclickAgent.onResume(this);
        // The list is rebuilt from the server each time the screen comes back to the foreground.
        fetchWarnings();
    }
    
	@Override
	public void onPause() {
		super.onPause();
        MobclickAgent.onPause(this);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean lResult;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			lResult = true;
			break;
		default:
			lResult = super.onOptionsItemSelected(item);
			break;
		}
		return lResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before super.onCreate and setContentView, because
		// Android rejects it once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a1006_alertbox_lista);
		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText("预警管理");
		inflater = LayoutInflater.from(this);
		// One DAO serves the activity's whole life, and each use opens and closes it around its
		// own calls.
		alertDb = new AlertPriceDao(this.getContext2());
		setupList();
	}

	private void setupList() {
		alertListView = (SwipeMenuListView) findViewById(R.id.newslistview);
		alertAdapter = new AlertAdapter(this.getContext2());
		alertListView.setAdapter(alertAdapter);
		alertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// alerts stays null until the first successful fetch, but getCount is 0 until
				// then, so a click can only come from a row built from alerts.
				openAlertDetail(alerts.get(pos));
			}
		});
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				buildMenu(menu);
			}
			
			// This is one red button 80 dp wide, and since it is the only item it arrives as index
			// 0 in the click listener below.
			private void buildMenu(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xf9, 0x3f,
						0x25)));
				deleteItem.setWidth(ScreenUtil.dpToPx(AlertBoxA.this.getContext2(), 80f));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};
		alertListView.setMenuCreator(creator);
		alertListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				AlertPriceSetting lAlert = alerts.get(position);
				switch (index) {
				case 0:
					deleteAlert(lAlert);
					break;
				}
				return false;
			}
		});
	}

	private void openAlertDetail(AlertPriceSetting alert) {
		// refreshAlerts stores names as "excode_name-code_name", so splitting on "-" turns "E-C"
		// into ex_name "E" and name "C".
		String[] arr = alert.getName().split("-");
		Intent intent = new Intent(this.getContext2(), AlertPriceA.class);
		intent.putExtra("code", alert.getCode());
		intent.putExtra("ex", alert.getKey());
		intent.putExtra("ex_name", arr[0]);
		intent.putExtra("name", arr[1]);
		startActivity(intent);
	}
	
	private void fetchWarnings() {
		String time = RequestSigner.getTimestamp(this.getContext2());
		String pn =getPackageName();
		// An empty or missing package name falls back to a fixed package string, which is both
		// sent and signed.
		if(pn==null||"".equals(pn)){
			pn="com.melberex.finance";
		}
		String appName = pn;
		String platform = "android";
		String channel = ThemeUtil.getChannel(this.getContext2());
		// The auth value signs the app name, platform, channel and timestamp sent in the request,
		// joined in that order.
		String auth = RequestSigner.sign(appName + platform + channel + time);
		RxUtils.subscribeTo(ApiClient.getInstance().getApiService(this.getContext2())
				.getWarnList("YOUR_APP_KEY", appName, platform, channel, time,
						auth),
				new Subscriber() {
					@Override
					public void onCompleted() {
					}

					// Errors are ignored, so a failed fetch leaves the current list and local
					// table untouched.
					@Override
					public void onError(Throwable arg0) {
					}

					@Override
					public void onNext(Object o) {
						handleWarnings((RestModel.PriceWarn) o);
					}

					public void handleWarnings(RestModel.PriceWarn warn) {
						// Only code "0" counts as success, and any other reply is dropped without
						// changing the list.
						if (warn.code.equals("0")) {
							warnings = warn.warn;
							refreshAlerts();
						}
					}
				});
	}

	public void refreshAlerts() {
		// An empty or missing warn list means no alerts at all, and it clears local storage too.
		if (warnings == null || warnings.size() == 0) {
			showEmptyState();
		} else {
			if (alerts == null) {
				alerts = new ArrayList<AlertPriceSetting>();
			}
			if (alerts.size() > 0) {
				alerts.clear();
			}
			for (int i = 0; i < warnings.size(); i++) {
				AlertPriceSetting setting = new AlertPriceSetting();
				AlertPrice2 warn = warnings.get(i);
				setting.setKey(warn.excode);
				setting.setCode(warn.code);
				setting.setName(warn.excode_name + "-" + warn.code_name);
				setting.setDf("2");
				setting.setAlertAbove(warn.up);
				// A threshold of exactly "0" means off, so up "0" disables the above check while
				// "12.5" enables it. The text is compared rather than the number, so "0.0" counts
				// as on.
				setting.setAlertAboveState(!warn.up.equals("0") ? true : false);
				setting.setAlertBelow(warn.down);
				setting.setAlertBelowState(!warn.down.equals("0") ? true
						: false);
				setting.setAlertChange100(warn.rate);
				setting.setAlertChange100State(!warn.rate.equals("0") ? true
						: false);
				// Each entry is upserted by code. Rows for alerts missing from a non-empty reply
				// are not removed here.
				saveAlert(setting);
				alerts.add(setting);
			}
			if (alertAdapter != null) {
				alertAdapter.notifyDataSetChanged();
			}
		}
	}

	private void saveAlert(AlertPriceSetting setting) {
		// Each write opens the DAO and closes it again before returning.
		alertDb.open();
		if (alertDb.exists(setting.getCode())) {
			alertDb.update(setting.getCode(), setting);
		} else {
			alertDb.insert(setting);
		}
		alertDb.close();
	}

	/**
	 * The local table and the shown list are cleared, so the last alert deleted leaves the list.
	 */
	private void showEmptyState() {
		alertDb.open();
		alertDb.deleteAll();
		alertDb.close();
		// alerts is null before the first non-empty reply, and in that case the adapter already
		// shows nothing.
		if (alerts != null) {
			alerts.clear();
			alertAdapter.notifyDataSetChanged();
		}
	}
	
	private class AlertAdapter extends BaseAdapter {
		
		public AlertAdapter(Context context) {
			
		}
		
		public AlertPriceSetting getAlert(int position) {
			return alerts.get(position);
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// The null guard lets the list render before the first fetch completes.
			return alerts == null ? 0 : alerts.size();
		}

		@Override
		public Object getItem(int position) {
			return getAlert(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// With an empty list no row is built and null is returned.
			if (position >= 0 && alerts.size() > 0) {
				if (v == null) {
					v = inflater.inflate(R.layout.a1006_alert_item, null);
				}
				TextView alertTitleTV = (TextView) v.findViewById(R.id.title_tv);
				
				TextView tvup = (TextView) v.findViewById(R.id.tv_up);
				TextView tvdown = (TextView) v.findViewById(R.id.tv_down);
				TextView tvrate = (TextView) v.findViewById(R.id.tv_rate);
				alertTitleTV.setText(getAlert(position).getName());
				// A disabled threshold shows "--". The rate also gets a percent sign, so an
				// enabled "5" shows "5%" and a disabled one shows "--%".
				tvup.setText(getAlert(position).isAlertAboveState() ? getAlert(position).getAlertAbove() : "--");
				tvdown.setText(getAlert(position).isAlertBelowState() ? getAlert(position).getAlertBelow() : "--");
				tvrate.setText(getAlert(position).isAlertChange100State() ? getAlert(position).getAlertChange100()+"%": "--%");
			} else {
				v = null;
			}
			return v;
		}
	}
	private void deleteAlert(AlertPriceSetting alert) {
        alertDb.open();
        // The local row is deleted before the request is sent, whatever the server answers.
        alertDb.delete(alert.getKey(),alert.getCode());
        alertDb.close();
        String channel = ThemeUtil.getChannel(this.getContext2());
        String time = RequestSigner.getTimestamp(this.getContext2());
        String[] arr = alert.getName().split("-");
        String pn =getPackageName();
		if(pn==null||"".equals(pn)){
			pn="com.melberex.finance";
		}
		String appName = pn;
        String platform = "android";
        // The signed string joins the app name, platform, channel, key, code, the literal "000"
        // and the timestamp.
        String auth = RequestSigner.sign(appName+platform+channel+alert.getKey()+alert.getCode()+"000"+time);
        RxUtils.subscribeTo(ApiClient.getInstance().getApiService(this.getContext2()).saveWarn("YOUR_APP_KEY",appName,platform,
                channel,alert.getKey(),arr[0],alert.getCode(),arr[1],"0","0","0", time, auth),
                new Subscriber() {
                    @Override
					public void onCompleted() {}

                    @Override
					public void onError(Throwable arg0) {
                        showToast("价格预警删除失败");
                    }

                    @Override
					public void onNext(Object o) {
						handleResponse((RestModel.CommonResponse) o);
					}
					
                    public void handleResponse(RestModel.CommonResponse response) {
                        // Code "0" with an empty message is the only path that refetches. A
                        // non-empty message with code "0" is just shown, as is the message for any
                        // other code.
                        if("0".equals(response.getCode())){
                            if(!"".equals(response.getMsg())) {
                            	showToast(response.getMsg());
                            }else{
                            	showToast("价格预警删除成功");
                            	fetchWarnings();
                            }
                        }else{
                        	showToast(response.getMsg());
                        }
                    }
                });
    }
}
