/*
 * Moves bitmaps between the network, local files and memory: downloadBitmap fetches bytes through
 * HttpUtil.downloadBytes and decodes them, loadBitmap decodes a path resolved by parseUri, and the
 * save and cache methods compress bitmaps to PNG files. Every method catches its own exceptions,
 * so callers see failure only as a null result or a file that was not written.
 */
package com.melberex.finance.a0000.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {
    /**
     * Synchronized on the class, so two callers of this method cannot interleave the delete,
     * create and write steps; a null bitmap writes nothing.
     */
    public static synchronized void saveBitmapToFile(Bitmap bitmap, String _file) {
        if (bitmap != null) {
            try {
                File fl = new File(_file);
                if (fl.exists()) {
                    fl.delete();
                }
                fl.createNewFile();

                FileOutputStream out = new FileOutputStream(fl);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void cacheImage(final Context context, final String imageUrl, final String localFilePath) {
        try {
            // The suffix is appended to the given URL before download, so imageUrl must be the
            // base address; a failed download writes nothing and is not reported.
            Bitmap bitmap = downloadBitmap(imageUrl + "_100-100.jpg");
            writeBitmapPng(bitmap, localFilePath);
        } catch (Exception e) {
        }

    }

    private static void writeBitmapPng(Bitmap bitmap, String filename) {
        if (bitmap == null) {
            return;
        }
        try {
            File file = new File(filename);
            // An existing file is reused rather than deleted; opening the FileOutputStream
            // truncates it before the PNG is written.
            if (!file.exists()) {
                file.createNewFile();
            }

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
            } finally {
                bos.close();
            }
        } catch (Exception e) {
        }
    }

    public static Uri fileUri(String filePath) {
        File file = new File(filePath);
        // Creates an empty file so the returned Uri names an existing file; if creation fails the
        // error is only printed and the Uri is still returned.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return Uri.fromFile(file);
    }

    public static Uri parseUri(String imagePath) {
        Uri imageUri = null;
        if (imagePath.startsWith("http://")) {
            imageUri = Uri.parse(imagePath);
        }
        else {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                imageUri = Uri.fromFile(imageFile);
            }
        }

        return imageUri;
    }

    public static Bitmap loadBitmap(Context context, String imagePath) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            Uri imageUri = parseUri(imagePath);
            // On this early return the finally block still runs, and its catch absorbs the close
            // on the null stream.
            if (null == imageUri) {
                return null;
            }
            inputStream = context.getContentResolver().openInputStream(imageUri);

            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (OutOfMemoryError e) {
                bitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                // empty
            }
            inputStream = null;
        }

        return bitmap;
    }

    public static Bitmap downloadBitmap(String imagePath) {
        Bitmap bitmap = null;
        InputStream ins = null;

        try {
            // When downloadBytes returns null, the ByteArrayInputStream constructor throws
            // NullPointerException, which the outer catch turns into a null result.
            ins = new ByteArrayInputStream(HttpUtil.downloadBytes(imagePath));
            try {
                bitmap = BitmapFactory.decodeStream(ins);
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            try {
                ins.close();
            } catch (Exception e) {
                // empty
            }
            ins = null;
        }

        return bitmap;
    }
}
