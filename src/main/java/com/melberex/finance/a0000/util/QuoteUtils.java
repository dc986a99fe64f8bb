/*
 * Turns market-quote feeds into model objects and formats their values for display. parseQuote
 * reads one JSON quote object and fetchQuote downloads a JSON array over HTTP; both fill PriceData
 * through jsonString and parseFloat, so missing keys become empty strings and unparseable numbers
 * become 0 before the change and percent change are derived. fetchProducts downloads an XML
 * document and maps each QUOTE element to a GoldPrice. The static helpers check which activity is
 * in front and map exchange codes to display labels, and the time formatters render second-based
 * timestamps in GMT+8.
 */
package com.melberex.finance.a0000.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.melberex.finance.MyApplication;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.a1003.model.GoldPrice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class QuoteUtils {
	
	private DecimalFormat fourPlaces = new DecimalFormat("0.0000");
	private DecimalFormat twoPlaces = new DecimalFormat("0.00");
	private DecimalFormat noPlaces = new DecimalFormat("");
	
	/**
	 * Scales by 100, rounds to the nearest int and scales back, so 3.14159 gives "3.14". The
	 * result is a float's string form, so 2.5 prints as "2.5", not "2.50".
	 */
	public String roundToTwoDecimals(float myNum) {
		return String.valueOf(Math.round(myNum * 100.0F) / 100.0F);
	}
	
	/**
	 * Takes a Unix time in seconds as text and appends three zeros to make milliseconds, then
	 * prints the time of day in GMT+8; for "0" that is 08:00:00. Null, empty or non-numeric input
	 * fails the Long parse and yields an empty string.
	 */
	public String formatTime(String t) {
		String x = "";
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			long timestamp = Long.valueOf(t + "000");
			x = formatter.format(new Date(timestamp));
		} catch (Exception e) {
		}
		return x;
	}
	
	/**
	 * Uses the same seconds-to-milliseconds step as formatTime, but prints the date and minutes in
	 * GMT+08:00; any parse failure also returns an empty string.
	 */
	public String formatDateTime(String t) {
		String x = "";
		try {
			SimpleDateFormat stf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			
			stf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			
			long timestamp = Long.valueOf(t + "000");
			x = stf.format(new Date(timestamp));
		} catch (Exception e) {
		}
		return x;
	}
	
	/**
	 * Lenient float parse used by the quote methods: null or non-numeric text gives 0 instead of
	 * an exception, so a missing price counts as 0 in later arithmetic.
	 */
	public float parseFloat(String str){
		float value = 0;
		try{
			value = Float.valueOf(str);
		} catch (Exception ex) {}
		return value;
	}
	
	/**
	 * Parses one quote JSON object into a new PriceData. Returns null when the ExCode key is
	 * missing or empty, because jsonString maps a missing key to an empty string, and also when
	 * the text is not a JSON object.
	 */
	synchronized public PriceData parseQuote(String jsonArray, PriceData oldData) {
		PriceData data = new PriceData();
		try {
			JSONObject json = new JSONObject(jsonArray.trim());
			String id = jsonString(json, "ExCode");
			
			if (id == null || "".equals(id)) {
				return null;
			}
			
			data.setPriceExcode(id);
			data.setCode(jsonString(json, "Code"));
			data.setQuoteTime(jsonString(json, "QuoteTime"));
			data.setLast(jsonString(json, "Last"));
			data.setOpen(jsonString(json, "Open"));
			data.setHigh(jsonString(json, "High")); 
			data.setLow(jsonString(json, "Low")); 
			// Volume, Buy and Sell have no dedicated fields and go into extra text slots 3, 5 and
			// 6, the same slots fetchQuote uses.
			data.setExtraText3(jsonString(json, "Volume"));
			data.setLastClose(jsonString(json, "LastClose"));
			data.setExtraText5(jsonString(json, "Buy"));
			data.setExtraText6(jsonString(json, "Sell"));
			float _last_close = parseFloat(data.getLastClose());
			
			// Change is last minus last close; with Last "105" and LastClose "100", updown is 5.0,
			// stored as the string "5.0", and the rate below is 5.0 percent.
			float updown = parseFloat(data.getLast()) - _last_close;
			data.setUpdown("" + updown);
			float ud_rate = 0;
			// As in fetchQuote, the rate stays 0 when the last close is not positive.
			if(_last_close>0) {
				ud_rate = (updown/_last_close*100);
			}
			data.setUpdownRate(""+ud_rate);
		
		} catch (JSONException e) {
			e.printStackTrace();
			// Assumes MyApplication.tracker is already set up whenever a parse fails.
			MyApplication.tracker.showToast("JSONException -> "+e.getMessage());
			return null;
		}
		return data;
	}
	
	 /**
	  * Reads a key as a string, returning an empty string instead of throwing when the key is
	  * absent, so the setters receive text rather than an exception.
	  */
	 private String jsonString(JSONObject json, String itemKey) {
			String tmpStr = "";
			try {
				tmpStr = json.getString(itemKey);
			} catch (JSONException e1) {
				tmpStr = "";
			}
			return tmpStr;
		}
	 
	 /**
	  * Downloads a JSON array of quotes with a GET request and builds a PriceData per element, but
	  * returns only the first one. A non-200 status, an error before the first element is added,
	  * or an empty array gives a fresh PriceData with no fields set rather than null, so callers
	  * can't detect failure with a null check.
	  */
	 public PriceData fetchQuote(String requestURL, String QuoteTag) {
		PriceData emptyData = new PriceData();
		List<PriceData> listData = new ArrayList<PriceData>();
		
		HttpGet request = new HttpGet(requestURL);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = null;
		BufferedReader in = null;
		try {
			response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				StringBuilder builder = new StringBuilder();
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String temp = in.readLine();
				while (temp != null) {
					builder.append(temp);
					temp = in.readLine();
				}
				JSONArray jsonArray = new JSONArray(builder.toString());
				for (int i = 0; i < jsonArray.length(); i++) {
					PriceData pd = new PriceData();
					JSONObject json = (JSONObject) jsonArray.get(i);
					pd.setQuoteTime(jsonString(json, "QuoteTime"));
					pd.setLast(jsonString(json, "Last"));
					// TurnOver and LastSettle go to extra text slots 2 and 1; Volume goes to slot
					// 3 but may be overwritten below.
					pd.setExtraText2(jsonString(json, "TurnOver"));
					pd.setOpen(jsonString(json, "Open"));
					pd.setHigh(jsonString(json, "High")); 
					pd.setLow(jsonString(json, "Low")); 
					pd.setExtraText3(jsonString(json, "Volume"));
					pd.setLastClose(jsonString(json, "LastClose"));
					pd.setExtraText1(jsonString(json, "LastSettle"));
					pd.setCode(jsonString(json, "Code"));
					pd.setAverage(jsonString(json, "Average"));
					
					float _last_close = parseFloat(pd.getLastClose()); 
					
					pd.setExtraText5(jsonString(json, "Buy"));
					pd.setExtraText6(jsonString(json, "Sell"));
					
					float updown = parseFloat(pd.getLast()) - _last_close;
					float ud_rate = 0;
					if(_last_close>0) {
						ud_rate = (updown/_last_close*100);
					}
					pd.setUpdown("" + updown);
					pd.setUpdownRate(""+ud_rate);
							
					// volume of this entry minus the volume of the following one
					if (i < jsonArray.length()-1) {
						// For example, volumes 1500 and 1200 in entries 0 and 1 give entry 0 the
						// value "300.0"; the last entry keeps its raw Volume. Because only entry 0
						// is returned, the caller sees this difference whenever the array has two
						// or more entries.
						float vol1 = parseFloat(jsonString(json, "Volume"));
						float vol2 = parseFloat(jsonString((JSONObject) jsonArray.get(i+1), "Volume"));
						pd.setExtraText3(String.valueOf(vol1-vol2));
					}
					listData.add(pd);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure: closes the reader if the body was opened and shuts down
			// the client's connection manager, since each call creates its own client.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			httpClient.getConnectionManager().shutdown();
		}
		if (listData.size() > 0) {
			return listData.get(0);
		} else {
			return emptyData;
		}
	}

	/**
	 * Downloads and parses an XML document from the URL, turning each QUOTE element into a
	 * GoldPrice. Network and parse errors are not caught and reach the caller.
	 */
	public List<GoldPrice> fetchProducts(String requestURL) throws Exception {
		List<GoldPrice> listProduct = new ArrayList<GoldPrice>();
		URL url = new URL(requestURL);
		URLConnection conn = url.openConnection();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// When the parser supports this feature, parsing fails on any document that declares a
			// DOCTYPE; parsers without it continue with default settings.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// parser does not support this feature
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(conn.getInputStream());

		NodeList nList = doc.getElementsByTagName("QUOTE");
		for (int i = 0; i < nList.getLength(); i++) {
			GoldPrice product = new GoldPrice();
			// Only direct children are examined, matched by tag name; whitespace text nodes and
			// unknown tags fall through every branch and are skipped. A listed tag with no content
			// has no first child, so getNodeValue is called on null and the whole fetch fails.
			NodeList xmlElement = ((Element) nList.item(i)).getChildNodes();
			for (int j = 0; j < xmlElement.getLength(); j++) {
				if ("ID".equals(xmlElement.item(j).getNodeName())) {
					product.setId(xmlElement.item(j).getFirstChild()
							.getNodeValue());
				} else if ("BRANDID".equals(xmlElement.item(j).getNodeName())) {
					product.setBrandid(xmlElement.item(j).getFirstChild()
							.getNodeValue());
				} else if ("PRODUCT".equals(xmlElement.item(j).getNodeName())) {
					product.setProduct(xmlElement.item(j).getFirstChild()
							.getNodeValue());
				} else if ("PRICE".equals(xmlElement.item(j).getNodeName())) {
					product.setPrice(xmlElement.item(j).getFirstChild()
							.getNodeValue());
				} else if ("DEGREE".equals(xmlElement.item(j).getNodeName())) {
					product.setDegree(xmlElement.item(j).getFirstChild()
							.getNodeValue());
				} else if ("UPDATETIME"
						.equals(xmlElement.item(j).getNodeName())) {
					product.setUpdatetime(xmlElement.item(j).getFirstChild()
							.getNodeValue());
				} else if ("CREATETIME"
						.equals(xmlElement.item(j).getNodeName())) {
					product.setCreatetime(xmlElement.item(j).getFirstChild()
							.getNodeValue());
				} else if ("CHANGE".equals(xmlElement.item(j).getNodeName())) {
					product.setChange(xmlElement.item(j).getFirstChild()
							.getNodeValue());
				}
			}
			// A QUOTE element with none of the listed children still adds a GoldPrice with unset
			// fields.
			listProduct.add(product);
		}
		return listProduct;
	}

	/**
	  * 该方法用于判断此时此刻处于前台界面上的是哪个Activity
	  * @param context
	  * @param activityClassName 某个Activity类名，全名或简名均可
	  * @return true：说明 className 的 Activity 正处于前台 Task 并且可视状态
	  */
	 public static boolean isTopActivity(Context context, String activityClassName) {
		boolean isTop = false;
		// A null context or empty class name returns false without querying the system.
		if (context != null && !TextUtils.isEmpty(activityClassName)) {
			ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Asking for one task returns the task in front, whose top activity is compared.
			List<ActivityManager.RunningTaskInfo> taskInfos = activityMgr.getRunningTasks(1);
			if (taskInfos != null && taskInfos.size() > 0) {
				// The dot before the simple name rules out partial matches, so "MainA" matches
				// "com.app.MainA" but not "com.app.OtherMainA".
				String topActivityClassName = taskInfos.get(0).topActivity.getClassName();
				// Callers pass either the full class name or the simple one, e.g. "MainA".
				if (activityClassName.equals(topActivityClassName)
						|| topActivityClassName.endsWith("." + activityClassName)) {
					isTop = true;
				}
			}
		}
		return isTop;
	 }
	 
	 /**
	  * Maps an exchange code to its display label through an ordered chain of exact,
	  * case-sensitive comparisons; an unlisted code returns an empty string, and a null code
	  * throws NullPointerException at the first comparison.
	  */
	 public static String exchangeName(String code) {
		String result = "";
		if(code.equals("WGJS")) {
			result = "黄金";
		}
		
		else if(code.equals("WH")) {
			result = "外汇";
		}
		else if(code.equals("GJZS")) {
			result = "股指";
		}
		else if(code.equals("LME")) {
			result = "LME";
		}
		else if(code.equals("NYMEX")) {
			result = "NYMEX";
		}
		else if(code.equals("COMEX")) {
			result = "COMEX";
		}
		else if(code.equals("IPE")) {
			result = "IPE";
		}
		else if(code.equals("NYBOT")) {
			result = "纽约期货";
		}
		
		else if(code.equals("SGE")) {
			result = "上海黄金";
		}
		else if(code.equals("SHFE")) {
			// 上海期货
			result = "上海期货";
		}
		
		else if(code.equals("TJPME")) {
			// 津贵所
			result = "津贵所";
		}
		else if(code.equals("HBOT")) {
			// 新华大宗
			result = "新华大宗";
		}
		else if(code.equals("PMEC")){
			// 广贵所
			result = "广贵所";
		}
		else if(code.equals("TMRE")){
			// 天矿所
			result = "天矿所";
		}
		else if(code.equals("SHXME")){
			// 陕金所
			result = "陕金所";
		}
		else if(code.equals("BLJYZX")){
			// 保利商品
			result = "保利商品";
		}
		else if(code.equals("SJCTM")){
			// 上海金山
			result = "上海金山";
		}
		else if(code.equals("JZCEC")){
			// "九州商品"
			result = "九州商品";
		}
		else if(code.equals("CCDPT")){
			// "甬交所"
			result = "甬交所";
		}
		else if(code.equals("HJ")){
			// 汇金所
			result = "汇金所";
		}
		else if(code.equals("DLPMEC")){
			// 大交所
			result = "大交所";
		}
		else if(code.equals("DYYCE")){
			// 大圆银泰
			result = "大圆银泰";
		}
		else if(code.equals("BJBCE")){
			// 北商所
			result = "北商所";
		}
		else if(code.equals("YRDCE")){
			// 长商所
			result = "长商所";
		}
		else if(code.equals("SZPEC")){
			// 深油所
			result = "深油所";
		}
		else if(code.equals("BPEX")){
			// 北油所
			result = "北油所";
		}
		else if(code.equals("XMPEX")){
			// 厦石油
			result = "厦石油";
		}
		else if(code.equals("HNCEC")){
			// 海南大宗
			result = "海南大宗";
		}
		else if(code.equals("QILUCE")){
			// 齐鲁所
			result = "齐鲁所";
		}
		else if(code.equals("DZCE")){
			// 电交所
			result = "电交所";
		}
		else if(code.equals("JZMEX")){
			// 江阴周庄
			result = "江阴周庄";
		}
		else if(code.equals("QDGJ")){
			// 青岛国金
			result = "青岛国金";
		}
		else if(code.equals("HXCE")){
			// 海西所
			result = "海西所";
		}
		else if(code.equals("HFCE")){
			// 兰溪汇丰
			result = "兰溪汇丰";
		}
		return result;
	 }
}
