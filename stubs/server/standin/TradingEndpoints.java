// Stand-in server for the app's made-up hosts: the simulated trading server (server list, accounts,
// login, heartbeat, logout, prices, orders, positions, pending orders, stop-loss/take-profit,
// account summary, history) and the simulated-trading ranking, all in memory, for tests and the
// start example. The products and their moving prices are the quote stand-in's market of the same
// code; data/trading/products.json adds their (made-up) spread, limit points, contract size and
// the account terms. Replies are the plain "|"-separated lines the app's parsers read.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class TradingEndpoints {

    static final String OK = "PlaceOrder ok.";
    /** A session whose last login or heartbeat is younger than this is on line. */
    static final long ONLINE_MS = 30_000;

    static final class Product {
        QuotesEndpoints.Product quoted;
        String code, name;
        int decimal;
        double spread, limitPoint, buySellDc, contract;
    }

    static final class Quote {
        double buy, sell, high, low;
    }

    static final class Order {
        String id, tradeId, ticketId, type, time, code, buySell;
        int units;
        double price, sl, tp, margin, commission;
        boolean above; // pending: fills when the price rises to the limit, else when it falls to it
    }

    static final class Account {
        String user, password, appUser, token;
        long lastSeen;
        double balance;
        final List<Order> positions = new ArrayList<>(), pending = new ArrayList<>();
        final List<String> history = new ArrayList<>();
    }

    private final Map<String, Product> products = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Random random = new Random();
    private String exchange, exchangeName, host;
    private double initialBalance, marginRate, commissionRate;
    private int seq;

    static void register(StandInServer s) {
        TradingEndpoints t = new TradingEndpoints();
        try {
            t.load();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        s.routePrefix("/simtrade/", t::handle);
        s.route("/15/m/simulated_trade/ranking.php", r -> t.ranking());
    }

    private void load() throws IOException {
        JsonObject data = Data.json("trading/products.json").getAsJsonObject();
        exchange = data.get("exchange").getAsString();
        exchangeName = data.get("name").getAsString();
        host = data.get("host").getAsString();
        initialBalance = data.get("balance").getAsDouble();
        marginRate = data.get("marginRate").getAsDouble();
        commissionRate = data.get("commissionRate").getAsDouble();
        JsonObject terms = data.getAsJsonObject("products");
        for (QuotesEndpoints.Product quoted : QuotesEndpoints.markets().get(exchange)) {
            JsonObject o = terms.getAsJsonObject(quoted.code);
            if (o == null) {
                continue;
            }
            Product p = new Product();
            p.quoted = quoted;
            p.code = quoted.code;
            p.name = quoted.name;
            p.decimal = quoted.decimal;
            p.spread = o.get("spread").getAsDouble();
            p.limitPoint = o.get("limitpoint").getAsDouble();
            p.buySellDc = o.get("buyselldc").getAsDouble();
            p.contract = o.get("contract").getAsDouble();
            products.put(p.code, p);
        }
    }

    private synchronized StandInServer.Response handle(StandInServer.Request r) {
        String op = r.path.substring(r.path.lastIndexOf('/') + 1);
        switch (op) {
            case "servers.php":
                return text(exchange + "|" + exchangeName + "|" + host);
            case "price.php":
                return text(prices());
            case "config.php":
                return text(config());
            case "login.php":
                return text(login(r.param("user", ""), r.param("pwd", "")));
            case "register.php":
                return StandInServer.Response.json(register(r.param("uid", "")).toString());
            case "findpswd.php":
                return StandInServer.Response.json(findPassword(r.param("uid", "")).toString());
            case "heartbeat.php":
                return text(session(r, true));
            case "logout.php": {
                String result = session(r, false);
                if ("OK".equals(result)) {
                    accounts.get(r.param("user", "")).token = null;
                }
                return text(result);
            }
            case "order.php":
                return text(order(r));
            case "orderlist.php":
                return text(orderList(r.param("user", ""), r.param("type", "")));
            case "userdata.php":
                return text(userData(r.param("user", "")));
            default:
                return StandInServer.Response.notFound(r.path);
        }
    }

    private static StandInServer.Response text(String body) {
        return StandInServer.Response.text(200, body);
    }

    // ---- prices

    /** The quote stand-in's price now, with the buy price (ask) the spread above the sell price (bid). */
    private Quote quote(Product p) {
        JsonObject quoted = QuotesEndpoints.quote(p.quoted, QuotesEndpoints.now());
        double last = quoted.get("Last").getAsDouble();
        double scale = Math.pow(10, p.decimal);
        Quote q = new Quote();
        q.buy = Math.round((last + p.spread / 2) * scale) / scale;
        q.sell = Math.round((last - p.spread / 2) * scale) / scale;
        q.high = quoted.get("High").getAsDouble();
        q.low = quoted.get("Low").getAsDouble();
        return q;
    }

    private String prices() {
        StringBuilder sb = new StringBuilder();
        for (Product p : products.values()) {
            Quote q = quote(p);
            sb.append(p.name).append('|').append(p.code).append('|').append(now()).append('|').append(p.decimal)
                    .append('|').append(fmt(p, q.buy)).append('|').append(fmt(p, q.sell)).append('|')
                    .append(fmt(p, q.high)).append('|').append(fmt(p, q.low)).append('\n');
        }
        return sb.toString();
    }

    private String config() {
        StringBuilder sb = new StringBuilder();
        for (Product p : products.values()) {
            Quote q = quote(p);
            sb.append(p.code).append('|').append(fmt(p, q.buy)).append('|').append(fmt(p, q.sell)).append('|')
                    .append(fmt(p, q.high)).append('|').append(fmt(p, q.low)).append('|').append(now()).append('|')
                    .append(p.limitPoint).append('|').append(p.buySellDc).append('\n');
        }
        return sb.toString();
    }

    // ---- accounts and sessions

    private String login(String user, String password) {
        Account a = accounts.get(user);
        if (a == null) {
            return "-1033";
        }
        if (!a.password.equals(password)) {
            return "-1032";
        }
        long now = System.currentTimeMillis();
        if (a.token != null && now - a.lastSeen < ONLINE_MS) {
            // The other session is ended, so the next try goes through.
            a.token = null;
            return "Account is OnLine.";
        }
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.lastSeen = now;
        return "OK|" + a.token;
    }

    private JsonObject register(String appUser) {
        JsonObject o = new JsonObject();
        if (appUser.isEmpty()) {
            o.addProperty("code", "1");
            o.addProperty("msg", "请先登录");
        } else if (byAppUser(appUser) != null) {
            o.addProperty("code", "2");
            o.addProperty("msg", "您已注册模拟账号，请找回密码");
        } else {
            Account a = new Account();
            a.user = "sim" + (10001 + accounts.size());
            a.password = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
            a.appUser = appUser;
            a.balance = initialBalance;
            accounts.put(a.user, a);
            o.addProperty("code", "0");
            o.addProperty("msg", "注册成功");
            o.addProperty("trade_user", a.user);
            o.addProperty("trade_password", a.password);
        }
        return o;
    }

    private JsonObject findPassword(String appUser) {
        JsonObject o = new JsonObject();
        Account a = appUser.isEmpty() ? null : byAppUser(appUser);
        if (a == null) {
            o.addProperty("code", "1");
            o.addProperty("msg", "您还没有模拟账号，请先注册");
        } else {
            o.addProperty("code", "0");
            o.addProperty("msg", "找回密码成功");
            o.addProperty("trade_user", a.user);
            o.addProperty("trade_password", a.password);
        }
        return o;
    }

    private Account byAppUser(String appUser) {
        for (Account a : accounts.values()) {
            if (appUser.equals(a.appUser)) {
                return a;
            }
        }
        return null;
    }

    /** "OK" for the account's current token; -1033 no such user, -1019 no session, -1022 another token. */
    private String session(StandInServer.Request r, boolean touch) {
        Account a = accounts.get(r.param("user", ""));
        if (a == null) {
            return "-1033";
        }
        if (a.token == null) {
            return "-1019";
        }
        if (!a.token.equals(r.param("token", ""))) {
            return "-1022";
        }
        if (touch) {
            a.lastSeen = System.currentTimeMillis();
        }
        return "OK";
    }

    // ---- orders

    private String order(StandInServer.Request r) {
        String check = session(r, true);
        if (!"OK".equals(check)) {
            return "-1019".equals(check) ? "-1020" : check;
        }
        Account a = accounts.get(r.param("user", ""));
        settle(a);
        String type = r.param("type", "");
        switch (type) {
            case "MarketOpen":
            case "LimitOpen":
                return open(a, type, r);
            case "MarketClose":
                return marketClose(a, r);
            case "LimitClose":
                return limitClose(a, r);
            case "Cancelled":
                for (Iterator<Order> it = a.pending.iterator(); it.hasNext(); ) {
                    if (it.next().ticketId.equals(r.param("ticketid", ""))) {
                        it.remove();
                        return OK;
                    }
                }
                return "-1004";
            default:
                return "-1026";
        }
    }

    /** The units as a positive whole number, or the error code. */
    private static String unitsError(String units) {
        if (units.isEmpty()) {
            return "-1023";
        }
        try {
            return Integer.parseInt(units) > 0 ? null : "-1024";
        } catch (NumberFormatException e) {
            return "-1024";
        }
    }

    private String open(Account a, String type, StandInServer.Request r) {
        String units = r.param("units", "");
        String error = unitsError(units);
        if (error != null) {
            return error;
        }
        Product p = products.get(r.param("code", ""));
        if (p == null) {
            return "-1009";
        }
        String buySell = r.param("buysell", "");
        if (!"0".equals(buySell) && !"1".equals(buySell)) {
            return "-1027";
        }
        Quote q = quote(p);
        double ref = "0".equals(buySell) ? q.buy : q.sell;
        Order o = new Order();
        o.type = type;
        o.code = p.code;
        o.buySell = buySell;
        o.units = Integer.parseInt(units);
        o.sl = number(r.param("sl", "0"));
        o.tp = number(r.param("tp", "0"));
        if ("LimitOpen".equals(type)) {
            String price = r.param("price", "");
            if (price.isEmpty()) {
                return "-1025";
            }
            o.price = number(price);
            // A limit price inside the band around the market is refused.
            if (o.price > q.sell - p.limitPoint && o.price < q.buy + p.limitPoint) {
                return "-1012";
            }
            o.above = o.price > ref;
        } else {
            o.price = ref;
        }
        double notional = o.price * o.units * p.contract;
        o.margin = notional * marginRate;
        o.commission = notional * commissionRate;
        if (available(a) < o.margin + o.commission) {
            return "-1008";
        }
        assign(o);
        if ("LimitOpen".equals(type)) {
            a.pending.add(o);
        } else {
            a.balance -= o.commission;
            a.positions.add(o);
        }
        return OK;
    }

    private String marketClose(Account a, StandInServer.Request r) {
        Order o = position(a, r.param("ticketid", ""));
        if (o == null) {
            return "-1003";
        }
        String units = r.param("units", "");
        String error = unitsError(units);
        if (error != null) {
            return error;
        }
        int n = Integer.parseInt(units);
        if (n > o.units) {
            return "-1000";
        }
        close(a, o, n, "MarketClose");
        return OK;
    }

    /** Sets the position's stop-loss and take-profit; "0" cancels one. */
    private String limitClose(Account a, StandInServer.Request r) {
        Order o = position(a, r.param("ticketid", ""));
        if (o == null) {
            return "-1003";
        }
        double sl = number(r.param("sl", "0")), tp = number(r.param("tp", "0"));
        if (sl == o.sl && tp == o.tp) {
            return "-1006";
        }
        o.sl = sl;
        o.tp = tp;
        settle(a);
        return OK;
    }

    private static Order position(Account a, String ticketId) {
        for (Order o : a.positions) {
            if (o.ticketId.equals(ticketId)) {
                return o;
            }
        }
        return null;
    }

    private void assign(Order o) {
        seq++;
        o.id = String.valueOf(seq);
        o.tradeId = String.valueOf(100000 + seq);
        o.ticketId = String.valueOf(800000 + seq);
        o.time = now();
    }

    /** The price a position closes at: the sell price for a long, the buy price for a short. */
    private double closePrice(Order o) {
        Quote q = quote(products.get(o.code));
        return "0".equals(o.buySell) ? q.sell : q.buy;
    }

    private double floatPl(Order o) {
        double sign = "0".equals(o.buySell) ? 1 : -1;
        return (closePrice(o) - o.price) * o.units * products.get(o.code).contract * sign;
    }

    private void close(Account a, Order o, int units, String type) {
        Product p = products.get(o.code);
        double price = closePrice(o);
        double pl = floatPl(o) * units / o.units;
        double commission = price * units * p.contract * commissionRate;
        a.balance += pl - commission;
        if (units == o.units) {
            a.positions.remove(o);
        } else {
            o.margin = o.margin * (o.units - units) / o.units;
            o.units -= units;
        }
        seq++;
        a.history.add(0, seq + "|" + (100000 + seq) + "|" + o.ticketId + "|" + type + "|" + now() + "|" + o.code
                + "|" + o.buySell + "|" + units + "|" + fmt(p, o.price) + "|" + fmt(p, price) + "|" + money(pl)
                + "|" + money(commission) + "|" + fmt(p, o.price));
    }

    /** Fills the pending orders the prices have reached, and closes positions at their stop-loss or take-profit. */
    private void settle(Account a) {
        for (Iterator<Order> it = a.pending.iterator(); it.hasNext(); ) {
            Order o = it.next();
            Quote q = quote(products.get(o.code));
            double ref = "0".equals(o.buySell) ? q.buy : q.sell;
            if (o.above ? ref >= o.price : ref <= o.price) {
                it.remove();
                a.balance -= o.commission;
                o.price = ref;
                o.type = "LimitOpen";
                assign(o);
                a.positions.add(o);
            }
        }
        for (Order o : new ArrayList<>(a.positions)) {
            double price = closePrice(o);
            boolean longPosition = "0".equals(o.buySell);
            boolean sl = o.sl > 0 && (longPosition ? price <= o.sl : price >= o.sl);
            boolean tp = o.tp > 0 && (longPosition ? price >= o.tp : price <= o.tp);
            if (sl || tp) {
                close(a, o, o.units, "LimitClose");
            }
        }
    }

    // ---- lists and summary

    private String orderList(String user, String type) {
        Account a = accounts.get(user);
        if (a == null) {
            return "-1033";
        }
        settle(a);
        StringBuilder sb = new StringBuilder();
        if ("1".equals(type)) {
            for (Order o : a.positions) {
                Product p = products.get(o.code);
                double pl = floatPl(o);
                sb.append(o.id).append('|').append(o.tradeId).append('|').append(o.ticketId).append('|').append(o.type)
                        .append('|').append(o.time).append('|').append(o.code).append('|').append(o.buySell).append('|')
                        .append(o.units).append('|').append(fmt(p, o.price)).append('|').append(o.sl).append('|')
                        .append(o.tp).append('|').append(fmt(p, o.price)).append('|').append(fmt(p, closePrice(o)))
                        .append('|').append(money(pl)).append('|').append(money(pl / o.margin * 100)).append("%|")
                        .append(money(o.margin)).append('\n');
            }
        } else if ("2".equals(type)) {
            for (Order o : a.pending) {
                Product p = products.get(o.code);
                sb.append(o.id).append('|').append(o.tradeId).append('|').append(o.ticketId).append('|').append(o.type)
                        .append('|').append(o.time).append('|').append(o.code).append('|').append(o.buySell).append('|')
                        .append(o.units).append('|').append(fmt(p, o.price)).append('|').append(o.sl).append('|')
                        .append(o.tp).append('|').append(money(o.margin)).append('|').append(money(o.commission))
                        .append('\n');
            }
        } else if ("3".equals(type)) {
            for (String line : a.history) {
                sb.append(line).append('\n');
            }
        } else {
            return "-1026";
        }
        return sb.toString();
    }

    private double equity(Account a) {
        double equity = a.balance;
        for (Order o : a.positions) {
            equity += floatPl(o);
        }
        return equity;
    }

    private double available(Account a) {
        double available = equity(a);
        for (Order o : a.positions) {
            available -= o.margin;
        }
        for (Order o : a.pending) {
            available -= o.margin + o.commission;
        }
        return available;
    }

    private String userData(String user) {
        Account a = accounts.get(user);
        if (a == null) {
            return "-1033";
        }
        settle(a);
        double equity = equity(a), used = 0, frozenMargin = 0, frozenCommission = 0;
        for (Order o : a.positions) {
            used += o.margin;
        }
        for (Order o : a.pending) {
            frozenMargin += o.margin;
            frozenCommission += o.commission;
        }
        return a.user + "|" + money(equity) + "|" + money(equity - a.balance) + "|"
                + money(equity - used - frozenMargin - frozenCommission) + "|" + money(used) + "|" + money(frozenMargin)
                + "|" + money(frozenCommission) + "|" + (used > 0 ? money(equity / used * 100) + "%" : "0.00%");
    }

    /** The simulated accounts by total profit (equity over the starting balance, in percent), best first. */
    private synchronized StandInServer.Response ranking() {
        List<Account> list = new ArrayList<>(accounts.values());
        Map<Account, Double> profit = new LinkedHashMap<>();
        for (Account a : list) {
            settle(a);
            profit.put(a, (equity(a) - initialBalance) / initialBalance * 100);
        }
        list.sort((x, y) -> Double.compare(profit.get(y), profit.get(x)));
        JsonArray data = new JsonArray();
        for (Account a : list) {
            JsonObject o = new JsonObject();
            o.addProperty("realname", a.user);
            o.addProperty("img", "");
            o.addProperty("totalprofit", money(profit.get(a)));
            data.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", "0");
        out.addProperty("msg", "ok");
        out.add("data", data);
        return StandInServer.Response.json(out.toString());
    }

    // ---- formats

    private static double number(String text) {
        try {
            return text.isEmpty() ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String fmt(Product p, double price) {
        return String.format(Locale.US, "%." + p.decimal + "f", price);
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
