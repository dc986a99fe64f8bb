/*
 * Shared number formats with fixed fraction digits, for example twoDecimals formats 3.14159 as
 * "3.14", plus an app directory path on external storage.
 */
package com.melberex.finance.common.format;

import android.os.Environment;

import java.text.DecimalFormat;

public class Formats {
	public final static DecimalFormat fourDecimals = new DecimalFormat("0.0000");
	public final static DecimalFormat threeDecimals = new DecimalFormat("0.000");
	public final static DecimalFormat twoDecimals = new DecimalFormat("0.00");
	public final static DecimalFormat oneDecimal = new DecimalFormat("0.0");
	public final static DecimalFormat noDecimals = new DecimalFormat("0");
	/**
	 * Built once at class load and ending in a slash, so file names are appended directly.
	 */
	public final static String sdcardAppDir = Environment.getExternalStorageDirectory() + "/fx678/";
}
