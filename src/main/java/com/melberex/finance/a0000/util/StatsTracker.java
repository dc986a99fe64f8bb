package com.melberex.finance.a0000.util;

import java.util.Hashtable;

/**
 * The instances table is never read. track, flush and clear do nothing.
 */
public class StatsTracker {
	private static StatsTracker instance;
	private String tag;
	private static Hashtable<String, StatsTracker> instances = new Hashtable<String, StatsTracker>();

	private StatsTracker(String tag) {
		this.tag = tag;
	}

	/**
	 * Lazy creation without synchronization, so concurrent first calls may create more than one
	 * instance.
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
}
