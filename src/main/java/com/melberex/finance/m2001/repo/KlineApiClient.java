package com.melberex.finance.m2001.repo;

import android.content.Context;

import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.m2001.data.KGameData;
import com.melberex.finance.m2001.data.M2001Data;
import com.melberex.finance.m2001.data.M2001Kline;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The K-line game's server (beside unixtime.php): one random K-line of some product and period
 * for a round, and the record of a finished round. Both go through NetworkUtil.getContent, so
 * through MarketConfig.resolve.
 */
public class KlineApiClient {

    private static final String RANDOM_URL = "http://quotes.example/kgame/random.php";
    private static final String RECORD_URL = "http://quotes.example/kgame/record.php";

    private final Context context;

    public KlineApiClient(Context context) {
        this.context = context;
    }

    /**
     * One random K-line: {code, msg, kline:{id, excode, code, excode_name, code_name,
     * created_time, kline_type, decimal}, klineList:[{UpdateTime, Open, High, Low, Close,
     * Volume}]}, bars oldest first. Throws when the request or the reply fails.
     */
    public M2001Data fetchSingleRandom() throws Exception {
        String time = RequestSigner.getTimestamp(context);
        String reply = NetworkUtil.getContent(RANDOM_URL + "?time=" + time + "&key=" + RequestSigner.sign(time));
        JSONObject json = new JSONObject(reply);
        M2001Data data = new M2001Data();
        data.setCode(json.optString("code"));
        data.setMsg(json.optString("msg"));

        JSONObject k = json.getJSONObject("kline");
        M2001Kline kline = new M2001Kline();
        kline.setId(k.optString("id"));
        kline.setExcode(k.optString("excode"));
        kline.setCode(k.optString("code"));
        kline.setExcodeName(k.optString("excode_name"));
        kline.setCodeName(k.optString("code_name"));
        kline.setCreatedTime(k.optString("created_time"));
        kline.setKlineType(k.optString("kline_type"));
        kline.setDecimal(k.optString("decimal"));
        data.setKline(kline);

        JSONArray array = json.getJSONArray("klineList");
        List<KGameData> bars = new ArrayList<KGameData>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            KGameData bar = new KGameData();
            bar.setTimeLong(item.optString("UpdateTime"));
            bar.setOpen(item.optString("Open"));
            bar.setHigh(item.optString("High"));
            bar.setLow(item.optString("Low"));
            bar.setClose(item.optString("Close"));
            bar.setVolume(item.optString("Volume"));
            bar.prepare();
            bars.add(bar);
        }
        data.setKlineList(bars);
        return data;
    }

    /**
     * Records a finished round for this device; answers the server's {code, msg, id, rank}.
     */
    public String postPlayRecord(String serverTime, int score, String symbol, String market, String stockName,
                                 String stockCode, String period, String lookupType, float pct) throws Exception {
        String time = serverTime == null ? RequestSigner.getTimestamp(context) : serverTime.trim();
        String user = ThemeUtil.getDeviceId(context);
        return NetworkUtil.getContent(RECORD_URL + "?user=" + encode(user) + "&time=" + encode(time)
                + "&score=" + score + "&symbol=" + encode(symbol) + "&market=" + encode(market)
                + "&name=" + encode(stockName) + "&code=" + encode(stockCode) + "&period=" + encode(period)
                + "&type=" + encode(lookupType) + "&pct=" + pct
                + "&key=" + RequestSigner.sign(user + time + score));
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
