/*
 * Plain data holder for one stored entry, mirroring the customprice columns code, codename, ex and
 * custom_position. id has no setter and appears only in toString.
 */
package com.melberex.finance.a1004.model;

/**
 * Custom price model
 *
 */
public class CustomPrice {

    private int id;

    private String code;

    private String ex;

    private String codeName;

    /**
     * Set by CustomPriceDao.replaceAll before saving. Entries read back through getAll keep the
     * default 0.
     */
    private int position;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEx() {
        return ex;
    }

    public void setEx(String ex) {
        this.ex = ex;
    }

    public String getCodeName() {
        return codeName;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // The labels here are fixed text and do not depend on the class name.
        return "A1004CustomPrice{" +
                "id=" + id +
                ", code='" + code + '\'' +
                ", ex='" + ex + '\'' +
                ", codename='" + codeName + '\'' +
                ", position='" + position + '\'' +
                "}";
    }
}
