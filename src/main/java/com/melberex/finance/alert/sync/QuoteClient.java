/*
 * Downloads quote data with HTTP GET and turns JSON arrays into PriceData or KData objects. Each
 * fetch method creates its own DefaultHttpClient, reads the body only when the status is 200,
 * parses it, and shuts that client's connection manager down in finally. fetchQuotes,
 * fetchQuotesLocalized and parseQuotes share one recipe. They pick a number format from the
 * Decimal field and reformat the prices with it. They then derive the change and the change rate
 * against the previous close, and store direction codes: 0 up, 1 down, 2 unchanged. Failures are
 * printed, not thrown, so callers always get a list or a string back.
 */
package com.melberex.finance.alert.sync;

import com.melberex.finance.alert.data.KData;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.common.format.Formats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteClient {
	/**
	 * Returns an empty list for a non-200 status or a failed request. If an item fails partway,
	 * the items added before it are kept and the rest of the array is dropped.
	 */
	public List<PriceData> fetchQuotes(String url) {
		List<PriceData> quotes = new ArrayList<PriceData>();
		HttpGet request = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				StringBuilder builder = new StringBuilder();
				// The reader uses the platform default charset, and readLine strips line breaks,
				// so the JSON arrives as one joined string.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));
				String line = "";
				for (line = reader.readLine(); line != null; line = reader
						.readLine()) {
					builder.append(line);
				}
				// A body that is not a JSON array throws JSONException here, which is caught below
				// and leaves the list empty.
				JSONArray array = new JSONArray(builder.toString().trim());
				for (int i = 0; i < array.length(); i++) {
					PriceData quote = new PriceData();
					JSONObject item = (JSONObject) array.get(i);
					quote.setQuoteTime(getStringOrEmpty(item, "QuoteTime"));
					quote.setExtraText4(getStringOrEmpty(item, "Decimal")); // 小数位数
					// Four decimals is the default, and only the Decimal values "0" to "4" choose
					// a pattern. An absent field or any other value keeps this default.
					DecimalFormat f = Formats.fourDecimals;
					if (quote.getExtraText4() != null) {
						if ("0".equals(quote.getExtraText4())) {
							f = Formats.noDecimals;
						} else if ("1".equals(quote.getExtraText4())) {
							f = Formats.oneDecimal;
						} else if ("2".equals(quote.getExtraText4())) {
							f = Formats.twoDecimals;
						} else if ("3".equals(quote.getExtraText4())) {
							f = Formats.threeDecimals;
						} else if ("4".equals(quote.getExtraText4())) {
							f = Formats.fourDecimals;
						}
					}
					quote.setCode(getStringOrEmpty(item, "Code")); // 代码
					quote.setName(getStringOrEmpty(item, "Name")); // 名字
					// Amplitude is stored as sent, while the prices below are parsed as doubles
					// and reformatted with f. A missing or non-numeric price makes parseDouble
					// throw NumberFormatException, which ends the loop for all remaining items.
					quote.setExtraText7(getStringOrEmpty(item, "Amplitude"));// 振幅
					// 开盘价:
					quote.setOpen(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "Open")))));
					quote.setHigh(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "High"))))); // 最高
					quote.setLast(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "Last"))))); // 最新
					quote.setLow(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "Low"))))); // 最低
					// 昨收盘价:
					quote.setLastClose(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "LastClose")))));
					quote.setExtraText5(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "Buy"))))); // 买
					quote.setExtraText6(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "Sell"))))); // 卖
					quote.setStart(getStringOrEmpty(item, "Start"));
					quote.setMiddle(getStringOrEmpty(item, "Middle"));
					quote.setEnd(getStringOrEmpty(item, "End"));
					quote.setDraw(getStringOrEmpty(item, "Draw"));
					// The change is computed from the already formatted strings, so it uses the
					// rounded prices. parseFloat turns any unreadable text into 0.
					float lastClose = parseFloat(quote.getLastClose()); // 昨收盘
					float last = parseFloat(quote.getLast()); // 最新
					// Example: last 10.50 and previous close 10.00 give an updown of 0.5 and an
					// updownRate of 5.0. A close of 0 or below leaves the rate at 0 rather than
					// dividing by it.
					float updown = last - lastClose; // 涨跌值
					float updownRate = 0; // 涨跌幅
					if (lastClose > 0) {
						updownRate = (updown / lastClose) * 100;
					}
					quote.setUpdown(String.valueOf(f.format(updown)));
					quote.setUpdownRate(String
							.valueOf(Formats.twoDecimals
									.format(updownRate)));
					// The same direction code goes into all six change slots: 0 when the price
					// rose, 1 when it fell, 2 when it is unchanged.
					int c = 2;
					if (updown > 0) {
						c = 0;
					} else if (updown < 0) {
						c = 1;
					}
					quote.setPriceInt1(c);
					quote.setPriceInt2(c);
					quote.setPriceInt3(c);
					quote.setPriceInt4(c);
					quote.setPriceInt5(c);
					quote.setPriceInt6(c);
					// open is a double while lastClose is a float, so the comparison widens
					// lastClose and can find a tiny gap between prices that look equal.
					double open = Double.parseDouble(quote.getOpen());
					int openCompareResult = 2; // 开盘和
					if (open > lastClose) {
						openCompareResult = 0;
					} else if (open < lastClose) {
						openCompareResult = 1;
					} else if (open == lastClose) {
						openCompareResult = 2;
					}
					// 字符串形式相同时视为持平
					if (String.valueOf(open).equals(String.valueOf(lastClose))) {
						openCompareResult = 2;
					}
					quote.setPriceInt7(openCompareResult); // 开盘
					quote.setPriceInt8(openCompareResult);
					// High and low follow the same double-against-float comparison and the same
					// string check, filling slots 9–10 and 11–12.
					double high = Double.parseDouble(quote.getHigh());
					int highCompareResult = 2; // 最高和
					if (high > lastClose) {
						highCompareResult = 0;
					} else if (high < lastClose) {
						highCompareResult = 1;
					} else if (high == lastClose) {
						highCompareResult = 2;
					}
					// 字符串形式相同时视为持平
					if (String.valueOf(high).equals(String.valueOf(lastClose))) {
						highCompareResult = 2;
					}
					quote.setPriceInt9(highCompareResult); // 最高
					quote.setPriceInt10(highCompareResult);
					double low = Double.parseDouble(quote.getLow());
					int lowCompareResult = 2; // 最低和
					if (low > lastClose) {
						lowCompareResult = 0;
					} else if (low < lastClose) {
						lowCompareResult = 1;
					} else if (low == lastClose) {
						lowCompareResult = 2;
					}
					// 字符串形式相同时视为持平
					if (String.valueOf(low).equals(String.valueOf(lastClose))) {
						lowCompareResult = 2;
					}
					quote.setPriceInt11(lowCompareResult); // 最低
					quote.setPriceInt12(lowCompareResult);
					quotes.add(quote);
				}
			}
		} catch (ClientProtocolException e) {
			// Each caught failure is only printed, and the caller receives whatever quotes were
			// added before it.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path and releases the connections of this call's client, which is
			// never reused.
			client.getConnectionManager().shutdown();
		}
		return quotes;
	}
	
	/**
	 * Same as fetchQuotes, except it prefixes the name with a local market label taken from the
	 * first three letters of the code. Open, high and low are compared with the previous close as
	 * floats, so an equal price is marked unchanged without the string-equality check.
	 */
	public List<PriceData> fetchQuotesLocalized(String url) {
		List<PriceData> quotes = new ArrayList<PriceData>();
		HttpGet request = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();
		// codes and names are parallel arrays: the label at index k belongs to the three-letter
		// code prefix at index k.
		String[] codes = {"NJS", "ZNY", "JIN", "CNS", "JSC", "WJY", "HUA", "HBC","LND" };
		String[] names = {"南京", "中南", "金马甲", "南方", "江苏", "福丽特", "华夏", "华中","辽宁当代" };
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));
				String line = "";
				for (line = reader.readLine(); line != null; line = reader
						.readLine()) {
					builder.append(line);
				}
				JSONArray array = new JSONArray(builder.toString().trim());
				for (int i = 0; i < array.length(); i++) {
					PriceData quote = new PriceData();
					JSONObject item = (JSONObject) array.get(i);
					quote.setQuoteTime(getStringOrEmpty(item, "QuoteTime"));
					quote.setExtraText4(getStringOrEmpty(item, "Decimal")); // 小数位数
					DecimalFormat f = Formats.fourDecimals;
					if (quote.getExtraText4() != null) {
						if ("0".equals(quote.getExtraText4())) {
							f = Formats.noDecimals;
						} else if ("1".equals(quote.getExtraText4())) {
							f = Formats.oneDecimal;
						} else if ("2".equals(quote.getExtraText4())) {
							f = Formats.twoDecimals;
						} else if ("3".equals(quote.getExtraText4())) {
							f = Formats.threeDecimals;
						} else if ("4".equals(quote.getExtraText4())) {
							f = Formats.fourDecimals;
						}
					}
					quote.setCode(getStringOrEmpty(item, "Code")); // 代码
					quote.setName(getStringOrEmpty(item, "Name")); // 名字
					// Codes of three characters or fewer get no prefix. Example: code "HUA123"
					// matches index 6, and the name becomes names[6] followed by the Name field.
					// The field is read again rather than taken from quote, so the label never
					// doubles.
					for (int k = 0; k < codes.length; k++) {
						if (quote.getCode().length() > 3 && codes[k].equals(quote.getCode().substring(0, 3))) {
							quote.setName(names[k] + getStringOrEmpty(item, "Name"));
						}
					}
					quote.setExtraText7(getStringOrEmpty(item, "Amplitude"));// 振幅
					// 开盘价:
					quote.setOpen(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "Open")))));
					quote.setHigh(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "High"))))); // 最高
					quote.setLast(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "Last"))))); // 最新
					quote.setLow(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "Low"))))); // 最低
					// 昨收盘价:
					quote.setLastClose(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "LastClose")))));
					quote.setExtraText5(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "Buy"))))); // 买
					quote.setExtraText6(String.valueOf(f.format(Double
							.parseDouble(getStringOrEmpty(item, "Sell"))))); // 卖
					quote.setStart(getStringOrEmpty(item, "Start"));
					quote.setMiddle(getStringOrEmpty(item, "Middle"));
					quote.setEnd(getStringOrEmpty(item, "End"));
					quote.setDraw(getStringOrEmpty(item, "Draw"));
					float lastClose = parseFloat(quote.getLastClose()); // 昨收盘
					float last = parseFloat(quote.getLast()); // 最新
					float updown = last - lastClose; // 涨跌值
					float updownRate = 0; // 涨跌幅
					if (lastClose > 0) {
						updownRate = (updown / lastClose) * 100;
					}
					quote.setUpdown(String.valueOf(f.format(updown)));
					quote.setUpdownRate(String
							.valueOf(Formats.twoDecimals
									.format(updownRate)));
					int c = 2;
					if (updown > 0) {
						c = 0;
					} else if (updown < 0) {
						c = 1;
					}
					quote.setPriceInt1(c);
					quote.setPriceInt2(c);
					quote.setPriceInt3(c);
					quote.setPriceInt4(c);
					quote.setPriceInt5(c);
					quote.setPriceInt6(c);
					float open = parseFloat(quote.getOpen());
					int openCompareResult = 2; // 开盘和
					if (open > lastClose) {
						openCompareResult = 0;
					} else if (open < lastClose) {
						openCompareResult = 1;
					} else if (open == lastClose) {
						openCompareResult = 2;
					}
					quote.setPriceInt7(openCompareResult); // 开盘
					quote.setPriceInt8(openCompareResult);
					float high = parseFloat(quote.getHigh());
					int highCompareResult = 2; // 最高和
					if (high > lastClose) {
						highCompareResult = 0;
					} else if (high < lastClose) {
						highCompareResult = 1;
					} else if (high == lastClose) {
						highCompareResult = 2;
					}
					quote.setPriceInt9(highCompareResult); // 最高
					quote.setPriceInt10(highCompareResult);
					float low = parseFloat(quote.getLow());
					int lowCompareResult = 2; // 最低和
					if (low > lastClose) {
						lowCompareResult = 0;
					} else if (low < lastClose) {
						lowCompareResult = 1;
					} else if (low == lastClose) {
						lowCompareResult = 2;
					}
					quote.setPriceInt11(lowCompareResult); // 最低
					quote.setPriceInt12(lowCompareResult);
					quotes.add(quote);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return quotes;
	}
	
	
	/**
	 * 返回String
	 * 
	 * @param url
	 *            拼成的URL
	 */
	public String fetchRawText(String url) {
		// Stays empty for a non-200 status or any exception, so an empty string comes back both
		// for an empty body and for a failure.
		String quotes = "";
		HttpGet request = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));
				String line = "";
				for (line = reader.readLine(); line != null; line = reader
						.readLine()) {
					builder.append(line);
				}
				// Line breaks were already dropped by readLine; trim removes only the leading and
				// trailing whitespace.
				quotes = builder.toString().trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return quotes;
	}

	/**
	 * 获取多组行情件数的处理-----------------解析 传入String
	 * (JSON格式) ------------------------ 返回 行情数据集合
	 * 
	 * @param arrStr
	 */
	public List<PriceData> parseQuotes(String arrStr) {
		// Applies the same parsing as fetchQuotes to text fetched elsewhere, for example by
		// fetchRawText. Open, high and low are compared as floats, the way fetchQuotesLocalized
		// does it.
		List<PriceData> quotes = new ArrayList<PriceData>();
		try {
			// A null arrStr throws NullPointerException here. It is caught below like every other
			// exception, so the result is an empty list.
			JSONArray array = new JSONArray(arrStr.trim());
			for (int i = 0; i < array.length(); i++) {
				PriceData quote = new PriceData();
				JSONObject item = (JSONObject) array.get(i);
				quote.setQuoteTime(getStringOrEmpty(item, "QuoteTime"));
				quote.setExtraText4(getStringOrEmpty(item, "Decimal")); // 小数位数
				DecimalFormat f = Formats.fourDecimals;
				if (quote.getExtraText4() != null) {
					if ("0".equals(quote.getExtraText4())) {
						f = Formats.noDecimals;
					} else if ("1".equals(quote.getExtraText4())) {
						f = Formats.oneDecimal;
					} else if ("2".equals(quote.getExtraText4())) {
						f = Formats.twoDecimals;
					} else if ("3".equals(quote.getExtraText4())) {
						f = Formats.threeDecimals;
					} else if ("4".equals(quote.getExtraText4())) {
						f = Formats.fourDecimals;
					}
				}
				quote.setName(getStringOrEmpty(item, "Name")); // 名字
				quote.setCode(getStringOrEmpty(item, "Code")); // 代码

				quote.setExtraText7(getStringOrEmpty(item, "Amplitude"));// 振幅
				// 开盘价:
				quote.setOpen(String.valueOf(f.format(Double
						.parseDouble(getStringOrEmpty(item, "Open")))));
				quote.setHigh(String.valueOf(f.format(Double
						.parseDouble(getStringOrEmpty(item, "High"))))); // 最高
				quote.setLast(String.valueOf(f.format(Double
						.parseDouble(getStringOrEmpty(item, "Last"))))); // 最新
				quote.setLow(String.valueOf(f.format(Double
						.parseDouble(getStringOrEmpty(item, "Low"))))); // 最低

				// 昨收盘价:
				quote.setLastClose(String.valueOf(f.format(Double
						.parseDouble(getStringOrEmpty(item, "LastClose")))));
				quote.setExtraText5(String.valueOf(f.format(Double
						.parseDouble(getStringOrEmpty(item, "Buy"))))); // 买
				quote.setExtraText6(String.valueOf(f.format(Double
						.parseDouble(getStringOrEmpty(item, "Sell"))))); // 卖
				quote.setStart(getStringOrEmpty(item, "Start"));
				quote.setMiddle(getStringOrEmpty(item, "Middle"));
				quote.setEnd(getStringOrEmpty(item, "End"));
				quote.setDraw(getStringOrEmpty(item, "Draw"));
				float lastClose = parseFloat(quote.getLastClose()); // 昨收盘
				float last = parseFloat(quote.getLast()); // 最新
				float updown = last - lastClose; // 涨跌值
				float updownRate = 0; // 涨跌幅
				if (lastClose > 0) {
					updownRate = (updown / lastClose) * 100;
				}
				quote.setUpdown(String.valueOf(f.format(updown)));
				quote.setUpdownRate(String.valueOf(Formats.twoDecimals
						.format(updownRate)));

				int c = 2;
				if (updown > 0) {
					c = 0;
				} else if (updown < 0) {
					c = 1;
				}

				quote.setPriceInt1(c);
				quote.setPriceInt2(c);
				quote.setPriceInt3(c);
				quote.setPriceInt4(c);
				quote.setPriceInt5(c);
				quote.setPriceInt6(c);
				float open = parseFloat(quote.getOpen());
				int openCompareResult = 2; // 开盘和
				if (open > lastClose) {
					openCompareResult = 0;
				} else if (open < lastClose) {
					openCompareResult = 1;
				} else if (open == lastClose) {
					openCompareResult = 2;
				}
				quote.setPriceInt7(openCompareResult); // 开盘
				quote.setPriceInt8(openCompareResult);
				float high = parseFloat(quote.getHigh());
				int highCompareResult = 2; // 最高和
				if (high > lastClose) {
					highCompareResult = 0;
				} else if (high < lastClose) {
					highCompareResult = 1;
				} else if (high == lastClose) {
					highCompareResult = 2;
				}
				quote.setPriceInt9(highCompareResult); // 最高
				quote.setPriceInt10(highCompareResult);
				float low = parseFloat(quote.getLow());
				int lowCompareResult = 2; // 最低和
				if (low > lastClose) {
					lowCompareResult = 0;
				} else if (low < lastClose) {
					lowCompareResult = 1;
				} else if (low == lastClose) {
					lowCompareResult = 2;
				}
				quote.setPriceInt11(lowCompareResult); // 最低
				quote.setPriceInt12(lowCompareResult);
				quotes.add(quote);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return quotes;
	}

	/**
	 * 获取kData数据------------历史行情
	 * 
	 * @param url
	 */
	public List<KData> fetchHistory(String url) {
		// Creates one KData per array element and keeps every value as the raw string sent. Only
		// UpdateTime is also turned into a readable date.
		List<KData> quotes = new ArrayList<KData>();
		HttpGet request = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));
				String line = "";
				for (line = reader.readLine(); line != null; line = reader
						.readLine()) {
					builder.append(line);
				}
				String s = builder.toString();
				// Unlike the quote parsers, this body is not trimmed before parsing.
				JSONArray array = new JSONArray(s);
				for (int i = 0; i < array.length(); i++) {
					KData quote = new KData();
					JSONObject item = (JSONObject) array.get(i);
					quote.setTimeLong(getStringOrEmpty(item, "UpdateTime"));
					// formatTimestamp treats UpdateTime as seconds. A value it cannot read leaves
					// the date empty.
					quote.setDate(formatTimestamp(quote.getTimeLong()));
					quote.setClose(getStringOrEmpty(item, "Close"));
					quote.setOpen(getStringOrEmpty(item, "Open"));
					quote.setHigh(getStringOrEmpty(item, "High"));
					quote.setLow(getStringOrEmpty(item, "Low"));
					quote.setVolume(getStringOrEmpty(item, "Volume"));
					quote.setAverage(getStringOrEmpty(item, "Average")); // time.php only
					quotes.add(quote);
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return quotes;
	}

	/**
	 * 获取 object 值
	 * 
	 * @param object
	 * @param fieldName
	 * @return 字段值, 不存在时返回空串
	 */
	private String getStringOrEmpty(JSONObject object, String fieldName) {
		// Any JSONException, such as a missing key, yields an empty string, so callers can pass
		// the result straight to setters without checks.
		String s = "";
		try {
			s = object.getString(fieldName);
		} catch (JSONException e) {
			// ignore
		}
		return s;
	}

	/**
	 * 将字符串转换成浮点数, 失败时返回0
	 * 
	 * @param s
	 */
	public float parseFloat(String s) {
		// Example: "12.5" gives 12.5f, while null, "" or "abc" make Float.valueOf throw and give
		// 0. Unreadable prices therefore count as 0 in every comparison.
		float f = 0;
		try {
			f = Float.valueOf(s);
		} catch (Exception e) {
			// ignore
		}
		return f;
	}

	/**
	 * 时间戳转换
	 * 
	 * @param timeLong
	 */
	public String formatTimestamp(String timeLong) {
		String date = "";
		try {
			// Creating a new formatter on each call means no SimpleDateFormat instance is shared
			// between threads. Output is fixed to GMT+8 whatever the device zone is.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			// Appending "000" turns seconds into milliseconds as text: "60" becomes 60000 ms, one
			// minute past the epoch. Non-numeric or oversized input throws in Long.valueOf, and
			// the result stays empty.
			long l = Long.valueOf(timeLong + "000");
			date = format.format(new Date(l));
		} catch (Exception e) {
			// ignore
		}
		return date;
	}
}
