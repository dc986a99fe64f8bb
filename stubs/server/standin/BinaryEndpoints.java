// Stand-in server for the app's made-up hosts: the binary options account beside custom.php
// (order, order list, balance), the K-line game (unixtime.php, a random K-line, play records) and
// the exchange pages (exchange/info.php), for tests and the start example. Accounts, orders and
// records live in memory. Orders settle at their expiry at the quote stand-in's price of that
// moment and pay out by the product's rate in data/binary/options.json; the K-line rounds are
// bars of the quote stand-in's products; the exchanges come from data/binary/exchanges.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public final class BinaryEndpoints {

    static final long SLOT = 900;
    static final long MIN_AHEAD = 300;
    static final int PAGE = 30;

    /** One binary option order; settle and payout stay null until it is settled. */
    static final class Order {
        int id;
        String code, name, excode, price, settle, payout;
        int direction;
        BigDecimal amount, rate;
        long time, expiry;
    }

    static final class Account {
        BigDecimal balance;
        final List<Order> orders = new ArrayList<>();
    }

    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    private static final List<JsonObject> RECORDS = new ArrayList<>();
    private static final Random RANDOM = new Random();
    private static int nextOrderId = 1;
    private static int nextKlineId = 1;
    /** Seconds added to the clock of the binary options account; see passTime. */
    private static long shift;

    private BinaryEndpoints() {
    }

    static void register(StandInServer s) {
        s.route(QuotesEndpoints.BASE + "binary_order.php", BinaryEndpoints::order);
        s.route(QuotesEndpoints.BASE + "binary_orders.php", BinaryEndpoints::orders);
        s.route(QuotesEndpoints.BASE + "binary_balance.php", BinaryEndpoints::balance);
        s.route("/unixtime.php", r -> StandInServer.Response.text(200, String.valueOf(QuotesEndpoints.now())));
        s.route("/kgame/random.php", r -> randomKline());
        s.route("/kgame/record.php", BinaryEndpoints::record);
        s.route("/api/16/exchange/info.php", BinaryEndpoints::exchange);
    }

    /** Moves the binary options clock on, so that orders reach their expiry without waiting. */
    public static synchronized void passTime(long seconds) {
        shift += seconds;
    }

    static synchronized long now() {
        return QuotesEndpoints.now() + shift;
    }

    /** The K-line game's play records kept so far by the given user (test hook). */
    public static synchronized List<JsonObject> records(String user) {
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject record : RECORDS) {
            if (record.has("user") && user.equals(record.get("user").getAsString())) {
                kept.add(record);
            }
        }
        return kept;
    }

    private static StandInServer.Response reply(int code, String msg, JsonObject body) {
        body.addProperty("code", code);
        body.addProperty("msg", msg);
        return StandInServer.Response.json(body.toString());
    }

    private static String money(BigDecimal value) {
        BigDecimal scaled = value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return scaled.scale() < 0 ? scaled.setScale(0).toPlainString() : scaled.toPlainString();
    }

    /** The user's account, opened with the data file's balance; its due orders settled first. */
    private static Account account(String user) throws IOException {
        Account account = ACCOUNTS.get(user);
        if (account == null) {
            account = new Account();
            account.balance = Data.json("binary/options.json").getAsJsonObject().get("balance").getAsBigDecimal();
            ACCOUNTS.put(user, account);
        }
        long t = now();
        for (Order o : account.orders) {
            if (o.settle == null && t >= o.expiry) {
                QuotesEndpoints.Product p = QuotesEndpoints.find(o.excode, o.code);
                o.settle = p.fmt(p.at(o.expiry));
                int cmp = new BigDecimal(o.settle).compareTo(new BigDecimal(o.price));
                // Up wins when the price ended higher; down wins when it did not.
                boolean won = o.direction == 0 ? cmp > 0 : cmp <= 0;
                BigDecimal payout = won ? o.amount.add(o.amount.multiply(o.rate)) : BigDecimal.ZERO;
                o.payout = money(payout);
                account.balance = account.balance.add(payout);
            }
        }
        return account;
    }

    /** The product's payout rate, or null when it is not offered. */
    private static BigDecimal rate(String excode, String code) throws IOException {
        for (JsonElement e : Data.json("binary/options.json").getAsJsonObject().getAsJsonArray("options")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("excode").getAsString().equals(excode) && o.get("code").getAsString().equals(code)) {
                return o.get("rate").getAsBigDecimal();
            }
        }
        return null;
    }

    /** binary_order.php?user&excode&code&name&direction&expiry&price&amount: places an order and takes the stake. */
    static synchronized StandInServer.Response order(StandInServer.Request r) throws IOException {
        Account account = account(r.param("user", ""));
        String excode = r.param("excode", "");
        String code = r.param("code", "");
        BigDecimal rate = rate(excode, code);
        if (rate == null || QuotesEndpoints.find(excode, code) == null) {
            return reply(1, "该品种暂不可交易", new JsonObject());
        }
        Order o = new Order();
        try {
            o.amount = new BigDecimal(r.param("amount", ""));
            o.expiry = Long.parseLong(r.param("expiry", ""));
            o.direction = Integer.parseInt(r.param("direction", ""));
            o.price = new BigDecimal(r.param("price", "")).toPlainString();
        } catch (NumberFormatException e) {
            return reply(2, "订单参数有误", new JsonObject());
        }
        if (o.amount.compareTo(BigDecimal.valueOf(25)) < 0 || o.amount.compareTo(BigDecimal.valueOf(1500)) > 0) {
            return reply(3, "投资金额须在25到1500美金之间", new JsonObject());
        }
        if (o.amount.compareTo(account.balance) > 0) {
            return reply(4, "余额不足", new JsonObject());
        }
        long t = now();
        if (o.expiry % SLOT != 0 || o.expiry - t <= MIN_AHEAD || (o.direction != 0 && o.direction != 1)) {
            return reply(5, "到期时间已过期,不可下单！", new JsonObject());
        }
        o.id = nextOrderId++;
        o.excode = excode;
        o.code = code;
        o.name = r.param("name", code);
        o.rate = rate;
        o.time = t;
        account.orders.add(o);
        account.balance = account.balance.subtract(o.amount);
        JsonObject body = new JsonObject();
        body.addProperty("id", String.valueOf(o.id));
        body.addProperty("balance", money(account.balance));
        return reply(0, "下单成功", body);
    }

    /** binary_orders.php?user&state=0|1&lastid: open (0) or settled (1) orders, newest first, 30 below lastid. */
    static synchronized StandInServer.Response orders(StandInServer.Request r) throws IOException {
        Account account = account(r.param("user", ""));
        boolean settled = "1".equals(r.param("state", "0"));
        int lastId = Integer.parseInt(r.param("lastid", "0"));
        JsonArray data = new JsonArray();
        for (int i = account.orders.size() - 1; i >= 0 && data.size() < PAGE; i--) {
            Order o = account.orders.get(i);
            if ((o.settle != null) != settled || (lastId > 0 && o.id >= lastId)) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", String.valueOf(o.id));
            item.addProperty("code", o.code);
            item.addProperty("name", o.name);
            item.addProperty("excode", o.excode);
            item.addProperty("direction", o.direction);
            item.addProperty("price", o.price);
            item.addProperty("amount", money(o.amount));
            item.addProperty("time", String.valueOf(o.time));
            item.addProperty("expiry", String.valueOf(o.expiry));
            item.addProperty("settle", o.settle == null ? "" : o.settle);
            item.addProperty("payout", o.payout == null ? "" : o.payout);
            data.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        return reply(0, "", body);
    }

    /** binary_balance.php?user: the balance after settling the due orders. */
    static synchronized StandInServer.Response balance(StandInServer.Request r) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("balance", money(account(r.param("user", "")).balance));
        return reply(0, "", body);
    }

    /** kgame/random.php: a round of closed bars of a random product (of kgame.json's markets) and period, ending at a random past time. */
    static synchronized StandInServer.Response randomKline() throws IOException {
        JsonObject terms = Data.json("binary/kgame.json").getAsJsonObject();
        JsonObject names = terms.getAsJsonObject("markets");
        List<QuotesEndpoints.Product> products = new ArrayList<>();
        for (String market : names.keySet()) {
            products.addAll(QuotesEndpoints.markets().getOrDefault(market, new ArrayList<>()));
        }
        QuotesEndpoints.Product p = products.get(RANDOM.nextInt(products.size()));
        JsonArray periods = terms.getAsJsonArray("periods");
        String period = periods.get(RANDOM.nextInt(periods.size())).getAsString();
        long step = QuotesEndpoints.interval(period);
        int count = terms.get("bars").getAsInt();
        long t = QuotesEndpoints.now();
        long end = (t - RANDOM.nextInt(30 * 86400)) / step * step;
        JsonArray bars = new JsonArray();
        for (int i = count; i > 0; i--) {
            long start = end - i * step;
            bars.add(QuotesEndpoints.bar(p, start, start + step, end));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        JsonObject kline = new JsonObject();
        kline.addProperty("id", String.valueOf(nextKlineId++));
        kline.addProperty("excode", p.market);
        kline.addProperty("code", p.code);
        kline.addProperty("excode_name", names.get(p.market).getAsString());
        kline.addProperty("code_name", p.name);
        kline.addProperty("created_time", format.format(new Date(t * 1000)));
        kline.addProperty("kline_type", period);
        kline.addProperty("decimal", String.valueOf(p.decimal));
        JsonObject body = new JsonObject();
        body.add("kline", kline);
        body.add("klineList", bars);
        return reply(0, "", body);
    }

    /** kgame/record.php?user&time&score&...: keeps a finished round; answers its id and its rank by score. */
    static synchronized StandInServer.Response record(StandInServer.Request r) {
        int score;
        try {
            score = Integer.parseInt(r.param("score", ""));
        } catch (NumberFormatException e) {
            return reply(1, "成绩有误", new JsonObject());
        }
        JsonObject record = new JsonObject();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            record.addProperty(e.getKey(), e.getValue());
        }
        RECORDS.add(record);
        int rank = 1;
        for (JsonObject other : RECORDS) {
            if (Integer.parseInt(other.get("score").getAsString()) > score) {
                rank++;
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", String.valueOf(RECORDS.size()));
        body.addProperty("rank", rank);
        return reply(0, "提交成功", body);
    }

    /** exchange/info.php?eid: the exchange's details and members. */
    static StandInServer.Response exchange(StandInServer.Request r) throws IOException {
        String eid = r.param("eid", "");
        for (JsonElement e : Data.json("binary/exchanges.json").getAsJsonObject().getAsJsonArray("exchanges")) {
            JsonObject exchange = e.getAsJsonObject();
            if (exchange.get("eid").getAsString().equals(eid)) {
                JsonObject body = new JsonObject();
                body.add("data", exchange);
                return reply(0, "", body);
            }
        }
        return reply(1, "无此交易所", new JsonObject());
    }
}
