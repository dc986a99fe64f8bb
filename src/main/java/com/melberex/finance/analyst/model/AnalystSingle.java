/*
 * Gson model for a response whose data array holds analyst answers. code and msg become statusCode
 * and message, and each array element becomes an AnalystAnswer. Every field is a String filled
 * from the JSON key named in @SerializedName and left null when that key is absent. Unlike
 * AnalystList and AnalystQA, this envelope also has getters for code and msg.
 */
package com.melberex.finance.analyst.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AnalystSingle {

    @SerializedName("code")
    public String statusCode;
    @SerializedName("msg")
    public String message;
    @SerializedName("data")
    public List<AnalystAnswer> answers;

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the list object Gson created, not a copy; null when data was missing from the JSON.
     */
    public List<AnalystAnswer> getAnswers() {
        return answers;
    }

    @Override
    public String toString() {
        // Prints the list under the name dataAna, using each AnalystAnswer's own toString.
        return "AnalystSingle{" +
                "code='" + statusCode + '\'' +
                ", msg='" + message + '\'' +
                ", dataAna=" + answers +
                '}';
    }


    /**
     * One answered question. Its keys match those of AnalystQA.QaItem, except that IsCollection
     * takes the place of ExpertPicture, so each response shape has its own class.
     */
    public static class AnalystAnswer {
        @SerializedName("Num")
        public String number;
        @SerializedName("Id")
        public String answerId;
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
         * AskingDate and AskingTime come as two separate strings; nothing here parses or joins
         * them.
         */
        @SerializedName("AskingDate")
        public String askingDate;
        @SerializedName("AskingTime")
        public String askingTime;
        @SerializedName("AnswerTime")
        public String answerTime;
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
         * IsCollection stays raw text with no getter and is read through the field.
         */
        @SerializedName("IsCollection")
        public String isCollection;

        public String getUserName() {
            return userName;
        }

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

        @Override
        public String toString() {
            // Labels itself DataAna and quotes each value, so a null field appears as 'null'; the
            // question is printed under the key qestion.
            return "DataAna{" +
                    "num='" + number + '\'' +
                    ", id='" + answerId + '\'' +
                    ", userName='" + userName + '\'' +
                    ", askedExpertId='" + askedExpertId + '\'' +
                    ", answerExpertId='" + answerExpertId + '\'' +
                    ", answerExpert='" + answerExpert + '\'' +
                    ", qestion='" + question + '\'' +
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
                    ", isCollection='" + isCollection + '\'' +
                    '}';
        }
    }
}
