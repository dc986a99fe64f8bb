package com.melberex.finance.a1006.listener;

import com.melberex.finance.alert.data.KData;

/**
 * Receives price updates and loading-state changes; listenerId tells which registered listener an
 * update belongs to.
 */
public interface QuoteListener {

	public void onPriceUpdate(KData kData, String listenerId);

	public void onLoadStart();

	public void onLoadEnd();

	public void onLoadFail();

	public void reload();

	public boolean isLoading();

}
