package com.melberex.finance.a1006.listener;

/**
 * Callback for changes in a view's scroll offset.
 */
public interface OffsetListener {

	/**
	 * 当前view偏移量变化时，会执行这个方法
	 * 
	 * @param x
	 *            x方向偏移了多少
	 * @param y
	 *            y方向偏移了多少
	 */
	public void onOffsetChanged(float x, float y);
}
