/*
 * Gson model for a response carrying a list of question-and-answer entries. The data array maps
 * onto QaItem objects through the keys in @SerializedName, with code and msg beside it. All
 * values, including dates, times and statuses, stay Strings exactly as the JSON gives them, and
 * keys missing from the JSON leave nulls.
 */
package com.melberex.finance.analyst.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AnalystQA {

    @SerializedName("code")
    public String statusCode;
    @SerializedName("msg")
    public String message;
    @SerializedName("data")
    public List<QaItem> items;

    /**
     * Hands back the live list Gson built, or null when the response had no data key.
     */
    public List<QaItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        // Prints null for data when it was absent from the response, since items is then null.
        return "Analyst_QA{" +
                "code='" + statusCode + '\'' +
                ", msg='" + message + '\'' +
                ", data='" + items + '\'' +
                '}';
    }

    /**
     * One question with its answer. The JSON key Num lands in number and Id in qaId; seven fields
     * have getters, and the others are read directly.
     */
    public static class QaItem {
        @SerializedName("Num")
        public String number;
        @SerializedName("Id")
        public String qaId;
        @SerializedName("UserName")
        public String userName;
        @SerializedName("AskedExpertId")
        public String askedExpertId;
        @SerializedName("AnswerExpertId")
        public String answerExpertId;
        @SerializedName("AnswerExpert")
        public String answerExpert;
        @SerializedName("Question")
        public String question;
        @SerializedName("LectureId")
        public String lectureId;
        @SerializedName("Answer")
        public String answer;
        /**
         * Date and time of the question arrive as separate strings and are not combined or parsed
         * here; AnswerTime has no separate date field.
         */
        @SerializedName("AskingDate")
        public String askingDate;
        @SerializedName("AskingTime")
        public String askingTime;
        @SerializedName("AnswerTime")
        public String answerTime;
        /**
         * AnswerStatus, Status and RlStatus are three distinct keys held as raw text; nothing here
         * maps them to meanings.
         */
        @SerializedName("AnswerStatus")
        public String answerStatus;
        @SerializedName("Thumbnail")
        public String thumbnail;
        @SerializedName("Picture")
        public String picture;
        @SerializedName("Status")
        public String status;
        @SerializedName("RlStatus")
        public String rlStatus;
        /**
         * ExpertPicture is separate from Picture, and both are kept as given.
         */
        @SerializedName("ExpertPicture")
        public String expertPicture;

        public String getAnswerExpert() {
            return answerExpert;
        }

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }

        public String getAskingTime() {
            return askingTime;
        }

        public String getAnswerTime() {
            return answerTime;
        }

        public String getExpertPicture() {
            return expertPicture;
        }

        public String getUserName() {
            return userName;
        }

        /**
         * Prints the fields under the label Datas with each value quoted, so a null appears as
         * 'null'.
         */
        @Override
        public String toString() {
            return "Datas{" +
                    "num='" + number + '\'' +
                    ", id='" + qaId + '\'' +
                    ", userName='" + userName + '\'' +
                    ", askedExpertId='" + askedExpertId + '\'' +
                    ", answerExpertId='" + answerExpertId + '\'' +
                    ", answerExpert='" + answerExpert + '\'' +
                    ", lectureId='" + lectureId + '\'' +
                    ", answer='" + answer + '\'' +
                    ", askingDate='" + askingDate + '\'' +
                    ", askingTime='" + askingTime + '\'' +
                    ", answerTime='" + answerTime + '\'' +
                    ", answerStatus='" + answerStatus + '\'' +
                    ", thumbnail='" + thumbnail + '\'' +
                    ", picture='" + picture + '\'' +
                    ", status='" + status + '\'' +
                    ", rlStatus='" + rlStatus + '\'' +
                    ", expertPicture='" + expertPicture + '\'' +
                    '}';
        }
    }
}
