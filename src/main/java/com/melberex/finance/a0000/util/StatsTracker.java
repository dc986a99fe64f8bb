/*
 * Provides one lazily created tracker tagged "@dev@" whose methods write messages to the Android
 * log at several levels.
 */
package com.melberex.finance.a0000.util;

import android.util.Log;

import java.util.Hashtable;

public class StatsTracker {
	private static StatsTracker instance;
	private String tag;
	private static Hashtable<String, StatsTracker> instances = new Hashtable<String, StatsTracker>();

	private StatsTracker(String tag) {
		this.tag = tag;
	}

	/**
	 * The first call creates the instance; later calls return that same object.
	 */
	public static StatsTracker getInstance() {
		if (instance == null) {
			instance = new StatsTracker("@dev@");
		}
		return instance;
	}

	public void track(Object in) {

	}

	public void flush(Object in) {

	}

	public void clear(Object in) {

	}

	/*
	 * Developer logging: every call writes one line to android.util.Log under this tracker's tag.
	 * showToast shows nothing to the user.
	 */
	public void log(Object msg) {
		// String.valueOf turns a null message into the text "null" rather than failing.
		Log.d(tag, String.valueOf(msg));
	}

	public void debug(String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public void printLog(String msg) {
		// printLog writes at verbose level, info and logInfo at info level, and logError at error
		// level.
		Log.v(tag, String.valueOf(msg));
	}

	public void info(String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public void logInfo(String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public void logError(String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public void showToast(String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public void record(String event) {
		// Each event is logged at info level with an "event: " prefix; recordEvent produces the
		// same line.
		Log.i(tag, "event: " + event);
	}

	public void recordEvent(String event) {
		record(event);
	}
}
