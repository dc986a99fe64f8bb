package com.melberex.finance.a0000.util;

import android.content.Context;

import com.google.gson.Gson;
import com.melberex.finance.advert.model.AdItem;
import com.melberex.finance.m1005.model.FreshNews;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the JSON that the ad list and the live news feed send.
 */
public class FreshNewsParser {

	/**
	 * The ad list is a JSON array of objects with key, title, url, type, image_url, identify,
	 * start_ad_v and time; null or bad JSON gives null.
	 */
	public static List<AdItem> parseAds(String json, Context context) {
		if (json == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(json.trim());
			List<AdItem> ads = new ArrayList<AdItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				AdItem ad = new AdItem();
				ad.setKey(o.optString("key"));
				ad.setTitle(o.optString("title"));
				ad.setUrl(o.optString("url"));
				ad.setImageUrl(o.optString("image_url"));
				ad.setIdentify(o.optString("identify"));
				ad.setStartAdVersion(o.optString("start_ad_v"));
				ad.setTime(o.optString("time"));
				ads.add(ad);
			}
			return ads;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * One live news item, the JSON object the live feed pushes (newsid, newstitle, publishtime,
	 * newstype, content, importantlevel, country, previousvalue, forecasevalue, currentvalue,
	 * newsanal "a|b|c"); the impact fields are filled from newsanal. Bad JSON throws.
	 */
	public FreshNews parse(String json) {
		FreshNews news = new Gson().fromJson(json, FreshNews.class);
		if (news != null) {
			news.setNewsAnal(news.getNewsAnal());
		}
		return news;
	}
}
