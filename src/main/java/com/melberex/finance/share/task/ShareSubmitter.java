package com.melberex.finance.share.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melberex.finance.a0000.util.BitmapUtil;
import com.melberex.finance.a0000.util.HttpUtil;
import com.melberex.finance.a0000.util.ImageSaver;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.model.ShareUrlRes;
import com.melberex.finance.mxxxx.data.UploadResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads a picture to the upload server for sharing or as an avatar and reports the reply to the
 * caller's handler.
 */
public class ShareSubmitter {

    /** Message of uploadDirect; obj is the UploadResult. */
    public static final int MSG_UPLOADED = 0x3c0;

    private static final String UPLOAD_URL = "https://data.quotes.example/15/upload/image.php";

    /** Message of upload; obj is the ShareUrlRes. */
    public static final int MSG_SHARED = 888;

    private static final String SHARE_URL = "https://data.quotes.example/15/upload/share.php";

    private final Context context;
    private final Handler handler;
    private final String type;
    private final String folder;
    private final String title;
    private final String filePath;
    private final int mode;
    private final String text;

    public ShareSubmitter(Context context, Handler handler, String type, String folder, String title,
                          String filePath, int mode, String text) {
        this.context = context;
        this.handler = handler;
        this.type = type;
        this.folder = folder;
        this.title = title;
        this.filePath = filePath;
        this.mode = mode;
        this.text = text;
    }

    /**
     * Posts the file at filePath (its bytes as the body, type and folder in the query) on a
     * background thread; the handler gets MSG_UPLOADED with the server's {status, url}, or with
     * the failure as the status.
     */
    public void uploadDirect() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                UploadResult result = postFile(MarketConfig.resolve(UPLOAD_URL) + "?type=" + type + "&folder=" + folder,
                        UploadResult.class);
                if (result == null || result.getStatus() == null) {
                    result = new UploadResult("上传失败，请稍后重试", null);
                }
                handler.obtainMessage(MSG_UPLOADED, result).sendToTarget();
            }
        });
    }

    /**
     * Posts the screenshot at filePath (its bytes as the body; type, folder, mode, the title
     * and the text in the query) on a background thread; the handler gets
     * MSG_SHARED with the server's {shareUrl, imgUrl}, or a toast tells of the failure.
     */
    public void upload() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ShareUrlRes result = postFile(MarketConfig.resolve(SHARE_URL)
                        + "?type=" + type + "&folder=" + folder + "&mode=" + mode
                        + "&title=" + encode(title) + "&text=" + encode(text), ShareUrlRes.class);
                if (result != null && result.getShareUrl() != null) {
                    handler.obtainMessage(MSG_SHARED, result).sendToTarget();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "分享失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shares an item that has no picture (a stock news flash): draws its title and
     * text on a plain card, saves it in the share folder and uploads it as upload
     * does, so the handler gets MSG_SHARED. The argument is the card's caption line ("" for none).
     */
    public void createGkline(String caption) {
        Bitmap card = Bitmap.createBitmap(720, 400, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.WHITE);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(32);
        canvas.translate(30, 30);
        new StaticLayout(title + "\n\n" + text + "\n" + caption, paint, 660,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).draw(canvas);
        String path = ImageSaver.getSaveDir(context) + "/flash_share_" + System.currentTimeMillis() + ".png";
        BitmapUtil.saveBitmapToFile(card, path);
        new ShareSubmitter(context, handler, type, folder, title, path, mode, text).upload();
    }

    /**
     * Posts the bytes of the file at filePath to the URL and reads the JSON reply as the given
     * class; null when the file can't be read, the post fails or the status isn't 200.
     */
    private <T> T postFile(String url, Class<T> replyClass) {
        try {
            byte[] bytes = HttpUtil.readAllBytes(new FileInputStream(new File(filePath)));
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            try {
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
                if (conn.getResponseCode() == 200) {
                    return new Gson().fromJson(new String(HttpUtil.readAllBytes(conn.getInputStream()), "UTF-8"), replyClass);
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // the caller reports a failed upload
        }
        return null;
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
