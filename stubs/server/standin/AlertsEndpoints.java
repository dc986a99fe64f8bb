// Stand-in server for the app's made-up hosts: the price-alert service (/15/warn/*), for tests and
// the start example. Alerts and notices are kept in memory per package (the app sends its channel as
// device_token to list/save and its device id to notice/remove, so the package ties them together);
// a package's notice history is made on its first request from the plainly made-up
// data/alerts/notices.json, and each request for notices first adds one for every saved threshold
// that the served quote (QuotesEndpoints) has crossed, turning that threshold off.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AlertsEndpoints {

    static final int PAGE = 30;
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Alerts by package, each by "excode|code": excode, excode_name, code, code_name, up, down, rate. */
    private static final Map<String, Map<String, JsonObject>> ALERTS = new LinkedHashMap<>();
    /** Notices by package, newest first (ids falling with time). */
    private static final Map<String, List<JsonObject>> NOTICES = new LinkedHashMap<>();

    private AlertsEndpoints() {
    }

    static void register(StandInServer s) {
        s.route("/15/warn/list.php", AlertsEndpoints::list);
        s.route("/15/warn/save.php", AlertsEndpoints::save);
        s.route("/15/warn/single.php", AlertsEndpoints::single);
        s.route("/15/warn/notice.php", AlertsEndpoints::notice);
        s.route("/15/warn/remove.php", AlertsEndpoints::remove);
    }

    private static String owner(StandInServer.Request r) {
        return r.param("package", "");
    }

    /** Test hook: forgets every alert and notice. */
    public static synchronized void reset() {
        ALERTS.clear();
        NOTICES.clear();
    }

    private static JsonObject reply(String code, String msg) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", msg);
        return out;
    }

    private static synchronized Map<String, JsonObject> alertsOf(StandInServer.Request r) {
        return ALERTS.computeIfAbsent(owner(r), k -> new LinkedHashMap<>());
    }

    /** The package's alerts, in the order they were first saved. */
    static synchronized StandInServer.Response list(StandInServer.Request r) {
        JsonArray warn = new JsonArray();
        for (JsonObject alert : alertsOf(r).values()) {
            warn.add(alert.deepCopy());
        }
        JsonObject out = reply("0", "");
        out.add("warn", warn);
        return StandInServer.Response.json(out.toString());
    }

    /** Sets the alert of excode/code; up, down and rate all "0" (off) remove it. */
    static synchronized StandInServer.Response save(StandInServer.Request r) {
        String excode = r.param("excode", "");
        String code = r.param("code", "");
        if (excode.isEmpty() || code.isEmpty()) {
            return StandInServer.Response.json(reply("1", "参数错误").toString());
        }
        String up = r.param("up", "0");
        String down = r.param("down", "0");
        String rate = r.param("rate", "0");
        Map<String, JsonObject> alerts = alertsOf(r);
        String key = excode + "|" + code;
        if (isOff(up) && isOff(down) && isOff(rate)) {
            alerts.remove(key);
        } else {
            JsonObject alert = new JsonObject();
            alert.addProperty("excode", excode);
            alert.addProperty("excode_name", r.param("excode_name", ""));
            alert.addProperty("code", code);
            alert.addProperty("code_name", r.param("code_name", ""));
            alert.addProperty("up", isOff(up) ? "0" : up);
            alert.addProperty("down", isOff(down) ? "0" : down);
            alert.addProperty("rate", isOff(rate) ? "0" : rate);
            alerts.put(key, alert);
        }
        return StandInServer.Response.json(reply("0", "").toString());
    }

    private static boolean isOff(String value) {
        try {
            return Double.parseDouble(value) == 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /** The alert of one excode/code, code "1" when there is none. */
    static synchronized StandInServer.Response single(StandInServer.Request r) {
        JsonObject alert = alertsOf(r).get(r.param("excode", "") + "|" + r.param("code", ""));
        if (alert == null) {
            return StandInServer.Response.json(reply("1", "暂无预警").toString());
        }
        JsonObject out = reply("0", "");
        out.add("warn", alert.deepCopy());
        return StandInServer.Response.json(out.toString());
    }

    /** Up to 30 notices, newest first: from the newest when id is "0", else those older than id. */
    static synchronized StandInServer.Response notice(StandInServer.Request r) throws IOException {
        long after = Long.parseLong(r.param("id", "0"));
        List<JsonObject> notices = noticesOf(r);
        fire(r, notices);
        JsonArray page = new JsonArray();
        for (JsonObject n : notices) {
            if (page.size() < PAGE && (after == 0 || n.get("id").getAsLong() < after)) {
                page.add(n.deepCopy());
            }
        }
        JsonObject out = reply("0", "");
        out.add("notice", page);
        return StandInServer.Response.json(out.toString());
    }

    /**
     * Adds a notice for each threshold of the package's alerts that the served quote has crossed
     * (last at or above up, at or below down, |change %| above rate), newest first, and turns that
     * threshold off; an alert left with all three off is dropped, as save.php drops it.
     */
    private static void fire(StandInServer.Request r, List<JsonObject> notices) throws IOException {
        long now = QuotesEndpoints.now();
        String time = LocalDateTime.ofInstant(Instant.ofEpochSecond(now), ZoneOffset.ofHours(8)).format(FORMAT);
        Iterator<JsonObject> alerts = alertsOf(r).values().iterator();
        while (alerts.hasNext()) {
            JsonObject alert = alerts.next();
            QuotesEndpoints.Product p = QuotesEndpoints.find(alert.get("excode").getAsString(), alert.get("code").getAsString());
            if (p == null) {
                continue;
            }
            JsonObject q = QuotesEndpoints.quote(p, now);
            BigDecimal last = q.get("Last").getAsBigDecimal();
            BigDecimal lastClose = q.get("LastClose").getAsBigDecimal();
            BigDecimal rate = last.subtract(lastClose).multiply(BigDecimal.valueOf(100))
                    .divide(lastClose, 2, RoundingMode.HALF_UP);
            String[][] checks = {
                    {"up", "最新价" + last.toPlainString() + ",高于设置的"},
                    {"down", "最新价" + last.toPlainString() + ",低于设置的"},
                    {"rate", "涨跌幅" + rate.toPlainString() + "%,超过设置的"}};
            for (String[] check : checks) {
                String limit = alert.get(check[0]).getAsString();
                if (isOff(limit)) {
                    continue;
                }
                BigDecimal value = new BigDecimal(limit);
                boolean hit = check[0].equals("up") ? last.compareTo(value) >= 0
                        : check[0].equals("down") ? last.compareTo(value) <= 0
                        : rate.abs().compareTo(value) > 0;
                if (hit) {
                    JsonObject n = new JsonObject();
                    n.addProperty("id", String.valueOf(notices.isEmpty() ? 1 : notices.get(0).get("id").getAsLong() + 1));
                    n.addProperty("excode_name", alert.get("excode_name").getAsString());
                    n.addProperty("code_name", alert.get("code_name").getAsString());
                    n.addProperty("content", check[1] + limit + (check[0].equals("rate") ? "%" : ""));
                    n.addProperty("timestamp", time);
                    notices.add(0, n);
                    alert.addProperty(check[0], "0");
                }
            }
            if (isOff(alert.get("up").getAsString()) && isOff(alert.get("down").getAsString())
                    && isOff(alert.get("rate").getAsString())) {
                alerts.remove();
            }
        }
    }

    /** Clears all the package's notices. */
    static synchronized StandInServer.Response remove(StandInServer.Request r) throws IOException {
        noticesOf(r).clear();
        return StandInServer.Response.json(reply("0", "").toString());
    }

    /**
     * The package's notices; the first time, "count" of them cycling through the data's items, the
     * newest at "latest" and each older one "hours_apart" earlier, ids from count down to 1.
     */
    private static List<JsonObject> noticesOf(StandInServer.Request r) throws IOException {
        List<JsonObject> notices = NOTICES.get(owner(r));
        if (notices == null) {
            JsonObject data = Data.json("alerts/notices.json").getAsJsonObject();
            JsonArray items = data.getAsJsonArray("items");
            int count = data.get("count").getAsInt();
            LocalDateTime latest = LocalDateTime.parse(data.get("latest").getAsString(), FORMAT);
            notices = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                JsonObject n = items.get(i % items.size()).getAsJsonObject().deepCopy();
                n.addProperty("id", String.valueOf(count - i));
                n.addProperty("timestamp", latest.minusHours((long) i * data.get("hours_apart").getAsInt()).format(FORMAT));
                notices.add(n);
            }
            NOTICES.put(owner(r), notices);
        }
        return notices;
    }
}
