// Stand-in server for the app's made-up hosts: the quote pages (/quotes/17/list.php, custom.php,
// kline.php, time.php) and the UDP quote feed on 127.0.0.1:26001, for tests and the start example.
// Products come from the plainly made-up data/quotes/products.json; each price is a fixed function
// of the time (slow drift plus an hourly and a 97-second wave around the product's base), so the
// pages, the history and the live feed all agree. Days are counted in UTC+8, as the app shows them.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class QuotesEndpoints {

    static final String BASE = "/quotes/17/";
    static final int UDP_PORT = 26001;
    /** Time-share points are 5 minutes apart, 288 a day. */
    static final int POINT = 300;
    private static final long UTC8 = 8 * 3600;
    /** Subscribers that neither subscribe nor beat for this long are dropped. */
    private static final long SUBSCRIBER_TTL_MS = 60_000;

    /** One product of one market. */
    static final class Product {
        final String market;
        final String code;
        final String name;
        final int decimal;
        final double base;
        final double phase;

        Product(String market, JsonObject o, int index) {
            this.market = market;
            this.code = o.get("code").getAsString();
            this.name = o.get("name").getAsString();
            this.decimal = o.get("decimal").getAsInt();
            this.base = o.get("base").getAsDouble();
            this.phase = index * 1.3 + Math.abs(code.hashCode() % 7);
        }

        /** The price at epoch second t, unrounded. */
        double at(long t) {
            return base * (1 + 0.03 * Math.sin(2 * Math.PI * t / (20 * 86400.0) + phase)
                    + 0.006 * Math.sin(2 * Math.PI * t / 3600.0 + phase)
                    + 0.002 * Math.sin(2 * Math.PI * t / 97.0 + 2 * phase));
        }

        String fmt(double value) {
            return BigDecimal.valueOf(value).setScale(decimal, RoundingMode.HALF_UP).toPlainString();
        }
    }

    /** Products by market key, in the data file's order. */
    private static Map<String, List<Product>> markets;
    private static final Map<SocketAddress, Subscriber> SUBSCRIBERS = new ConcurrentHashMap<>();
    private static boolean feedStarted;

    private QuotesEndpoints() {
    }

    static void register(StandInServer s) {
        s.route(BASE + "list.php", QuotesEndpoints::list);
        s.route(BASE + "custom.php", QuotesEndpoints::custom);
        s.route(BASE + "kline.php", QuotesEndpoints::kline);
        s.route(BASE + "time.php", QuotesEndpoints::time);
        startFeed();
    }

    static synchronized Map<String, List<Product>> markets() throws IOException {
        if (markets == null) {
            Map<String, List<Product>> all = new LinkedHashMap<>();
            JsonObject data = Data.json("quotes/products.json").getAsJsonObject().getAsJsonObject("markets");
            for (Map.Entry<String, JsonElement> market : data.entrySet()) {
                List<Product> products = new ArrayList<>();
                JsonArray array = market.getValue().getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    products.add(new Product(market.getKey(), array.get(i).getAsJsonObject(), i));
                }
                all.put(market.getKey(), products);
            }
            markets = all;
        }
        return markets;
    }

    static Product find(String market, String code) throws IOException {
        for (Product p : markets().getOrDefault(market, new ArrayList<>())) {
            if (p.code.equals(code)) {
                return p;
            }
        }
        return null;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Midnight (UTC+8) of the day holding t. */
    static long dayStart(long t) {
        return Math.floorDiv(t + UTC8, 86400) * 86400 - UTC8;
    }

    /** The full quote of a product at t, with the fields list.php and custom.php carry. */
    static JsonObject quote(Product p, long t) {
        long day = dayStart(t);
        double lastClose = Double.parseDouble(p.fmt(p.at(day - 1)));
        double open = Double.parseDouble(p.fmt(p.at(day)));
        double last = Double.parseDouble(p.fmt(p.at(t)));
        double high = Math.max(open, last);
        double low = Math.min(open, last);
        for (long s = day; s <= t; s += POINT) {
            JsonObject b = bar(p, s, s + POINT, t);
            high = Math.max(high, b.get("High").getAsDouble());
            low = Math.min(low, b.get("Low").getAsDouble());
        }
        double spread = 2 * Math.pow(10, -p.decimal);
        JsonObject q = new JsonObject();
        q.addProperty("ExCode", p.market);
        q.addProperty("Code", p.code);
        q.addProperty("Name", p.name);
        q.addProperty("Decimal", String.valueOf(p.decimal));
        q.addProperty("QuoteTime", String.valueOf(t));
        q.addProperty("Open", p.fmt(open));
        q.addProperty("High", p.fmt(high));
        q.addProperty("Low", p.fmt(low));
        q.addProperty("Last", p.fmt(last));
        q.addProperty("LastClose", p.fmt(lastClose));
        q.addProperty("Buy", p.fmt(last - spread));
        q.addProperty("Sell", p.fmt(last + spread));
        q.addProperty("Volume", String.valueOf((t - day) / 60 * 13));
        q.addProperty("Amplitude", BigDecimal.valueOf((high - low) / lastClose * 100)
                .setScale(2, RoundingMode.HALF_UP).toPlainString());
        q.addProperty("Start", "00:00");
        q.addProperty("Middle", "12:00");
        q.addProperty("End", "24:00");
        q.addProperty("Draw", String.valueOf(86400 / POINT));
        return q;
    }

    /** list.php?excode=MARKET: every product of the market (an empty array for a market with none). */
    static StandInServer.Response list(StandInServer.Request r) throws IOException {
        JsonArray out = new JsonArray();
        long t = now();
        for (Product p : markets().getOrDefault(r.param("excode", ""), new ArrayList<>())) {
            out.add(quote(p, t));
        }
        return StandInServer.Response.json(out.toString());
    }

    /** custom.php?excode=custom&code=EX|CODE,EX|CODE: those products in request order; unknown ones are left out. */
    static StandInServer.Response custom(StandInServer.Request r) throws IOException {
        JsonArray out = new JsonArray();
        long t = now();
        for (String entry : r.param("code", "").split(",")) {
            String[] parts = entry.split("\\|");
            Product p = parts.length == 2 ? find(parts[0], parts[1]) : null;
            if (p != null) {
                out.add(quote(p, t));
            }
        }
        return StandInServer.Response.json(out.toString());
    }

    /** Seconds of one bar of a kline.php type, 0 for an unknown type. */
    static long interval(String type) {
        switch (type) {
            case "min1": return 60;
            case "min5": return 300;
            case "min15": return 900;
            case "min30": return 1800;
            case "min60": return 3600;
            case "hr2": return 7200;
            case "hr4": return 14400;
            case "day": return 86400;
            case "week": return 7 * 86400;
            case "month": return 30 * 86400;
            default: return 0;
        }
    }

    /** One bar from start to end (the price stops at now); UpdateTime is the bar's end, as the app's live update expects. */
    static JsonObject bar(Product p, long start, long end, long now) {
        long last = Math.min(end, now);
        double open = p.at(start);
        double close = p.at(last);
        double high = Math.max(open, close);
        double low = Math.min(open, close);
        for (int i = 1; i < 12; i++) {
            double v = p.at(start + (last - start) * i / 12);
            high = Math.max(high, v);
            low = Math.min(low, v);
        }
        JsonObject b = new JsonObject();
        b.addProperty("UpdateTime", String.valueOf(end));
        b.addProperty("Open", p.fmt(open));
        b.addProperty("High", p.fmt(high));
        b.addProperty("Low", p.fmt(low));
        b.addProperty("Close", p.fmt(close));
        b.addProperty("Volume", String.valueOf((end - start) / 60 * 13 + (start / 60) % 17));
        return b;
    }

    /** kline.php?excode&code&type: the last 120 bars of the type, oldest first, the current one still open. */
    static StandInServer.Response kline(StandInServer.Request r) throws IOException {
        Product p = find(r.param("excode", ""), r.param("code", ""));
        long step = interval(r.param("type", ""));
        JsonArray out = new JsonArray();
        if (p != null && step > 0) {
            long t = now();
            long current = Math.floorDiv(t + UTC8, step) * step - UTC8;
            for (int i = 119; i >= 0; i--) {
                long start = current - i * step;
                out.add(bar(p, start, start + step, t));
            }
        }
        return StandInServer.Response.json(out.toString());
    }

    /** time.php?excode&code: today's 5-minute points up to now, each with the running volume-weighted Average. */
    static StandInServer.Response time(StandInServer.Request r) throws IOException {
        Product p = find(r.param("excode", ""), r.param("code", ""));
        JsonArray out = new JsonArray();
        if (p != null) {
            long t = now();
            double weighted = 0;
            double volume = 0;
            for (long start = dayStart(t); start <= t; start += POINT) {
                JsonObject b = bar(p, start, start + POINT, t);
                double v = b.get("Volume").getAsDouble();
                weighted += v * p.at(Math.min(start + POINT, t));
                volume += v;
                b.addProperty("Average", p.fmt(weighted / volume));
                out.add(b);
            }
        }
        return StandInServer.Response.json(out.toString());
    }

    /** A feed subscriber: the codes or market keys it asked for, and when it was last heard. */
    static final class Subscriber {
        final Set<String> keys;
        volatile long seen = System.currentTimeMillis();

        Subscriber(Set<String> keys) {
            this.keys = keys;
        }
    }

    /** Reads "1001,<codes>" (subscribe; codes split by | or ,) and "2001" (heartbeat) from one datagram. */
    static void receive(String text, SocketAddress from) {
        text = text.trim();
        if (text.startsWith("1001,")) {
            Set<String> keys = new HashSet<>(Arrays.asList(text.substring(5).split("[|,]")));
            keys.remove("");
            SUBSCRIBERS.put(from, new Subscriber(keys));
        } else if (text.startsWith("2001")) {
            Subscriber s = SUBSCRIBERS.get(from);
            if (s != null) {
                s.seen = System.currentTimeMillis();
            }
        }
    }

    /** Once a second, each live subscriber gets one datagram per matching product. */
    static void tick(DatagramSocket socket) throws IOException {
        long t = now();
        long oldest = System.currentTimeMillis() - SUBSCRIBER_TTL_MS;
        SUBSCRIBERS.values().removeIf(s -> s.seen < oldest);
        for (Map.Entry<SocketAddress, Subscriber> e : SUBSCRIBERS.entrySet()) {
            for (List<Product> products : markets().values()) {
                for (Product p : products) {
                    if (e.getValue().keys.contains(p.code) || e.getValue().keys.contains(p.market)) {
                        JsonObject q = quote(p, t);
                        JsonObject feed = new JsonObject();
                        for (String field : new String[] { "ExCode", "Code", "QuoteTime", "Last", "Open", "High",
                                "Low", "Volume", "LastClose", "Buy", "Sell" }) {
                            feed.add(field, q.get(field));
                        }
                        byte[] bytes = feed.toString().getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(bytes, bytes.length, e.getKey()));
                    }
                }
            }
        }
    }

    /** Starts the UDP feed once per process, on daemon threads; if the port is taken the feed is left to its holder. */
    private static synchronized void startFeed() {
        if (feedStarted) {
            return;
        }
        feedStarted = true;
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), UDP_PORT));
        } catch (IOException e) {
            System.err.println("quote feed not started: " + e);
            return;
        }
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    receive(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII),
                            packet.getSocketAddress());
                } catch (IOException e) {
                    // keeps reading
                }
            }
        }, "stand-in-quote-feed-in");
        Thread sender = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Thread.sleep(1000);
                    tick(socket);
                } catch (InterruptedException e) {
                    return;
                } catch (IOException e) {
                    // the next tick tries again
                }
            }
        }, "stand-in-quote-feed-out");
        reader.setDaemon(true);
        sender.setDaemon(true);
        reader.start();
        sender.start();
    }
}
