/*
 * Fetches URLs with HTTP GET after passing each through MarketConfig.resolve, using 5-second
 * connect and read timeouts, and saves bitmaps under the app's files directory. openStream hands
 * the open stream to the caller, while downloadBytes reads the whole body through readAllBytes.
 */
package com.melberex.finance.a0000.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.melberex.finance.alert.data.MarketConfig;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	public static InputStream openStream(String url) throws Exception {
		URL httpClient = new URL(MarketConfig.resolve(url));
		HttpURLConnection conn = (HttpURLConnection)httpClient.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.setRequestMethod("GET");
		// Any status other than 200 returns null instead of a stream; connection failures
		// propagate as exceptions, and the caller must close a returned stream.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return conn.getInputStream();
		}
		return null;
	}
	
	public static byte[] downloadBytes(String url) {
		try {
			URL httpClient = new URL(MarketConfig.resolve(url));
			HttpURLConnection conn = (HttpURLConnection)httpClient.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			// For an error status, HttpURLConnection.getInputStream throws, so the catch below
			// returns null before the status check is reached; the result is therefore the body
			// only for 200 and null otherwise.
			InputStream inputStream = conn.getInputStream();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return readAllBytes(inputStream);
			}
			else {
				return null;
			}
		}
		catch(Exception err) {
			return null;
		}
	}
	
	public static byte[] readAllBytes(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len = -1;
		while ((len = inputStream.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		
		bos.close();
		// Closes the caller's stream as well, so it cannot be reused after this returns.
		inputStream.close();
		return bos.toByteArray();
	}

    public static void saveBitmap(Context context, Bitmap bm, String picName) {
        if (bm == null) {
            return;
        }
        try {
            // Files land at filesDir/image/picName as PNG, creating the image directory when
            // absent; an existing file of that name is overwritten.
            File f = new File(context.getFilesDir().toString() + "/");
            if (!f.exists()) {
                f.mkdir();
            }

            f = new File(f, "image");
            if (!f.exists()) {
                f.mkdir();
            }

            f = new File(f, picName);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
            try {
                bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
            } finally {
                bos.close();
            }

        } catch (Exception e) {
            return;
        }
    }
}
