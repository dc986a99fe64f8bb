package com.melberex.finance.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.ImageSaver;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Prepares what a share needs on disk: the app's share logo, which ShareHelper reads from the
 * save directory as melberex_share_logo.png.
 */
public class ShareApi {

    /** Writes the share logo to the save directory; true once the file is there. */
    public static boolean saveShareLogo(Context context) {
        File file = new File(ImageSaver.getSaveDir(context), "melberex_share_logo.png");
        if (file.exists()) {
            return true;
        }
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.melberex_share_logo);
        if (logo == null) {
            return false;
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            return logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }
}
