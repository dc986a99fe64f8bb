package com.melberex.finance.m2005.data;

import android.content.Context;
import android.text.TextUtils;

import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.m2005.model.Order;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The binary options account on the quote server (beside custom.php): places orders, pages the
 * open (state 0) or settled (state 1) orders, 30 at a time from the last id shown, and reads the
 * balance. Each request answers the server's JSON {code, msg, ...}, or "error" when it fails.
 * Expiry slots are the quarter hours more than 300 seconds ahead, for the next two hours.
 */
public class OrderRepository {

    static final long SLOT = 900;
    static final long MIN_AHEAD = 300;
    static final long SPAN = 2 * 3600;

    private final Context context;

    public OrderRepository(Context context) {
        this.context = context;
    }

    /** The first slot more than 300 seconds after now (epoch seconds). */
    public long getStartTime(String now) {
        long t = Long.parseLong(now.trim());
        return ((t + MIN_AHEAD) / SLOT + 1) * SLOT;
    }

    /** The last slot within two hours of now. */
    public long getEndTime(String now) {
        long t = Long.parseLong(now.trim());
        return (t + SPAN) / SLOT * SLOT;
    }

    /** The account's name: the logged-in user's id, else this device's id. */
    public String getUsername() {
        String user = ThemeUtil.getUserId(context);
        return TextUtils.isEmpty(user) ? ThemeUtil.getDeviceId(context) : user;
    }

    public String postOrder(Order order) {
        return request("binary_order.php", "&excode=" + encode(order.getMarketCode())
                + "&code=" + encode(order.getCode()) + "&name=" + encode(order.getName())
                + "&direction=" + order.getDirection() + "&expiry=" + order.getExpiryTime()
                + "&price=" + encode(order.getPrice()) + "&amount=" + encode(order.getAmount())
                + "&output=" + encode(order.getPotentialOutput()));
    }

    public String requestOrders(int state, int lastOrderId) {
        return request("binary_orders.php", "&state=" + state + "&lastid=" + lastOrderId);
    }

    public String requestBalance() {
        return request("binary_balance.php", "");
    }

    private String request(String page, String params) {
        try {
            String user = getUsername();
            String time = RequestSigner.getTimestamp(context);
            String url = MarketConfig.getBaseUrl("") + page + "?user=" + encode(user) + params
                    + "&time=" + time + "&key=" + RequestSigner.sign(user + time + MarketConfig.getAppSecret(""));
            String reply = NetworkUtil.getContent(url);
            return reply == null ? "error" : reply;
        } catch (Exception e) {
            return "error";
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The reply's code (0 is success); -1 when it can't be read. */
    public int parseCode(String json) {
        try {
            return new JSONObject(json).getInt("code");
        } catch (Exception e) {
            return -1;
        }
    }

    public String parseMessage(String json) {
        try {
            return new JSONObject(json).getString("msg");
        } catch (Exception e) {
            return "";
        }
    }

    public String parseBalance(String json) {
        try {
            return new JSONObject(json).getString("balance");
        } catch (Exception e) {
            return "";
        }
    }

    /** The orders of a list reply, in the server's order (newest first). */
    public List<Order> parseOrders(String json) {
        List<Order> orders = new ArrayList<Order>();
        try {
            JSONArray data = new JSONObject(json).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                Order order = new Order();
                order.setOrderId(item.optString("id"));
                order.setCode(item.optString("code"));
                order.setCodeName(item.optString("name"));
                order.setMarketCode(item.optString("excode"));
                order.setDirection(item.optInt("direction"));
                order.setOrderPrice(item.optString("price"));
                order.setInvestment(item.optString("amount"));
                order.setOrderTime(item.optString("time"));
                order.setExpiryTime(item.optString("expiry"));
                order.setSettlePrice(item.optString("settle"));
                order.setPayout(item.optString("payout"));
                orders.add(order);
            }
        } catch (Exception e) {
            // keeps the orders read so far
        }
        return orders;
    }
}
