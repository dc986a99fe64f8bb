/*
 * Rebuilds the cached trading configuration from the server list. For each listed market it stores
 * the server's name and address, then fetches that server's quotes for the code and name lists and
 * its config lines for per-code limits. Server entries are committed one by one because each
 * market's client reads its address when built. The product data is committed once, after every
 * server is done.
 */
package com.melberex.finance.trading.tservice;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.trading.data.ConfigItem;
import com.melberex.finance.trading.errors.PrefsHelper;
import com.melberex.finance.trading.errors.RecordParser;
import com.melberex.finance.trading.errors.TradingClient;

import java.util.ArrayList;

/**
 * 获取交易配置: 服务器列表写入 "fx678.trading" (servernumber, simutrading_excode{i},
 * simutrading_name{i}, simutrading_ip{excode}), 每个服务器的品种 (codes/names + excode) 及
 * 限价点数 (limitpoint + code)、买卖价偏差 (buyselldc + code) 写入 "ttrade_config"。
 */
public class TConfigIS extends IntentService {

	public TConfigIS() {
		super("TConfigIS");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String username = intent == null ? null : intent.getStringExtra("username");
		String token = intent == null ? null : intent.getStringExtra("token");
		ArrayList<String> servers = new TradingClient(this, null).getServerList();
		// Without a server list nothing is written, so the previously stored configuration stays.
		if (servers == null) {
			return;
		}
		SharedPreferences.Editor trading = getSharedPreferences("fx678.trading", MODE_MULTI_PROCESS).edit();
		SharedPreferences.Editor config = getSharedPreferences(PrefsHelper.PREFS, MODE_MULTI_PROCESS).edit();
		RecordParser parser = new RecordParser();
		int count = 0;
		for (String server : servers) {
			String[] f = server.split("\\|");
			// Short entries are skipped before count grows, so the stored indexes run from 0 to
			// servernumber - 1 with no gaps.
			if (f.length < 3) {
				continue;
			}
			trading.putString("simutrading_excode" + count, f[0]);
			trading.putString("simutrading_name" + count, f[1]);
			trading.putString("simutrading_ip" + f[0], f[2]);
			count++;
			trading.commit();

			TradingClient client = new TradingClient(this, f[0]);
			ArrayList<String> prices = client.getPriceList();
			if (prices != null) {
				StringBuilder codes = new StringBuilder();
				StringBuilder names = new StringBuilder();
				for (String line : prices) {
					// Only lines with a "|" after the first character count as quotes. Codes and
					// names are appended in the same order, e.g. "AG,PT", which keeps the two
					// lists index-aligned for PrefsHelper.
					if (line.indexOf("|") > 0) {
						PriceData quote = parser.parsePrice(this, f[0], line);
						codes.append(codes.length() == 0 ? "" : ",").append(quote.getCode());
						names.append(names.length() == 0 ? "" : ",").append(quote.getName());
					}
				}
				config.putString("codes" + f[0], codes.toString());
				config.putString("names" + f[0], names.toString());
			}
			ArrayList<String> items = client.getConfig(username, token);
			if (items != null) {
				for (String line : items) {
					ConfigItem item = parseConfig(line);
					if (item != null) {
						// Keys use the product code alone, so a code listed by two servers keeps
						// the later server's values.
						config.putString("limitpoint" + item.getCode(), item.getLimitPoint());
						config.putString("buyselldc" + item.getCode(), item.getBuySellDc());
					}
				}
			}
		}
		trading.putInt("servernumber", count);
		trading.commit();
		config.commit();
	}

	/** code|buy|sell|high|low|quotetime|limitpoint|buyselldc */
	private static ConfigItem parseConfig(String line) {
		String[] f = line.split("\\|");
		// split without a limit drops trailing empty fields, so a line whose last field is empty
		// has only seven fields and is skipped.
		if (f.length < 8) {
			return null;
		}
		ConfigItem item = new ConfigItem();
		item.setCode(f[0]);
		item.setBuy(f[1]);
		item.setSell(f[2]);
		item.setHigh(f[3]);
		item.setLow(f[4]);
		item.setQuoteTime(f[5]);
		item.setLimitPoint(f[6]);
		item.setBuySellDc(f[7]);
		return item;
	}
}
