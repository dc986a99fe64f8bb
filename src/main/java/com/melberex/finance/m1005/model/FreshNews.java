/*
 * Holds one flash-news item whose fields are filled from JSON keys such as "newstitle" and
 * "newsid" through the Gson names below. The four impact strings are not read from the payload
 * under those keys. They are derived by setNewsAnal from the pipe-separated analysis value, so
 * they stay unset unless that setter runs. getImportanceLevel turns the raw level string into 0 to
 * 3, and isValidNews filters out items by type and id length.
 */
package com.melberex.finance.m1005.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 
 * [快讯新闻]
 */
public class FreshNews implements Serializable {

	/**
	 * Set by setNewsAnal to the third pipe-separated part of newsAnal.
	 */
	private String impactZhong;

	/**
	 * Set by setNewsAnal to the second pipe-separated part of newsAnal.
	 */
	private String impactKong;
	
	/**
	 * Becomes "影响较小" when newsAnal is exactly "||", and is emptied when newsAnal is split into
	 * parts.
	 */
	private String impactJiaoxiao;

	/**
	 * Set by setNewsAnal to the first pipe-separated part of newsAnal.
	 */
	private String impactDuo;

	@SerializedName("newstitle")
	private String newsTitle;
	
	@SerializedName("publishtime")
	private String publishTime;
	
	@SerializedName("newsid")
	private String newsId;
	
	@SerializedName("newstype")
	private String newsType;
	
	@SerializedName("content")
	private String content;
	
	@SerializedName("importantlevel")
	private String importantLevel;
	
	/**
	 * Has no serialized name and is changed in this class only through setImpactScore, so it
	 * defaults to 0.
	 */
	private int impactScore;
	
	@SerializedName("country")
	private String country;
	
	@SerializedName("previousvalue")
	private String previousValue;
	
	/**
	 * The JSON key is spelled "forecasevalue"; a payload must use that exact key for the forecast
	 * to be read.
	 */
	@SerializedName("forecasevalue")
	private String forecastValue;
	
	@SerializedName("currentvalue")
	private String currentValue;
	
	@SerializedName("newsanal")
	private String newsAnal;

	public int getImpactScore() {
		return impactScore;
	}

	public void setImpactScore(int impactScore) {
		this.impactScore = impactScore;
	}

	public String getNewsId() {
		return newsId;
	}

	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}

	public String getNewsTitle() {
		return newsTitle;
	}

	public void setNewsTitle(String newsTitle) {
		this.newsTitle = newsTitle;
	}

	public String getNewsType() {
		return newsType;
	}

	public void setNewsType(String newsType) {
		this.newsType = newsType;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPreviousValue() {
		return previousValue;
	}

	public void setPreviousValue(String previousValue) {
		this.previousValue = previousValue;
	}

	public String getForecastValue() {
		return forecastValue;
	}

	public void setForecastValue(String forecastValue) {
		this.forecastValue = forecastValue;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}

	public String getImpactJiaoxiao() {
		return impactJiaoxiao;
	}

	public void setImpactJiaoxiao(String impactJiaoxiao) {
		this.impactJiaoxiao = impactJiaoxiao;
	}

	public String getImpactDuo() {
		return impactDuo;
	}

	public void setImpactDuo(String impactDuo) {
		this.impactDuo = impactDuo;
	}

	public String getImpactKong() {
		return impactKong;
	}

	public void setImpactKong(String impactKong) {
		this.impactKong = impactKong;
	}

	public String getImpactZhong() {
		return impactZhong;
	}

	public void setImpactZhong(String impactZhong) {
		this.impactZhong = impactZhong;
	}

	/**
	 * 获取重要性，取值1、2、3，其他情况为0
	 */
	public int getImportanceLevel() {
		// The level is matched by exact string equality with the literal as receiver, so a null
		// level gives 0 without an exception; "2" gives 2, while " 2" or "4" give 0.
		int level = 0;
		if ("1".equals(importantLevel)) {
			level = 1;
		} else if ("2".equals(importantLevel)) {
			level = 2;
		} else if ("3".equals(importantLevel)) {
			level = 3;
		} else {
			level=0;
		}
		return level;
	}

	public void setImportantLevel(String importantLevel) {
		this.importantLevel = importantLevel;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getNewsAnal() {
		return newsAnal;
	}

	public void setNewsAnal(String newsAnal) {
		this.newsAnal = newsAnal;
		// A null or empty value leaves all four impact fields as they were.
		if (newsAnal != null && !"".equals(newsAnal)) {
			if ("||".equals(newsAnal)) {
				setImpactJiaoxiao("影响较小");
			} else {
				// The limit of -1 keeps trailing empty parts, so "a||" splits into ["a", "", ""]
				// and indexes 1 and 2 exist. A value with fewer than two pipes, such as "a|b",
				// yields two parts, and anals[2] then throws ArrayIndexOutOfBoundsException.
				String[] anals = newsAnal.split("\\|", -1);
				setImpactDuo(anals[0]);
				setImpactKong(anals[1]);
				setImpactZhong(anals[2]);
				setImpactJiaoxiao("");
			}
		}
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	/**
	 * 验证是否是有效的新闻
	 * 
	 * @return
	 */
	public boolean isValidNews() {
		// Types "119" and "118" are rejected first. getNewsType() is the receiver of equals, so a
		// null type throws NullPointerException here, and a null id does the same at the length
		// check.
		if (getNewsType().equals("119")) {
			return false;
		}
		if (getNewsType().equals("118")) {
			return false;
		}
		// Only ids of exactly 18 characters pass; any type other than the two rejected ones is
		// accepted.
		if (getNewsId().length() != 18) { // 校验ID长度
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "FreshNew [newsid=" + newsId + //
				", newstitle=" + newsTitle + //
				", publishtime=" + publishTime + //
				", newstype=" + newsType + //
				", content=" + content + //
				", importantlevel=" + importantLevel + //
				", country=" + country + //
				", previousvalue=" + previousValue + //
				", forecasevalue=" + forecastValue + //
				", currentvalue=" + currentValue + //
				", newsanal=" + newsAnal + //
				", impact_duo=" + impactDuo + //
				", impact_kong=" + impactKong + //
				", impact_zhong=" + impactZhong + //
				", impact_jiaoxiao=" + impactJiaoxiao + //
				"]";
	}
	
}
