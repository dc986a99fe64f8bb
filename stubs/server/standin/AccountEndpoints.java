// Stand-in server for the app's made-up hosts: the account server (register with an SMS code, log
// in, find the password, change name, password and avatar, log out), the avatar upload, the
// feedback, the update check with its apk and the about pages, for tests and the start example.
// Accounts, codes and uploads are kept in memory; no SMS is sent: smsCode(phone) reads the code.
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AccountEndpoints {

    private static final String USER = "/15/m/user/";
    private static final String FILES = "/15/upload/files/";
    private static final String APK = "/quotes/17/general/apk/";

    private static final class Account {
        final String id;
        final String phone;
        String password;
        String name;
        String token = "";
        String avatar = "0";

        Account(String id, String phone) {
            this.id = id;
            this.phone = phone;
        }
    }

    /** Accounts by phone. */
    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The last code sent to a phone, as type + ":" + code. */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private static final List<String> feedback = new CopyOnWriteArrayList<>();
    private static final AtomicInteger ids = new AtomicInteger(1000);
    private static final Random random = new Random();
    private static StandInServer server;

    private AccountEndpoints() {
    }

    /** The last SMS code sent to phone and not used yet, null if none. */
    public static String smsCode(String phone) {
        String sent = codes.get(phone);
        return sent == null ? null : sent.substring(sent.indexOf(':') + 1);
    }

    /** The feedback received, each as "content | contact". */
    public static List<String> feedback() {
        return feedback;
    }

    static void register(StandInServer s) {
        server = s;
        s.route(USER + "send_code.php", AccountEndpoints::sendCode);
        s.route(USER + "register.php", AccountEndpoints::register);
        s.route(USER + "login.php", AccountEndpoints::login);
        s.route(USER + "code_login.php", AccountEndpoints::codeLogin);
        s.route(USER + "modify_name.php", AccountEndpoints::modifyName);
        s.route(USER + "modify_password.php", AccountEndpoints::modifyPassword);
        s.route(USER + "modify_avatar.php", AccountEndpoints::modifyAvatar);
        s.route(USER + "logout.php", AccountEndpoints::logout);
        s.route(USER + "feedback.php", AccountEndpoints::feedback);
        s.route("/15/upload/image.php", AccountEndpoints::upload);
        s.routePrefix(FILES, AccountEndpoints::download);
        s.route("/quotes/17/general/appversion.php", AccountEndpoints::appVersion);
        s.routePrefix(APK, AccountEndpoints::apk);
        s.route("/static/disclaimer/finance.html", r -> Data.serve("account/disclaimer.html"));
        s.route("/static/app/introduce.php", r -> Data.serve("account/introduce.html"));
        s.route("/static/app/recommend.php", r -> Data.serve("account/recommend.html"));
    }

    static StandInServer.Response sendCode(StandInServer.Request r) {
        String phone = r.param("phone", "");
        String type = r.param("type", "register");
        if (!phone.matches("1[3-9]\\d{9}")) {
            return reply("1", "手机号格式错误");
        }
        boolean known = accounts.containsKey(phone);
        if ("register".equals(type) && known) {
            return reply("1", "该手机号已注册");
        }
        if (!"register".equals(type) && !known) {
            return reply("1", "该手机号未注册");
        }
        codes.put(phone, type + ":" + String.format("%04d", random.nextInt(10000)));
        return reply("0", "验证码已发送");
    }

    static StandInServer.Response register(StandInServer.Request r) {
        String phone = r.param("phone", "");
        String password = r.param("password", "");
        if (accounts.containsKey(phone)) {
            return reply("1", "该手机号已注册");
        }
        if (password.length() < 6) {
            return reply("1", "密码至少6位");
        }
        if (!useCode(phone, "register", r.param("verify", ""))) {
            return reply("2", "验证码错误");
        }
        Account account = new Account(String.valueOf(ids.incrementAndGet()), phone);
        account.password = password;
        account.name = "用户" + phone.substring(7);
        accounts.put(phone, account);
        return reply("0", "注册成功");
    }

    static StandInServer.Response login(StandInServer.Request r) {
        Account account = accounts.get(r.param("phone", ""));
        if (account == null) {
            return reply("1", "该手机号未注册");
        }
        if (!account.password.equals(r.param("password", ""))) {
            return reply("2", "密码错误");
        }
        account.token = UUID.randomUUID().toString();
        return withUser("登录成功", account, false);
    }

    /** Logs in with the reset code; the user carries the password. */
    static StandInServer.Response codeLogin(StandInServer.Request r) {
        Account account = accounts.get(r.param("phone", ""));
        if (account == null) {
            return reply("1", "该手机号未注册");
        }
        if (!useCode(account.phone, "reset", r.param("verify", ""))) {
            return reply("2", "验证码错误");
        }
        account.token = UUID.randomUUID().toString();
        return withUser("验证成功", account, true);
    }

    static StandInServer.Response modifyName(StandInServer.Request r) {
        Account account = signedIn(r);
        String name = r.param("name", "").trim();
        if (account == null) {
            return reply("3", "登录已失效，请重新登录");
        }
        if (name.isEmpty()) {
            return reply("1", "昵称不能为空");
        }
        account.name = name;
        return withUser("修改成功", account, false);
    }

    static StandInServer.Response modifyPassword(StandInServer.Request r) {
        Account account = signedIn(r);
        String password = r.param("password", "");
        if (account == null) {
            return reply("3", "登录已失效，请重新登录");
        }
        if (password.length() < 6) {
            return reply("1", "密码至少6位");
        }
        account.password = password;
        return withUser("修改成功", account, true);
    }

    static StandInServer.Response modifyAvatar(StandInServer.Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return reply("3", "登录已失效，请重新登录");
        }
        account.avatar = r.param("avatar", "0");
        return reply("0", "头像修改成功");
    }

    static StandInServer.Response logout(StandInServer.Request r) {
        Account account = signedIn(r);
        if (account == null) {
            return reply("3", "登录已失效");
        }
        account.token = "";
        return reply("0", "已退出登录");
    }

    static StandInServer.Response feedback(StandInServer.Request r) {
        String content = r.param("content", "").trim();
        if (content.isEmpty()) {
            return reply("1", "意见内容不能为空");
        }
        feedback.add(content + " | " + r.param("contact", ""));
        return reply("0", "提交成功，感谢您的意见");
    }

    /** The body is the picture; the reply's url serves it back (also with "_100-100.jpg" added). */
    static StandInServer.Response upload(StandInServer.Request r) {
        JsonObject out = new JsonObject();
        if (r.body.length == 0) {
            out.addProperty("status", "上传失败：文件为空");
        } else {
            String name = ids.incrementAndGet() + ".png";
            uploads.put(name, r.body);
            out.addProperty("status", "SUCCESS");
            out.addProperty("url", server.baseUrl() + FILES + name);
        }
        return StandInServer.Response.json(out.toString());
    }

    static StandInServer.Response download(StandInServer.Request r) {
        String name = r.path.substring(FILES.length()).replace("_100-100.jpg", "");
        byte[] bytes = uploads.get(name);
        return bytes == null ? StandInServer.Response.notFound(r.path) : new StandInServer.Response(200, "image/png", bytes);
    }

    /**
     * {code 0, msg, app: the newest version's number (its name without dots), url of its apk,
     * info}; msg tells whether it is newer than the asked version.
     */
    static StandInServer.Response appVersion(StandInServer.Request r) throws IOException {
        JsonObject latest = Data.json("account/version.json").getAsJsonObject();
        int app = Integer.parseInt(latest.get("version").getAsString().replace(".", ""));
        int asked;
        try {
            asked = Integer.parseInt(r.param("version", "0"));
        } catch (NumberFormatException e) {
            asked = 0;
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        out.addProperty("msg", app > asked ? "发现新版本" : "已是最新版本");
        out.addProperty("app", app);
        out.addProperty("url", server.baseUrl() + APK + "finance_" + app + ".apk");
        out.addProperty("info", latest.get("info").getAsString());
        return StandInServer.Response.json(out.toString());
    }

    /** The newest version's apk (data/account/finance.apk) under finance_<app>.apk. */
    static StandInServer.Response apk(StandInServer.Request r) throws IOException {
        JsonObject latest = Data.json("account/version.json").getAsJsonObject();
        String name = "finance_" + latest.get("version").getAsString().replace(".", "") + ".apk";
        byte[] bytes = Data.bytes("account/finance.apk");
        if (!r.path.equals(APK + name) || bytes == null) {
            return StandInServer.Response.notFound(r.path);
        }
        return new StandInServer.Response(200, "application/vnd.android.package-archive", bytes);
    }

    private static boolean useCode(String phone, String type, String code) {
        return codes.remove(phone, type + ":" + code);
    }

    private static Account signedIn(StandInServer.Request r) {
        String token = r.param("token", "");
        for (Account account : accounts.values()) {
            if (account.id.equals(r.param("uid", "")) && !token.isEmpty() && token.equals(account.token)) {
                return account;
            }
        }
        return null;
    }

    private static StandInServer.Response reply(String code, String msg) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", msg);
        return StandInServer.Response.json(out.toString());
    }

    private static StandInServer.Response withUser(String msg, Account account, boolean withPassword) {
        JsonObject user = new JsonObject();
        user.addProperty("type", "1");
        user.addProperty("user_id", account.id);
        user.addProperty("adviser_id", "");
        user.addProperty("name", account.name);
        user.addProperty("avatar", account.avatar);
        user.addProperty("avatar_small", account.avatar);
        user.addProperty("avatar_original", account.avatar);
        user.addProperty("token", account.token);
        if (withPassword) {
            user.addProperty("password", account.password);
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", "0");
        out.addProperty("msg", msg);
        out.add("user", user);
        return StandInServer.Response.json(out.toString());
    }
}
