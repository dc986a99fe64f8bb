/*
 * Replaces the resources' configuration with defaults plus the app-wide font scale from
 * MyApplication.getScreenScale, discarding other current settings, and returns the same Resources
 * object.
 */
package com.melberex.finance.a0000.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.melberex.finance.MyApplication;

public class FontScaleHelper {
	public static Resources applyFontScale(Resources res) {
		Configuration cfg = new Configuration();
		cfg.setToDefaults();
		cfg.fontScale = MyApplication.getScreenScale();
		res.updateConfiguration(cfg, res.getDisplayMetrics());
		return res;
	}
}
