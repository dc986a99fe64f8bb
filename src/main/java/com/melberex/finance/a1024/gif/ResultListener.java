/*
 * Callback contract reporting a boolean outcome together with an integer type code.
 */
package com.melberex.finance.a1024.gif;

public interface ResultListener {
	public void onResult(boolean ret, int type);
}
