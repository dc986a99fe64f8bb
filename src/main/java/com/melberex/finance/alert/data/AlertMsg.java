package com.melberex.finance.alert.data;

/**
 * One alert message: a fired alert stored by AlertPriceR, or a server notice shown by MessageBoxA.
 */
public class AlertMsg {

	private String id;
	private String title;
	private String msg;
	private String time;
	private String alertType;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getMsg() { return msg; }
	public void setMsg(String msg) { this.msg = msg; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public String getAlertType() { return alertType; }

	// Other names AlertPriceR uses for the same fields.
	public void setContent(String content) { this.msg = content; }
	public void setType(String alertType) { this.alertType = alertType; }
}
