// Stand-in server for the app's made-up hosts: the news channels (oem), the wen columns, a
// product's exchange news, the paper/RSS columns with their subscriptions (kept in memory), and the
// article pages the news WebView opens, for tests and the start example. The items are plainly made
// up from the title templates in data/news/news.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NewsEndpoints {

    private static final long START = System.currentTimeMillis() / 1000;
    /** Every article by nid. */
    private static final Map<String, JsonObject> articles = new LinkedHashMap<>();
    /** The lists ("oem|OBT2", "wen|cid", "ex|excode|code|nc", "paper|pid"), newest first. */
    private static final Map<String, List<JsonObject>> lists = new LinkedHashMap<>();
    /** The paper columns by pid, with their subscriber counts. */
    private static final Map<String, JsonObject> papers = new LinkedHashMap<>();
    /** The subscribed pids, in the order they were subscribed. */
    private static final Set<String> subscribed = new LinkedHashSet<>();
    private static JsonObject data;

    private NewsEndpoints() {
    }

    static synchronized void register(StandInServer s) {
        s.route("/15/oem/news.php", r -> newsPage(s, "oem|" + r.param("nc", ""), r.param("nid", "0"), r.param("oid", "1")));
        s.route("/15/content/wen/news.php", r -> newsPage(s, "wen|" + r.param("cid", ""), r.param("last", "0"), r.param("oid", "1")));
        s.route("/15/exchange/news.php", r -> newsPage(s, "ex|" + r.param("excode", "") + "|" + r.param("code", "")
                + "|" + r.param("nc", ""), r.param("nid", "0"), "1"));
        s.route("/15/content/paper/list.php", r -> paperList(s));
        s.route("/15/content/paper/news.php", r -> paperNews(s, r));
        s.route("/15/content/paper/rss.php", NewsEndpoints::paperRss);
        s.route("/15/content/paper/me.php", r -> paperMe(s, r));
        for (String page : new String[]{"/15/oem/detail.php", "/15/melberex/detail.php", "/melberex/17/news/detail.php",
                "/15/content/paper/detail.php", "/15/content/wen/detail.php", "/15/exchange/detail.php"}) {
            s.route(page, NewsEndpoints::detail);
        }
        s.routePrefix("/news/img/", r -> Data.serve(r.path));
        if (data == null) {
            try {
                data = Data.json("news/news.json").getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (Map.Entry<String, JsonElement> c : data.getAsJsonObject("channels").entrySet()) {
                JsonArray channel = c.getValue().getAsJsonArray();
                makeList("oem|" + c.getKey(), channel.get(0).getAsString(), channel.get(1).getAsInt());
            }
            for (JsonElement e : data.getAsJsonArray("papers")) {
                JsonObject paper = e.getAsJsonObject().deepCopy();
                papers.put(paper.get("pid").getAsString(), paper);
                makeList("paper|" + paper.get("pid").getAsString(), paper.get("name").getAsString(),
                        paper.remove("count").getAsInt());
            }
            for (JsonElement pid : data.getAsJsonArray("defaultRss")) {
                subscribed.add(pid.getAsString());
            }
        }
    }

    /**
     * Makes a list of count articles in the next block of ids (100000 + block * 1000 + number, the
     * newest numbered count), from the title templates in turn, half an hour apart.
     */
    private static List<JsonObject> makeList(String key, String name, int count) {
        List<JsonObject> items = new ArrayList<>();
        int base = 100000 + lists.size() * 1000;
        JsonArray titles = data.getAsJsonArray("titles");
        int pictureEvery = data.get("pictureEvery").getAsInt();
        for (int i = 0; i < count; i++) {
            int number = count - i;
            JsonObject item = new JsonObject();
            item.addProperty("nid", String.valueOf(base + number));
            item.addProperty("title", titles.get(i % titles.size()).getAsString().replace("{name}", name) + "（" + number + "）");
            item.addProperty("publish", String.valueOf(START - 1800L * i));
            item.addProperty("picture", i % pictureEvery == 0 ? "/news/img/pic.png" : "");
            item.addProperty("viewnum", String.valueOf(number * 53 % 900));
            item.addProperty("media", name);
            item.addProperty("older", number > 1 ? String.valueOf(base + number - 1) : "");
            items.add(item);
            articles.put(item.get("nid").getAsString(), item);
        }
        lists.put(key, items);
        return items;
    }

    /** The wen and exchange lists are made on first request, any other unknown list is empty. */
    private static synchronized List<JsonObject> list(String key, boolean make) {
        List<JsonObject> items = lists.get(key);
        if (items == null && make) {
            String[] parts = key.split("\\|", -1);
            if (key.startsWith("wen|")) {
                items = makeList(key, "专栏" + parts[1], data.get("wenCount").getAsInt());
            } else {
                items = makeList(key, parts[2] + ("A".equals(parts[3]) ? "公告" : "新闻"), data.get("exchangeCount").getAsInt());
            }
        }
        return items == null ? new ArrayList<JsonObject>() : items;
    }

    /** Up to a page of the list's articles older than nid ("0" or empty: the newest). */
    private static List<JsonObject> page(List<JsonObject> items, String nid) {
        long before = nid == null || nid.isEmpty() ? 0 : Long.parseLong(nid);
        int size = data.get("page").getAsInt();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items) {
            if (out.size() < size && (before == 0 || item.get("nid").getAsLong() < before)) {
                out.add(item);
            }
        }
        return out;
    }

    /** An article as a list sends it, with the picture as a full URL of this server. */
    private static JsonObject entry(StandInServer s, JsonObject article, String oid) {
        JsonObject out = new JsonObject();
        out.addProperty("oid", oid);
        for (String field : new String[]{"nid", "title", "publish", "viewnum", "media"}) {
            out.add(field, article.get(field));
        }
        String picture = article.get("picture").getAsString();
        out.addProperty("picture", picture.isEmpty() ? "" : s.baseUrl() + picture);
        return out;
    }

    private static JsonObject reply(String code, String msg) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", msg);
        out.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return out;
    }

    /** A NewsResponse page: {code, msg, timestamp, news: [{oid, nid, title, publish, picture, viewnum}]}. */
    static StandInServer.Response newsPage(StandInServer s, String key, String nid, String oid) {
        JsonArray news = new JsonArray();
        for (JsonObject article : page(list(key, !key.startsWith("oem|")), nid)) {
            news.add(entry(s, article, oid));
        }
        JsonObject out = reply("0", "ok");
        out.add("news", news);
        return StandInServer.Response.json(out.toString());
    }

    private static synchronized JsonObject column(StandInServer s, JsonObject paper) {
        JsonObject out = paper.deepCopy();
        out.addProperty("logo", s.baseUrl() + "/news/img/logo.png");
        out.addProperty("status", subscribed.contains(paper.get("pid").getAsString()) ? "1" : "0");
        return out;
    }

    /** The paper columns: {code, msg, list: [{oid, pid, name, introduce, logo, read, rss, status}]}. */
    static synchronized StandInServer.Response paperList(StandInServer s) {
        JsonArray list = new JsonArray();
        for (JsonObject paper : papers.values()) {
            list.add(column(s, paper));
        }
        JsonObject out = reply("0", "ok");
        out.add("list", list);
        return StandInServer.Response.json(out.toString());
    }

    /** A page of one column's articles (oid, pid, nid): {code, msg, timestamp, news: [RssNews]}. */
    static StandInServer.Response paperNews(StandInServer s, StandInServer.Request r) {
        String pid = r.param("pid", "");
        if (!papers.containsKey(pid)) {
            return StandInServer.Response.json(reply("1", "no such column " + pid).toString());
        }
        return newsPage(s, "paper|" + pid, r.param("nid", "0"), r.param("oid", "1"));
    }

    /** Subscribes (type 1) or unsubscribes (type 2) the column pid; its subscriber count follows. */
    static synchronized StandInServer.Response paperRss(StandInServer.Request r) {
        String pid = r.param("pid", "");
        String type = r.param("type", "");
        JsonObject paper = papers.get(pid);
        if (paper == null || !("1".equals(type) || "2".equals(type))) {
            return StandInServer.Response.json(reply("1", "bad request").toString());
        }
        boolean changed = "1".equals(type) ? subscribed.add(pid) : subscribed.remove(pid);
        if (changed) {
            int count = Integer.parseInt(paper.get("rss").getAsString()) + ("1".equals(type) ? 1 : -1);
            paper.addProperty("rss", String.valueOf(count));
        }
        return StandInServer.Response.json(reply("0", "ok").toString());
    }

    /**
     * The columns named in rss ("oid|pid,oid|pid"), in that order, each with its newest articles;
     * "default" is the current subscription list in the same form.
     */
    static synchronized StandInServer.Response paperMe(StandInServer s, StandInServer.Request r) {
        JsonArray rss = new JsonArray();
        int newest = data.get("paperNewsInOrder").getAsInt();
        for (String entry : r.param("rss", "").split(",")) {
            String pid = entry.substring(entry.indexOf('|') + 1);
            JsonObject paper = papers.get(pid);
            if (paper == null) {
                continue;
            }
            JsonObject column = column(s, paper);
            JsonArray news = new JsonArray();
            for (JsonObject article : lists.get("paper|" + pid).subList(0, newest)) {
                news.add(entry(s, article, paper.get("oid").getAsString()));
            }
            column.add("news", news);
            rss.add(column);
        }
        List<String> ids = new ArrayList<>();
        for (String pid : subscribed) {
            ids.add(papers.get(pid).get("oid").getAsString() + "|" + pid);
        }
        JsonObject out = reply("0", "ok");
        out.addProperty("default", String.join(",", ids));
        out.add("rss", rss);
        return StandInServer.Response.json(out.toString());
    }

    /**
     * The article page of nid, with a news:// link to the next older article of its list; an id
     * of the OTC lists or the live news gets its item's page.
     */
    static StandInServer.Response detail(StandInServer.Request r) throws IOException {
        JsonObject article;
        JsonObject older;
        synchronized (NewsEndpoints.class) {
            article = articles.get(r.param("nid", ""));
            older = article == null ? null : articles.get(article.get("older").getAsString());
        }
        if (article == null) {
            String[] item = OtcEndpoints.article(r.param("nc", ""), r.param("nid", ""));
            return item == null ? StandInServer.Response.notFound(r.path)
                    : page(true, item[0], escape(item[1]), escape(data.get("body").getAsString()));
        }
        String link = older == null ? "" : "<a href=\"news://melberex.com?oid=1&nid=" + older.get("nid").getAsString()
                + "&title=" + URLEncoder.encode(older.get("title").getAsString(), StandardCharsets.UTF_8)
                + "&publish=" + older.get("publish").getAsString() + "\">" + escape(older.get("title").getAsString()) + "</a>";
        return page(true, article.get("title").getAsString(), escape(article.get("media").getAsString()),
                escape(data.get("body").getAsString()), link);
    }

    /**
     * A page with the title as its heading and the given paragraphs (HTML); an article page also
     * carries the share links (share://melberex.com?type=1..5) that the app's article view handles.
     */
    static StandInServer.Response page(boolean article, String title, String... paragraphs) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head><body><h2>").append(escape(title)).append("</h2>");
        for (String paragraph : paragraphs) {
            html.append(paragraph.isEmpty() ? "" : "<p>" + paragraph + "</p>");
        }
        if (article) {
            html.append("<p>");
            String[] targets = {"微信", "朋友圈", "微博", "QQ", "QQ空间"};
            for (int i = 0; i < targets.length; i++) {
                html.append("<a href=\"share://melberex.com?type=").append(i + 1).append("\">").append(targets[i]).append("</a> ");
            }
            html.append("</p>");
        }
        html.append("</body></html>");
        return new StandInServer.Response(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
