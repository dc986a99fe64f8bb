/*
 * Downloads one image in the background, decodes it to a Bitmap and passes it to
 * HttpUtil.saveBitmap under the given file name, then calls the listener on the main thread. The
 * URL and file name come from the constructor, and the execute arguments are ignored. Errors are
 * printed and swallowed, so the listener is called whether or not the save worked.
 */
package com.melberex.finance.advert.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.melberex.finance.network2.DoneListener;
import com.melberex.finance.a0000.util.HttpUtil;

import java.io.InputStream;

/**
 * 作用：下载图片
 */

public class AdImageDownloadTask extends AsyncTask<String, Void, Void> {
    private DoneListener callback;
    private String imageUrl;
    private Context context;
    private String fileName;

    public AdImageDownloadTask(Context context, String imageUrl, String fileName, DoneListener callback) {
        this.context = context;
        this.imageUrl = imageUrl;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... params) {
        return downloadImage(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onImageDownloaded(aVoid);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The stream is closed in finally, so it is released even when decoding or saving throws.
     */
    protected Void downloadImage(String... params) {

        InputStream inputStream = null;
        try {
            inputStream = HttpUtil.openStream(imageUrl);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            HttpUtil.saveBitmap(context, bitmap, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    protected void onImageDownloaded(Void aVoid) {
        super.onPostExecute(aVoid);

        // A null listener is allowed and is simply skipped.
        if (callback != null) {
            callback.onComplete();
        }

    }
}
