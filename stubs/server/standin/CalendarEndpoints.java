// Stand-in server for the app's made-up hosts: the economic calendar (calendar.php: the events of
// the asked day's weekday, with actual values only once their time, GMT+8, has passed), central-bank
// data (worldbank.php, with each rate's change), US data (usadata.php, newest first), country data
// (countrydata.php), and the screenshot share (share.php keeps the picture and answers with the URL
// of a page that shows it and with the picture's own URL), for tests and the start example.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class CalendarEndpoints {

    private static final String W = "/15/w/";
    private static final String SHARED = "/15/upload/share/";
    private static final ZoneId ZONE = ZoneId.of("GMT+8");

    private static final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /** Title and text of each shared picture. */
    private static final Map<String, String[]> captions = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger();
    private static StandInServer server;
    /** Test hook: while set, every list answers with no rows (nothing published). */
    public static volatile boolean noData;

    private CalendarEndpoints() {
    }

    static void register(StandInServer s) {
        server = s;
        s.route(W + "calendar.php", CalendarEndpoints::calendar);
        s.route(W + "worldbank.php", CalendarEndpoints::worldBank);
        s.route(W + "usadata.php", CalendarEndpoints::usaData);
        s.route(W + "countrydata.php", r -> reply(rows("countrydata.json")));
        s.route("/15/upload/share.php", CalendarEndpoints::share);
        s.routePrefix(SHARED, CalendarEndpoints::shared);
    }

    /** date=yyyy-MM-dd (today when missing): that weekday's events by time. */
    static StandInServer.Response calendar(StandInServer.Request r) throws IOException {
        LocalDate day;
        try {
            day = r.params.containsKey("date") ? LocalDate.parse(r.param("date", "")) : LocalDate.now(ZONE);
        } catch (DateTimeParseException e) {
            JsonObject out = new JsonObject();
            out.addProperty("code", "1");
            out.addProperty("msg", "日期格式错误");
            return StandInServer.Response.json(out.toString());
        }
        LocalDateTime now = LocalDateTime.now(ZONE);
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject row : rows("calendar.json")) {
            if (row.remove("weekday").getAsInt() != day.getDayOfWeek().getValue()) {
                continue;
            }
            String time = row.remove("time").getAsString();
            row.addProperty("PUBLISH_TIME", day + " " + time);
            if (LocalDateTime.of(day, LocalTime.parse(time)).isAfter(now)) {
                row.addProperty("ACTUAL_PRICE", "");
                row.addProperty("Res", "");
            }
            events.add(row);
        }
        events.sort(Comparator.comparing(o -> o.get("PUBLISH_TIME").getAsString()));
        return reply(events);
    }

    /** Each row gets rate: the change of current from previous, e.g. "+0.25%". */
    static StandInServer.Response worldBank(StandInServer.Request r) throws IOException {
        List<JsonObject> banks = rows("worldbank.json");
        for (JsonObject row : banks) {
            double change = percent(row, "current") - percent(row, "previous");
            row.addProperty("rate", String.format(Locale.ROOT, "%+.2f%%", change));
        }
        return reply(banks);
    }

    static StandInServer.Response usaData(StandInServer.Request r) throws IOException {
        List<JsonObject> releases = rows("usadata.json");
        releases.sort(Comparator.comparing((JsonObject o) -> o.get("PUBLISH_TIME").getAsString()).reversed());
        return reply(releases);
    }

    /** The body is the picture; title and text (query) caption its page. */
    static StandInServer.Response share(StandInServer.Request r) {
        if (r.body.length == 0) {
            return StandInServer.Response.text(400, "文件为空");
        }
        String id = String.valueOf(ids.incrementAndGet());
        pictures.put(id, r.body);
        captions.put(id, new String[] {r.param("title", ""), r.param("text", "")});
        JsonObject out = new JsonObject();
        out.addProperty("shareUrl", server.baseUrl() + SHARED + id + ".html");
        out.addProperty("imgUrl", server.baseUrl() + SHARED + id + ".jpg");
        return StandInServer.Response.json(out.toString());
    }

    /** <id>.jpg: the picture; <id>.html: a page with its caption and the picture. */
    static StandInServer.Response shared(StandInServer.Request r) {
        String name = r.path.substring(SHARED.length());
        String id = name.substring(0, Math.max(0, name.lastIndexOf('.')));
        byte[] picture = pictures.get(id);
        if (picture == null) {
            return StandInServer.Response.notFound(r.path);
        }
        if (name.endsWith(".html")) {
            String[] caption = captions.get(id);
            String page = "<html><head><meta charset=\"utf-8\"><title>" + escape(caption[0]) + "</title></head><body><h3>"
                    + escape(caption[0]) + "</h3><p>" + escape(caption[1]) + "</p><img src=\"" + id
                    + ".jpg\" width=\"100%\"></body></html>";
            return new StandInServer.Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        boolean png = picture.length > 1 && picture[1] == 'P';
        return new StandInServer.Response(200, png ? "image/png" : "image/jpeg", picture);
    }

    private static List<JsonObject> rows(String file) throws IOException {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : Data.json("calendar/" + file).getAsJsonArray()) {
            rows.add(e.getAsJsonObject());
        }
        return rows;
    }

    private static StandInServer.Response reply(List<JsonObject> rows) {
        JsonArray data = new JsonArray();
        if (!noData) {
            rows.forEach(data::add);
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", "0");
        out.addProperty("msg", "ok");
        out.add("data", data);
        return StandInServer.Response.json(out.toString());
    }

    private static double percent(JsonObject row, String name) {
        return Double.parseDouble(row.get(name).getAsString().replace("%", ""));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
