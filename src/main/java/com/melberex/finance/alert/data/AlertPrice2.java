package com.melberex.finance.alert.data;

/**
 * An item of the warn server's replies, read by Gson: an alert of list.php (excode, names, up,
 * down, rate; "0" = off) or a notice of notice.php (id, names, content, timestamp
 * "yyyy-MM-dd HH:mm:ss").
 */
public class AlertPrice2 {
	public String id;
	public String excode;
	public String excode_name;
	public String code;
	public String code_name;
	public String up;
	public String down;
	public String rate;
	public String content;
	public String timestamp;
}
