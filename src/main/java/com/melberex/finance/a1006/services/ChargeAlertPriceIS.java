/*
 * Checks a list of price alerts against fresh quotes and broadcasts the first alert that fires.
 * onHandleIntent runs on the IntentService worker thread, and each start from AlertPriceS queues
 * one intent. It reads the serialized list from the intent, builds one signed custom.php URL
 * naming every alert, fetches quotes with QuoteClient, and matches quotes to alerts by code. For
 * each match it tests the above, below and change thresholds in that order, and sendAlertBroadcast
 * packs a hit into an APR broadcast.
 */
package com.melberex.finance.a1006.services;

import android.app.IntentService;
import android.content.Intent;

import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.alert.data.AlertPriceSetting;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.alert.sync.QuoteClient;

import java.util.ArrayList;

public class ChargeAlertPriceIS extends IntentService {

	private ArrayList<AlertPriceSetting> alerts;
	private ArrayList<PriceData> quotes;
	private String baseUrl;
	private String apiHost = "";

	public ChargeAlertPriceIS() {
		super("ChargeAlertPriceIS");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		alerts = (ArrayList<AlertPriceSetting>) intent.getExtras()
				.getSerializable("list");
		StringBuilder customsBuilder = new StringBuilder();
		// Each alert adds a ",key|code" pair, so alerts (A, X) and (B, Y) give ",A|X,B|Y". The
		// leading comma is dropped below, leaving "A|X,B|Y".
		for (AlertPriceSetting lAlert : alerts) {
			customsBuilder.append("," + lAlert.getKey() + "|"
					+ lAlert.getCode());
		}
		String timestamp = RequestSigner.getTimestamp(getApplicationContext());
		String url = MarketConfig.getBaseUrl(apiHost) + "custom.php"
				+ "?excode=custom&code=PA_CUSTOMS&time=PA_TIME&token=PA_TOKEN&key=PA_KEY";
		String customs = customsBuilder.toString().replaceFirst(",", "");
		// The pipe becomes %7C only after the pairs are inserted, so every separator in the
		// customs list is escaped. The key is the signature of "custom" followed by the signed
		// timestamp, the app secret and the market key.
		url = url.replaceFirst("PA_CUSTOMS", customs)
				.replace("|", "%7C")
				.replaceFirst("PA_TIME", timestamp)
				.replace("PA_TOKEN", MarketConfig.getAppSecret(apiHost))
				.replaceFirst(
						"PA_KEY",
						RequestSigner.sign("custom"
								+ RequestSigner.sign(timestamp)
								+ MarketConfig.getAppSecret(apiHost)
								+ MarketConfig.getMarketKey(apiHost)));
		QuoteClient lQuoteClient=new QuoteClient();
		quotes = (ArrayList<PriceData>)lQuoteClient.fetchQuotes(url);
		for (int i = 0; i < alerts.size(); i++) {
			AlertPriceSetting lAlert = alerts.get(i);
			for (int j = 0; j < quotes.size(); j++) {
				PriceData lPriceData = quotes.get(j);
				// Codes match case-insensitively, and an alert with no matching quote is skipped.
				if (lAlert.getCode().equalsIgnoreCase(lPriceData.getCode())) {
					String last = lPriceData.getLast();
					Double lastD = Double.parseDouble(last);
					float updownrate = Float.parseFloat(lPriceData
							.getUpdownRate());
					if (lAlert.isAlertAboveState()) {
						String up = lAlert.getAlertAbove();
						Double upD = Double.parseDouble(up);
						// The above test fires when last >= threshold, so a last of 10.0 against a
						// threshold of 10 sends type 0.
						if (lastD.doubleValue() == upD.doubleValue() || lastD > upD)
						{
							sendAlertBroadcast(0, last, updownrate + "",
									up, lPriceData, lAlert);
							// Each return ends the whole intent, so one run sends at most one
							// broadcast.
							return;
						}
					}
					if (lAlert.isAlertBelowState()) {
						String down = lAlert.getAlertBelow();
						Double downD = Double.parseDouble(down);
						if (lastD.doubleValue() == downD.doubleValue() || lastD < downD)
						{
							sendAlertBroadcast(1, last, updownrate + "",
									down, lPriceData, lAlert);
							return;
						}
					}
					if (lAlert.isAlertChange100State()) {
						String change100 = lAlert.getAlertChange100();
						Double change100D = Double.parseDouble(change100);
						// The change test uses the absolute rate: -3.5 against a threshold of 3
						// becomes 3.5 > 3, and "3.5" is sent as the rate.
						if (updownrate < 0) {
							updownrate = -updownrate;
						}
						if (updownrate > change100D) {
							sendAlertBroadcast(2, last, updownrate
									+ "", change100, lPriceData, lAlert);
							return;
						}
					}

				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		alerts = null;
		baseUrl = null;
		quotes = null;
	}

	private void sendAlertBroadcast(int type, String last,
			String change100rate, String alertpriceD, PriceData lPriceData,
			AlertPriceSetting lAlert) {
		Intent intent = new Intent();
		intent.setAction("com.melberex.finance.broadcastreceiver.APR");
		intent.putExtra("alerttype", type);
		intent.putExtra("last", last);
		intent.putExtra("chang100", change100rate);
		intent.putExtra("alertprice", alertpriceD);
		intent.putExtra("time", lPriceData.getQuoteTime());
		// "alertprice" carries the threshold string and "alertPrice" carries the whole setting,
		// and the two keys differ only in case.
		intent.putExtra("alertPrice", lAlert);
		intent.putExtra("priceData", lPriceData);
		this.sendBroadcast(intent);
	}
}
