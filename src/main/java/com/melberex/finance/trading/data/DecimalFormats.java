/*
 * Shared price patterns with zero to four fixed decimal places; for example, PRICE_2_DIGITS
 * formats 1.5 as 1.50.
 */
package com.melberex.finance.trading.data;

import java.text.DecimalFormat;

public class DecimalFormats {
	/**
	 * DecimalFormat is not thread-safe, so these shared instances should not be used by several
	 * threads at once.
	 */
	public static final DecimalFormat PRICE_4_DIGITS = new DecimalFormat("0.0000");
	public static final DecimalFormat PRICE_3_DIGITS = new DecimalFormat("0.000");
	public static final DecimalFormat PRICE_2_DIGITS = new DecimalFormat("0.00");
	public static final DecimalFormat PRICE_1_DIGIT = new DecimalFormat("0.0");
	public static final DecimalFormat PRICE_0_DIGITS = new DecimalFormat("0");


}
