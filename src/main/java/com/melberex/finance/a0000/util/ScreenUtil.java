package com.melberex.finance.a0000.util;

import android.content.Context;
import android.widget.RelativeLayout;

public class ScreenUtil {

	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The header picture of a news list: the screen's width, half as high. Its parent in the
	 * header layout is a RelativeLayout.
	 */
	public static RelativeLayout.LayoutParams getImageLayoutParams(Context context) {
		int width = getScreenWidth(context);
		return new RelativeLayout.LayoutParams(width, width / 2);
	}
}
