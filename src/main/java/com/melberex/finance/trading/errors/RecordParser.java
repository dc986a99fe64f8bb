/*
 * Turns one line of the trading server's plain-text answers into a quote, closed trade, open
 * position, pending order or account summary item. Each parse method asks fields for a fixed
 * number of slots and copies slot i to one setter. A changed server layout therefore means
 * changing only that method's indexes and count. The class keeps no state, which lets TConfigIS
 * reuse one instance for every price line.
 */
package com.melberex.finance.trading.errors;

import android.content.Context;

import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.trading.data.OrderItem;
import com.melberex.finance.trading.data.PositionItem;
import com.melberex.finance.trading.data.TradeItem;
import com.melberex.finance.trading.data.UserDataItem;

/**
 * Parses the trading server's "|"-separated lines; the fields come in the order of the item
 * classes. A line with fewer fields leaves the missing ones null.
 */
public class RecordParser {

	/** name|code|quotetime|decimal|buy|sell|high|low; the category is kept as the quote's excode. */
	public PriceData parsePrice(Context context, String category, String line) {
		// Slots 3 to 5 (decimal, buy, sell) go to the quote's ExtraText4 to ExtraText6 fields; the
		// category comes from the caller, not from the line.
		String[] f = fields(line, 8);
		PriceData data = new PriceData();
		data.setPriceExcode(category);
		data.setName(f[0]);
		data.setCode(f[1]);
		data.setQuoteTime(f[2]);
		data.setExtraText4(f[3]);
		data.setExtraText5(f[4]);
		data.setExtraText6(f[5]);
		data.setHigh(f[6]);
		data.setLow(f[7]);
		return data;
	}

	/** A closed trade from the history list. */
	public TradeItem parseTrade(String line) {
		String[] f = fields(line, 13);
		TradeItem item = new TradeItem();
		item.setId(f[0]);
		item.setTradeId(f[1]);
		item.setTicketId(f[2]);
		item.setOrderType(f[3]);
		item.setCloseTime(f[4]);
		item.setCode(f[5]);
		item.setBuySell(f[6]);
		item.setUnits(f[7]);
		item.setOpenPrice(f[8]);
		item.setClosePrice(f[9]);
		item.setProfitLoss(f[10]);
		item.setCommission(f[11]);
		item.setKeepPrice(f[12]);
		return item;
	}

	/** An open position. */
	public PositionItem parsePosition(String line) {
		// Trades, positions and orders share their first eight slots, but slot 4 is the close time
		// for a trade and the open time here and in parseOrder.
		String[] f = fields(line, 16);
		PositionItem item = new PositionItem();
		item.setId(f[0]);
		item.setTradeId(f[1]);
		item.setTicketId(f[2]);
		item.setOrderType(f[3]);
		item.setOpenTime(f[4]);
		item.setCode(f[5]);
		item.setBuySell(f[6]);
		item.setUnits(f[7]);
		item.setLimitPrice(f[8]);
		item.setStopLoss(f[9]);
		item.setTakeProfit(f[10]);
		item.setKeepPrice(f[11]);
		item.setLastPrice(f[12]);
		item.setFloatPl(f[13]);
		item.setEarnRstCoef(f[14]);
		item.setUsedMargin(f[15]);
		return item;
	}

	/** A pending limit order. */
	public OrderItem parseOrder(String line) {
		String[] f = fields(line, 13);
		OrderItem item = new OrderItem();
		item.setId(f[0]);
		item.setTradeId(f[1]);
		item.setTicketId(f[2]);
		item.setOrderType(f[3]);
		item.setOpenTime(f[4]);
		item.setCode(f[5]);
		item.setBuySell(f[6]);
		item.setUnits(f[7]);
		item.setLimitPrice(f[8]);
		item.setStopLoss(f[9]);
		item.setTakeProfit(f[10]);
		item.setFrozenMargin(f[11]);
		item.setFrozenCommission(f[12]);
		return item;
	}

	/** The account summary line. */
	public UserDataItem parseUserData(String response) {
		String[] f = fields(response, 8);
		UserDataItem item = new UserDataItem();
		item.setName(f[0]);
		item.setCurrentEquity(f[1]);
		item.setFloatPl(f[2]);
		item.setAvailableMargin(f[3]);
		item.setUsedMargin(f[4]);
		item.setFrozenMargin(f[5]);
		item.setFrozenCommission(f[6]);
		item.setRiskRate(f[7]);
		return item;
	}

	private static String[] fields(String line, int count) {
		String[] out = new String[count];
		if (line != null) {
			// The trimmed line is split with limit -1, so empty fields stay as empty strings, even
			// at the end. Extra fields are dropped and missing ones stay null: fields("A|B|", 4)
			// gives {"A", "B", "", null}, and a null line gives all nulls.
			String[] parts = line.trim().split("\\|", -1);
			System.arraycopy(parts, 0, out, 0, Math.min(count, parts.length));
		}
		return out;
	}
}
