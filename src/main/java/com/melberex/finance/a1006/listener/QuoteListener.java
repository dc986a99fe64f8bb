package com.melberex.finance.a1006.listener;

import com.melberex.finance.alert.data.KData;

/**
 * Receives price updates and loading-state changes; referenceValue is the price each update's
 * change is measured against.
 */
public interface QuoteListener {

	public void onPriceUpdate(KData kData, String referenceValue);

	public void onLoadStart();

	public void onLoadEnd();

	public void onLoadFail();

	public void reload();

	public boolean isLoading();

}
