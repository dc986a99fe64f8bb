/*
 * Each public method names one server script, pairs up its query parameters and hands them to get.
 * get appends them URL-encoded, downloads through HttpUtil after MarketConfig.resolve, and returns
 * the trimmed UTF-8 text. List calls pass that text through lines, so null still means the request
 * failed, while an empty list means the server answered with nothing. Every instance is bound to
 * one market's base address. getServerList alone ignores that address and uses the fixed list
 * address, which is why TConfigIS can build a client with a null market.
 */
package com.melberex.finance.trading.errors;

import android.content.Context;

import com.melberex.finance.a0000.util.HttpUtil;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.trading.data.TradingPrefs;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 模拟交易服务器的同步客户端: 每个请求是一个 HTTP GET, 应答是纯文本, 多条记录时每行一条, 字段以 "|" 分隔。
 * 服务器地址是配置里该市场的 simutrading_ip (TConfigIS 写入), 经 MarketConfig.resolve 指向实际主机。
 * 网络失败时返回 null。
 */
public class TradingClient {

	/** 服务器列表 (每行 excode|name|ip) 的固定地址 */
	private static final String SERVER_LIST_URL = "http://simtrade.example/simtrade/servers.php";

	/**
	 * Read once in the constructor and kept final, so an address stored after the client is made
	 * is not seen; build a new client after storing one, as TConfigIS does.
	 */
	private final String baseUrl;

	public TradingClient(Context context, String marketCode) {
		this.baseUrl = TradingPrefs.getSimuTradingIp(context, marketCode);
	}

	/** 登录: "OK|token", "Account is OnLine." 或错误代码 */
	public String login(String username, String password) {
		return get(baseUrl + "login.php", "user", username, "pwd", password);
	}

	/** 注册模拟账号: JSON {code, msg, trade_user, trade_password} */
	public String register(String appUserId, String appUserToken, String marketCode, String time) {
		return get(baseUrl + "register.php", "uid", appUserId, "utoken", appUserToken, "marketcode", marketCode, "time", time);
	}

	/** 找回模拟账号密码: 应答同 register */
	public String findPassword(String appUserId, String appUserToken, String marketCode, String time) {
		return get(baseUrl + "findpswd.php", "uid", appUserId, "utoken", appUserToken, "marketcode", marketCode, "time", time);
	}

	/** 报价: name|code|quotetime|decimal|buy|sell|high|low */
	public ArrayList<String> getPriceList() {
		return lines(get(baseUrl + "price.php"));
	}

	/** type "1" 持仓, "2" 委托, "3" 历史 */
	public ArrayList<String> getOrderList(String username, String type) {
		return lines(get(baseUrl + "orderlist.php", "user", username, "type", type));
	}

	/** name|currentequity|floatpl|availablemargin|usedmargin|frozenmargin|frozencommission|riskrate */
	public String getUserData(String username) {
		return get(baseUrl + "userdata.php", "user", username);
	}

	/**
	 * 下单、平仓、撤单、修改止损止盈: type 为 MarketOpen, LimitOpen, MarketClose, LimitClose 或 Cancelled;
	 * 成功时为 "PlaceOrder ok.", 否则为错误代码。
	 */
	public String placeOrderFull(String type, String code, String units, String price, String buySell,
			String sl, String tp, String ticketId, String username, String token) {
		return get(baseUrl + "order.php", "type", type, "code", code, "units", units, "price", price,
				"buysell", buySell, "sl", sl, "tp", tp, "ticketid", ticketId, "user", username, "token", token);
	}

	/** 服务器列表: excode|name|ip */
	public ArrayList<String> getServerList() {
		return lines(get(SERVER_LIST_URL));
	}

	/** 品种配置: code|buy|sell|high|low|quotetime|limitpoint|buyselldc */
	public ArrayList<String> getConfig(String username, String token) {
		return lines(get(baseUrl + "config.php", "user", username, "token", token));
	}

	/** "OK", 会话已结束时为错误代码 */
	public String heartBeat(String username, String token) {
		return get(baseUrl + "heartbeat.php", "user", username, "token", token);
	}

	public String logout(String username, String token) {
		return get(baseUrl + "logout.php", "user", username, "token", token);
	}

	private static ArrayList<String> lines(String text) {
		// Null passes through unchanged. Otherwise lines are trimmed and blank ones dropped, so
		// "\r\n" endings and empty lines leave no entries: "A|1\r\n\r\nB|2" gives ["A|1", "B|2"].
		if (text == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (String line : text.split("\n")) {
			if (line.trim().length() > 0) {
				list.add(line.trim());
			}
		}
		return list;
	}

	private static String get(String url, String... params) {
		try {
			StringBuilder sb = new StringBuilder(url);
			// params alternate name and value. The i + 1 bound ignores a trailing name with no
			// value, a null value is sent empty, and only values are encoded, so ("user", "a b",
			// "pwd", null) adds "?user=a+b&pwd=".
			for (int i = 0; i + 1 < params.length; i += 2) {
				sb.append(i == 0 ? '?' : '&').append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
			byte[] bytes = HttpUtil.downloadBytes(MarketConfig.resolve(sb.toString()));
			return bytes == null ? null : new String(bytes, "UTF-8").trim();
		} catch (Exception e) {
			// Any exception, from encoding or from the download, becomes the same null as a failed
			// download, so callers check only for null.
			return null;
		}
	}
}
