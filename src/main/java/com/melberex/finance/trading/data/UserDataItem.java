/*
 * Carries an account summary as text: name, current equity, floating profit and loss, available,
 * used and frozen margin, frozen commission and a risk rate. Fields are set and read through plain
 * accessors with no parsing or checks, so each stays null until set.
 */
package com.melberex.finance.trading.data;

public class UserDataItem {

    private String name;       //真实姓名
    private String currentEquity;
    /**
     * floatPl and usedMargin have the same names as PositionItem fields, and frozenMargin and
     * frozenCommission match OrderItem fields.
     */
    private String floatPl; 
    private String availableMargin;
    private String usedMargin;   //已用保证金
    private String frozenMargin;
    private String frozenCommission;
    private String riskRate;
    
    
    public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCurrentEquity() {
		return currentEquity;
	}
	public void setCurrentEquity(String currentEquity) {
		this.currentEquity = currentEquity;
	}
	public String getFloatPl() {
		return floatPl;
	}
	public void setFloatPl(String floatPl) {
		this.floatPl = floatPl;
	}
	public String getAvailableMargin() {
		return availableMargin;
	}
	public void setAvailableMargin(String availableMargin) {
		this.availableMargin = availableMargin;
	}
	public String getUsedMargin() {
		return usedMargin;
	}
	public void setUsedMargin(String usedMargin) {
		this.usedMargin = usedMargin;
	}
	public String getFrozenMargin() {
		return frozenMargin;
	}
	public void setFrozenMargin(String frozenMargin) {
		this.frozenMargin = frozenMargin;
	}
	public String getFrozenCommission() {
		return frozenCommission;
	}
	public void setFrozenCommission(String frozenCommission) {
		this.frozenCommission = frozenCommission;
	}
	public String getRiskRate() {
		return riskRate;
	}
	public void setRiskRate(String riskRate) {
		this.riskRate = riskRate;
	}
	/**
	 * Labels the output TUserdataitem with lower-case keys such as currentequity and riskrate, so
	 * log searches must use those spellings.
	 */
	@Override
	public String toString() {
		return "TUserdataitem [name=" + name + ", currentequity="
				+ currentEquity + ", floatpl=" + floatPl + ", availablemargin="
				+ availableMargin + ", usedmargin=" + usedMargin
				+ ", frozenmargin=" + frozenMargin + ", frozencommission="
				+ frozenCommission + ", riskrate=" + riskRate + "]";
	}       
    
}
