package com.melberex.finance.a0000.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;

public class ImageSaver {

	/**
	 * The folder of the images the app saves and shares (the share logo, screenshots), made if
	 * missing: "share" in the app's external files, or in its files when there is no external
	 * storage.
	 */
	public static String getSaveDir(Context context) {
		File dir = context.getExternalFilesDir("share");
		if (dir == null) {
			dir = new File(context.getFilesDir(), "share");
		}
		dir.mkdirs();
		return dir.getPath();
	}

	/** The activity's window as it is drawn now. Call on the UI thread. */
	public Bitmap takeScreenshot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
