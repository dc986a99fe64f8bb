/*
 * Gson model for one response that lists analysts. Gson fills the public fields from the JSON keys
 * named in @SerializedName, and the data array becomes AnalystItem objects. Every value is kept as
 * a String, including counts and yes/no flags, so callers parse or compare them as text. Keys
 * absent from the JSON leave their fields null.
 */
package com.melberex.finance.analyst.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AnalystList {

    @SerializedName("code")
    public String statusCode;
    @SerializedName("msg")
    public String message;
    @SerializedName("data")
    public List<AnalystItem> items;

    /**
     * Returns the list Gson built, not a copy, so a caller's changes show in this object; null
     * when data was missing.
     */
    public List<AnalystItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        // Shows data=null when data was absent from the response, since items is then null.
        return "AnalystList{" +
                "code='" + statusCode + '\'' +
                ", msg='" + message + '\'' +
                ", data=" + items +
                '}';
    }

    /**
     * One analyst from the data array. Only six fields have getters; the rest, such as isOnline
     * and the other Is flags, are read through the public fields.
     */
    public static class AnalystItem {
        @SerializedName("Id")
        public String itemId;
        @SerializedName("ExpertId")
        public String expertId;
        @SerializedName("Name")
        public String name;
        @SerializedName("Picture")
        public String picture;
        @SerializedName("IsOnline")
        public String isOnline;
        @SerializedName("Descrip")
        public String descrip;
        @SerializedName("Daycount")
        public String dayCount;
        @SerializedName("Allcount")
        public String allCount;
        @SerializedName("IsPrivateChat")
        public String isPrivateChat;
        @SerializedName("IsCollection")
        public String isCollection;
        @SerializedName("IsStraExpert")
        public String isStraExpert;

        public String getExpertId() {
            return expertId;
        }

        public String getName() {
            return name;
        }

        public String getPicture() {
            return picture;
        }

        public String getDescrip() {
            return descrip;
        }

        public String getDayCount() {
            return dayCount;
        }

        public String getAllCount() {
            return allCount;
        }

        /**
         * Labels itself Datas and quotes every value, so a null field prints as 'null' inside
         * quotes.
         */
        @Override
        public String toString() {
            return "Datas{" +
                    "id='" + itemId + '\'' +
                    ", expertId='" + expertId + '\'' +
                    ", name='" + name + '\'' +
                    ", picture='" + picture + '\'' +
                    ", isOnline='" + isOnline + '\'' +
                    ", descrip='" + descrip + '\'' +
                    ", daycount='" + dayCount + '\'' +
                    ", allcount='" + allCount + '\'' +
                    ", isPrivateChat='" + isPrivateChat + '\'' +
                    ", isCollection='" + isCollection + '\'' +
                    ", isStraExpert='" + isStraExpert + '\'' +
                    '}';
        }
    }
}
