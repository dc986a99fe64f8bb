/*
 * Carries one kline record's identifiers, exchange and code names, creation time, type and decimal
 * value. Every field is held as a plain String, with no parsing or validation.
 */
package com.melberex.finance.m2001.data;

public class M2001Kline {

    private String id;
    private String excode;
    private String code;
    private String excodeName;
    private String codeName;
    private String createdTime;
    private String klineType;
    
    /**
     * Kept as text; this class does no numeric conversion or rounding on it.
     */
    private String decimal;

    public String getDecimal() {
		return decimal;
	}

	public void setDecimal(String decimal) {
		this.decimal = decimal;
	}

	/**
	 * id has a setter but no getter, so once set it shows only in toString.
	 */
	public void setId(String id) {
        this.id = id;
    }

    public String getExcode() {
        return excode;
    }

    public void setExcode(String excode) {
        this.excode = excode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getExcodeName() {
        return excodeName;
    }

    public void setExcodeName(String excodeName) {
        this.excodeName = excodeName;
    }

    public String getCodeName() {
        return codeName;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }

    public String getKlineType() {
        return klineType;
    }

    /**
     * createdTime is likewise write-only apart from toString.
     */
    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setKlineType(String klineType) {
        this.klineType = klineType;
    }

    @Override
    public String toString() {
        // Labels use underscore names such as excode_name while the fields are camelCase, and any
        // unset field prints as null.
        return "M2001Kline [id=" + id + ", excode=" + excode + ", code="
                + code + ", excode_name=" + excodeName + ", code_name="
                + codeName + ", created_time=" + createdTime + ", kline_type="
                + klineType + ", decimal=" + decimal +"]";
    }
}
