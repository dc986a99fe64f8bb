package com.melberex.finance.mxxxx.api;

import android.content.Context;

import com.google.gson.Gson;
import com.melberex.finance.a0000.util.HttpUtil;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.mxxxx.model.ApiResponse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking calls to the account server, beside modify_avatar (/15/m/user/*.php): each posts a form
 * with s, the caller's time value and a key, and reads {code, msg, user, chat_user}. Call them off
 * the UI thread. When the server can't be reached the ApiResponse has no code and no message.
 */
public class UserApiClient {

    private static final String BASE_URL = "https://data.quotes.example/15/m/user/";

    public ApiResponse login(Context context, String phone, String password, String time) {
        return post("login.php", "phone", phone, "password", password, "time", time);
    }

    /** Sends the SMS code for registering. */
    public ApiResponse sendVerifyCode(String phone, String time) {
        return post("send_code.php", "phone", phone, "type", "register", "time", time);
    }

    public ApiResponse register(String phone, String password, String verifyCode, String time) {
        return post("register.php", "phone", phone, "password", password, "verify", verifyCode, "time", time);
    }

    /** Sends the SMS code for finding the password. */
    public ApiResponse sendResetCode(String phone, String time) {
        return post("send_code.php", "phone", phone, "type", "reset", "time", time);
    }

    /** Logs in with the reset code; the reply's user carries the password. */
    public ApiResponse loginWithVerifyCode(String phone, String verifyCode, String time) {
        return post("code_login.php", "phone", phone, "verify", verifyCode, "time", time);
    }

    public ApiResponse updateName(String token, String userId, String newName, String time) {
        return post("modify_name.php", "uid", userId, "token", token, "name", newName, "time", time);
    }

    public ApiResponse updatePassword(String token, String userId, String newPassword, String time) {
        return post("modify_password.php", "uid", userId, "token", token, "password", newPassword, "time", time);
    }

    /** Ends the session of the token on the server (log out); returns the reply's JSON, null on failure. */
    public String logout(String userId, String token, String time) {
        return request("logout.php", "uid", userId, "token", token, "time", time);
    }

    private ApiResponse post(String page, String... pairs) {
        ApiResponse response = null;
        String json = request(page, pairs);
        try {
            response = new Gson().fromJson(json, ApiResponse.class);
        } catch (RuntimeException e) {
            // not JSON: treated as no answer
        }
        return response != null ? response : new ApiResponse();
    }

    /** Posts name=value pairs (with s and key) and returns the body, or null when it fails. */
    private String request(String page, String... pairs) {
        try {
            StringBuilder form = new StringBuilder("s=" + MarketConfig.getAppSecret(""));
            StringBuilder signed = new StringBuilder();
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                String value = pairs[i + 1] == null ? "" : pairs[i + 1];
                form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
                signed.append(value);
            }
            form.append("&key=").append(RequestSigner.sign(signed.toString()));
            HttpURLConnection conn = (HttpURLConnection) new URL(MarketConfig.resolve(BASE_URL + page)).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try {
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
                if (conn.getResponseCode() != 200) {
                    return null;
                }
                return new String(HttpUtil.readAllBytes(conn.getInputStream()), "UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
