/*
 * Holds one binary-option product and lets Android pass it between screens as a Parcelable.
 * writeToParcel flattens the eight fields in a fixed order, and CREATOR rebuilds an object through
 * the Parcel constructor, which reads them back in that same order. The float payout rate and its
 * display text are separate fields, and nothing here keeps them in agreement, so whoever sets one
 * must set the other.
 */
package com.melberex.finance.m2005.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One product of the binary options screen: its code and market, the payout rate (e.g. 0.77 and
 * "77%"), the decimals of its price and the last price seen. Passed to the positions screen as a
 * parcelable list under "binary".
 */
public class BinaryOption implements Parcelable {

    private String code;
    private String name;
    private String marketCode;
    private String marketName;
    private float payoutRate;
    private String rateText;
    private String decimal;
    private String price;

    /**
     * The no-argument constructor leaves every string null and payoutRate at 0 until the setters
     * run.
     */
    public BinaryOption() {
    }

    /**
     * Must read in exactly the order writeToParcel writes, with the one float fifth; changing
     * either method alone shifts every later value into the wrong field.
     */
    protected BinaryOption(Parcel in) {
        code = in.readString();
        name = in.readString();
        marketCode = in.readString();
        marketName = in.readString();
        payoutRate = in.readFloat();
        rateText = in.readString();
        decimal = in.readString();
        price = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(marketCode);
        dest.writeString(marketName);
        dest.writeFloat(payoutRate);
        dest.writeString(rateText);
        dest.writeString(decimal);
        dest.writeString(price);
    }

    /**
     * Returns 0 because no field holds a file descriptor, which is the only content this flag
     * reports.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this public static CREATOR to unmarshal the class; newArray lets a
     * parcelled list of products be rebuilt.
     */
    public static final Creator<BinaryOption> CREATOR = new Creator<BinaryOption>() {
        @Override
        public BinaryOption createFromParcel(Parcel in) {
            return new BinaryOption(in);
        }

        @Override
        public BinaryOption[] newArray(int size) {
            return new BinaryOption[size];
        }
    };

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMarketCode() {
        return marketCode;
    }

    public void setMarketCode(String marketCode) {
        this.marketCode = marketCode;
    }

    public String getMarketName() {
        return marketName;
    }

    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }

    public float getPayoutRate() {
        return payoutRate;
    }

    public void setPayoutRate(float payoutRate) {
        this.payoutRate = payoutRate;
    }

    public String getRateText() {
        return rateText;
    }

    public void setRateText(String rateText) {
        this.rateText = rateText;
    }

    public String getDecimal() {
        return decimal;
    }

    public void setDecimal(String decimal) {
        this.decimal = decimal;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
