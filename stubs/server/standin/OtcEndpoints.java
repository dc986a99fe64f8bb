// Stand-in server for the app's made-up hosts: the OTC news lists (their items' pages are served by
// NewsEndpoints.detail, their link's page here), the stock news flash and the live news (its HTTP
// list and its UDP push feed), for tests and the start example. The items are
// plainly made up, in data/otc/.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class OtcEndpoints {

    /** The live news feed's UDP port (the app's LiveServiceHelper.PORT). */
    static final int LIVE_PORT = 26002;
    /** A client that sent no heartbeat for this long gets no more pushes (the app beats every 20 s). */
    private static final long SUBSCRIBER_MILLIS = 60_000;
    private static final int OTC_PAGE = 30;

    private static final long START = System.currentTimeMillis() / 1000;
    private static final Map<String, List<JsonObject>> otcNews = new ConcurrentHashMap<>();
    /** Live news, newest first. */
    private static final List<JsonObject> live = new ArrayList<>();
    private static final Map<SocketAddress, Long> subscribers = new ConcurrentHashMap<>();
    /** Test hooks: the list requests heard, as "nc:nid"; a refresh interval answered in place of the data's (0: the data's). */
    public static final List<String> otcRequests = new CopyOnWriteArrayList<>();
    public static volatile int refreshSeconds;
    /** Test hook: seconds added to the stock news flash's clock, so that newer items are published. */
    private static volatile long flashClock;
    private static DatagramSocket feed;
    private static int liveSequence;
    private static int pushed;

    private OtcEndpoints() {
    }

    static synchronized void register(StandInServer s) {
        s.route("/tradeapp/17/news/list.php", OtcEndpoints::otcList);
        s.route("/15/capture/stock_news_flash.php", OtcEndpoints::stockFlash);
        s.route("/15/w/live.php", OtcEndpoints::liveList);
        s.route("/otc/guide.html", OtcEndpoints::linkPage);
        if (live.isEmpty()) {
            try {
                JsonArray items = Data.json("otc/live.json").getAsJsonObject().getAsJsonArray("items");
                for (int i = items.size() - 1; i >= 0; i--) {
                    addLive(items.get(i).getAsJsonObject(), START - 600L * i);
                }
                startFeed();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * One page of a channel (nc), newest first: the first page (nid "0") with the link entries
     * (nid "0", url) at its third row, a later one with the 30 items older than nid.
     */
    static StandInServer.Response otcList(StandInServer.Request request) throws IOException {
        JsonObject data = Data.json("otc/news.json").getAsJsonObject();
        long after = Long.parseLong(request.param("nid", "0"));
        otcRequests.add(request.param("nc", "") + ":" + request.param("nid", "0"));
        List<JsonObject> page = new ArrayList<>();
        for (JsonObject item : channel(data, request.param("nc", ""))) {
            if (page.size() < OTC_PAGE && (after == 0 || item.get("nid").getAsLong() < after)) {
                page.add(item);
            }
        }
        if (after == 0 && page.size() > 2) {
            for (JsonElement link : data.getAsJsonArray("links")) {
                JsonObject entry = link.getAsJsonObject().deepCopy();
                entry.addProperty("nid", "0");
                entry.addProperty("publish", "");
                entry.addProperty("picture", "");
                entry.addProperty("viewnum", "0");
                page.add(2, entry);
            }
        }
        JsonArray list = new JsonArray();
        page.forEach(list::add);
        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        out.addProperty("refresh", refreshSeconds > 0 ? refreshSeconds : data.get("refresh").getAsInt());
        out.add("list", list);
        return StandInServer.Response.json(out.toString());
    }

    /** The page of a link entry of the lists (by its URL's path). */
    static StandInServer.Response linkPage(StandInServer.Request request) throws IOException {
        for (JsonElement link : Data.json("otc/news.json").getAsJsonObject().getAsJsonArray("links")) {
            String title = link.getAsJsonObject().get("title").getAsString();
            if (link.getAsJsonObject().get("url").getAsString().endsWith(request.path)) {
                return NewsEndpoints.page(false, title, NewsEndpoints.escape(link.getAsJsonObject().get("flag").getAsString()));
            }
        }
        return StandInServer.Response.notFound(request.path);
    }

    /** The title and source line of channel nc's item nid, or of the live item nid; null when there is none. */
    static String[] article(String nc, String nid) throws IOException {
        JsonObject data = Data.json("otc/news.json").getAsJsonObject();
        for (JsonObject item : channel(data, nc)) {
            if (item.get("nid").getAsString().equals(nid)) {
                return new String[]{item.get("title").getAsString(), data.getAsJsonObject("channels").get(nc).getAsString()};
            }
        }
        synchronized (OtcEndpoints.class) {
            for (JsonObject item : live) {
                if (item.get("newsid").getAsString().equals(nid)) {
                    return new String[]{item.get("newstitle").getAsString(), item.get("publishtime").getAsString()};
                }
            }
        }
        return null;
    }

    /** The channel's items, newest first, made once from the title templates; none for an unknown code. */
    private static List<JsonObject> channel(JsonObject data, String nc) {
        return otcNews.computeIfAbsent(nc, code -> {
            List<JsonObject> items = new ArrayList<>();
            JsonElement name = data.getAsJsonObject("channels").get(code);
            if (name == null) {
                return items;
            }
            List<String> codes = new ArrayList<>(data.getAsJsonObject("channels").keySet());
            JsonArray titles = data.getAsJsonArray("titles");
            JsonArray flags = data.getAsJsonArray("flags");
            int count = data.get("perChannel").getAsInt();
            for (int i = 0; i < count; i++) {
                int number = count - i;
                JsonObject item = new JsonObject();
                item.addProperty("nid", String.valueOf((codes.indexOf(code) + 1) * 1000 + number));
                item.addProperty("title", titles.get(i % titles.size()).getAsString()
                        .replace("{name}", name.getAsString()) + "（" + number + "）");
                item.addProperty("publish", String.valueOf(START - 1800L * i));
                item.addProperty("picture", "");
                item.addProperty("viewnum", String.valueOf(number * 37 % 500));
                item.addProperty("flag", flags.get(i % flags.size()).getAsString());
                item.addProperty("url", "");
                item.addProperty("key", "");
                items.add(item);
            }
            return items;
        });
    }

    /**
     * The stock news flash, newest first. Items come from the title list in turn: the first ones
     * ten minutes apart before the server started, then one more every interval after. more "1"
     * gives the items newer than id (the newest batch for id "0"), more "0" the batch older than id.
     */
    static StandInServer.Response stockFlash(StandInServer.Request request) throws IOException {
        JsonObject data = Data.json("otc/stock_flash.json").getAsJsonObject();
        JsonArray titles = data.getAsJsonArray("titles");
        int initial = data.get("initial").getAsInt();
        int interval = data.get("intervalSeconds").getAsInt();
        int batch = data.get("batch").getAsInt();
        long now = System.currentTimeMillis() / 1000 + flashClock;
        int newest = initial + (int) ((now - START) / interval);
        long id = Long.parseLong(request.param("id", "0"));
        boolean newer = "1".equals(request.param("more", "1"));
        JsonArray list = new JsonArray();
        for (int i = newest; i >= 1; i--) {
            boolean wanted = newer ? (id == 0 ? list.size() < batch : i > id) : i < id && list.size() < batch;
            if (wanted) {
                JsonObject item = new JsonObject();
                item.addProperty("id", String.valueOf(i));
                item.addProperty("title", titles.get((i - 1) % titles.size()).getAsString());
                item.addProperty("unixtime_publish", String.valueOf(
                        i <= initial ? START - 600L * (initial - i) : START + (long) interval * (i - initial)));
                list.add(item);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        out.add("list", list);
        return StandInServer.Response.json(out.toString());
    }

    /** Moves the stock news flash's clock on, as if the seconds had passed. */
    public static synchronized void passFlashTime(long seconds) {
        flashClock += seconds;
    }

    /** A page of live news, newest first: the newest for nid "0", else those older than nid. */
    static StandInServer.Response liveList(StandInServer.Request request) throws IOException {
        int page = Data.json("otc/live.json").getAsJsonObject().get("page").getAsInt();
        String nid = request.param("nid", "0");
        JsonArray out = new JsonArray();
        synchronized (OtcEndpoints.class) {
            for (JsonObject item : live) {
                if (out.size() < page && ("0".equals(nid) || item.get("newsid").getAsString().compareTo(nid) < 0)) {
                    out.add(item);
                }
            }
        }
        return StandInServer.Response.json(out.toString());
    }

    /** Adds an item published at the given second, with its 18-character id (time and a sequence). */
    private static synchronized JsonObject addLive(JsonObject template, long publish) {
        JsonObject item = template.deepCopy();
        Date date = new Date(publish * 1000);
        item.addProperty("newsid", beijing("yyyyMMddHHmmss").format(date) + String.format("%04d", ++liveSequence % 10000));
        item.addProperty("publishtime", beijing("yyyy-MM-dd HH:mm:ss").format(date));
        live.add(0, item);
        return item;
    }

    /** The app shows times in GMT+8 (RequestSigner), so the feed writes them so too. */
    private static SimpleDateFormat beijing(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format;
    }

    /**
     * Adds the next item of the push list as published now and sends it to every client heard from
     * lately, and gives its title; the feed calls this every pushSeconds, a test may call it at once.
     */
    public static String pushLiveItem() throws IOException {
        JsonArray pushes = Data.json("otc/live.json").getAsJsonObject().getAsJsonArray("pushes");
        JsonObject item;
        synchronized (OtcEndpoints.class) {
            item = addLive(pushes.get(pushed++ % pushes.size()).getAsJsonObject(), System.currentTimeMillis() / 1000);
        }
        byte[] bytes = item.toString().getBytes(StandardCharsets.UTF_8);
        long now = System.currentTimeMillis();
        for (Map.Entry<SocketAddress, Long> s : subscribers.entrySet()) {
            if (now - s.getValue() > SUBSCRIBER_MILLIS) {
                subscribers.remove(s.getKey());
            } else if (feed != null) {
                feed.send(new DatagramPacket(bytes, bytes.length, s.getKey()));
            }
        }
        return item.get("newstitle").getAsString();
    }

    /** Test hook: whether the feed has heard a heartbeat from this local port. */
    public static boolean subscribed(int port) {
        return subscribers.keySet().stream().anyMatch(a -> ((InetSocketAddress) a).getPort() == port);
    }

    /** The UDP feed on 127.0.0.1: any datagram (the heartbeat "2001") keeps its sender subscribed. */
    private static void startFeed() throws IOException {
        try {
            feed = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), LIVE_PORT));
        } catch (IOException e) {
            System.err.println("live news feed: port " + LIVE_PORT + " is taken: " + e);
            return;
        }
        Thread receiver = new Thread(() -> {
            byte[] buffer = new byte[64];
            while (!feed.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    feed.receive(packet);
                    subscribers.put(packet.getSocketAddress(), System.currentTimeMillis());
                } catch (IOException e) {
                    // closed, or one bad datagram: the loop checks again
                }
            }
        }, "stand-in-live-feed");
        receiver.setDaemon(true);
        receiver.start();
        int seconds = Data.json("otc/live.json").getAsJsonObject().get("pushSeconds").getAsInt();
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in-live-push");
            t.setDaemon(true);
            return t;
        }).scheduleAtFixedRate(() -> {
            try {
                pushLiveItem();
            } catch (IOException e) {
                // the next tick tries again
            }
        }, seconds, seconds, TimeUnit.SECONDS);
    }
}
