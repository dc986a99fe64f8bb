// Stand-in server for the app's made-up hosts: the ad service (ad list, ad images and the pages
// the ads link to), for tests and the start example. The ads are plainly made up, in data/ads.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class AdEndpoints {

    private AdEndpoints() {
    }

    static void register(StandInServer s) {
        s.route("/melberex/17/advert/list.php", AdEndpoints::list);
        s.routePrefix("/advert/", request -> Data.serve(request.path));
        s.routePrefix("/promo/", AdEndpoints::page);
    }

    /** The page an ad links to (by its URL's path), with the ad's title. */
    static StandInServer.Response page(StandInServer.Request request) throws java.io.IOException {
        for (JsonElement e : Data.json("ads.json").getAsJsonObject().getAsJsonArray("ads")) {
            if (e.getAsJsonObject().get("url").getAsString().endsWith(request.path)) {
                return NewsEndpoints.page(false, e.getAsJsonObject().get("title").getAsString(), "");
            }
        }
        return StandInServer.Response.notFound(request.path);
    }

    /**
     * A JSON array of the ads for the asked platform (all when none is asked), each with the wire
     * names the app reads and time set to now in epoch seconds.
     */
    static StandInServer.Response list(StandInServer.Request request) throws java.io.IOException {
        String platform = request.params.get("platform");
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        JsonArray out = new JsonArray();
        for (JsonElement e : Data.json("ads.json").getAsJsonObject().getAsJsonArray("ads")) {
            JsonObject ad = e.getAsJsonObject().deepCopy();
            JsonElement adPlatform = ad.remove("platform");
            if (platform != null && adPlatform != null && !platform.equals(adPlatform.getAsString())) {
                continue;
            }
            ad.addProperty("time", now);
            out.add(ad);
        }
        return StandInServer.Response.json(out.toString());
    }
}
