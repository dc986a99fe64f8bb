/*
 * Groups a code and message pair with one M2001Kline and a list of KGameData entries. The code and
 * msg fields have setters but no getters, so they can be read back only through toString.
 */
package com.melberex.finance.m2001.data;

import java.util.List;

public class M2001Data {

    private String code;
    private String msg;
    private M2001Kline kline;
    private List<KGameData> klineList;

    public void setCode(String code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public M2001Kline getKline() {
        return kline;
    }

    public void setKline(M2001Kline kline) {
        this.kline = kline;
    }

    public List<KGameData> getKlineList() {
        return klineList;
    }

    public void setKlineList(List<KGameData> klineList) {
        this.klineList = klineList;
    }

    @Override
    public String toString() {
        // A null kline or list prints as null; a list prints each KGameData through its own
        // toString.
        return "M2001Data [code=" + code + ", msg=" + msg + ", kline=" + kline + ", klineList=" + klineList
                + "]";
    }

}
