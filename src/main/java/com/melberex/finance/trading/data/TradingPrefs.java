/*
 * Reads and writes trading settings in one shared preferences file, opened again on each call in
 * multi-process mode. Per-market and per-index values use keys built by appending the market code
 * or index to a prefix. A missing key reads as an empty string or 0.
 */
package com.melberex.finance.trading.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class TradingPrefs {
	public static void saveMarketCodePosition(Context context, int position){
		// The file is reloaded when other processes write to it.
		SharedPreferences pref = context.getSharedPreferences("fx678.trading", Context.MODE_MULTI_PROCESS);
		Editor editor = pref.edit();
        editor.putInt("marketcodelistpostion", position);
        // commit writes synchronously and returns whether the write succeeded; that result is
        // ignored here.
        editor.commit();
	}
	
	public static String getSimuTradingIp(Context context, String marketCode){
		SharedPreferences pref = context.getSharedPreferences("fx678.trading", Context.MODE_MULTI_PROCESS);
		return pref.getString("simutrading_ip"+marketCode, "");
	}
	
	public static String getSimuTradingExcode(Context context, int index){
		SharedPreferences pref = context.getSharedPreferences("fx678.trading", Context.MODE_MULTI_PROCESS);
		return pref.getString("simutrading_excode"+index, "");
	}
	
	/**
	 * General form of the indexed getters: prefix simutrading_name with index 2 reads key
	 * simutrading_name2, the same value getSimuTradingName(context, 2) returns.
	 */
	public static String getIndexedString(Context context, String prefix, int index){
		SharedPreferences pref = context.getSharedPreferences("fx678.trading", Context.MODE_MULTI_PROCESS);
		return pref.getString(prefix+index, "");
	}
	
	public static String getSimuTradingName(Context context, int index){
		SharedPreferences pref = context.getSharedPreferences("fx678.trading", Context.MODE_MULTI_PROCESS);
		return pref.getString("simutrading_name"+index, "");
	}
	
	
	public static int getServerNumber(Context context){
		SharedPreferences pref = context.getSharedPreferences("fx678.trading", Context.MODE_MULTI_PROCESS);
		return pref.getInt("servernumber", 0);
	}
	
	/**
	 * Appends the market code to the key, so a code AB reads servernumberAB, separate from the
	 * plain servernumber key read by getServerNumber.
	 */
	public static int getServerNumberFor(Context context, String marketCode){
		SharedPreferences pref = context.getSharedPreferences("fx678.trading", Context.MODE_MULTI_PROCESS);
		return pref.getInt("servernumber"+marketCode, 0);
	}
}
