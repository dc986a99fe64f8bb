/*
 * Holds the fields for several payloads side by side: an int code and a msg, a leader board list,
 * user info and level, lists of public and personal comments, single public and personal comments,
 * and a play record list, all typed with nested classes of M2001Bean. Nothing links these fields,
 * so any of them may be null when read. Most fields are public and also have accessors, so they
 * can be written either directly or through setters.
 */
package com.melberex.finance.m2001.data;

import java.util.List;

public class TempMap {
    /**
     * Package-private, unlike the payload fields, so code outside this package must use getCode
     * and setCode; when never set, it stays 0.
     */
    int code;

    public List<M2001Bean.M2001Top10> leader_board;

    /**
     * Also package-private, reachable from other packages only through getMsg and setMsg.
     */
    String msg;

    public M2001Bean.UserInfo user_info;

    public M2001Bean.UserLevel user_level;

    public List<M2001Bean.M2001PublicComment> publicComments;

    public List<M2001Bean.M2001PersonalComment> personalComments;

    public List<M2001Bean.PersonalPlayRecord> play_record;

    /**
     * Single-comment counterparts of the two comment lists; nothing here keeps them in step with
     * the list contents.
     */
    public M2001Bean.M2001PublicComment publicComment;
    public M2001Bean.M2001PersonalComment personalComment;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Accessor names keep the underscore, so the bean property derived from getLeader_board and
     * setLeader_board is leader_board, the same as the field name.
     */
    public List<M2001Bean.M2001Top10> getLeader_board() {
        return leader_board;
    }

    public void setLeader_board(List<M2001Bean.M2001Top10> leader_board) {
        this.leader_board = leader_board;
    }

    public M2001Bean.UserInfo getUser_info() {
        return user_info;
    }

    public void setUser_info(M2001Bean.UserInfo user_info) {
        this.user_info = user_info;
    }

    public M2001Bean.UserLevel getUser_level() {
        return user_level;
    }

    public void setUser_level(M2001Bean.UserLevel user_level) {
        this.user_level = user_level;
    }

    public List<M2001Bean.M2001PublicComment> getPublicComments() {
        return publicComments;
    }

    public void setPublicComments(List<M2001Bean.M2001PublicComment> publicComments) {
        this.publicComments = publicComments;
    }

    public List<M2001Bean.M2001PersonalComment> getPersonalComments() {
        return personalComments;
    }

    public void setPersonalComments(List<M2001Bean.M2001PersonalComment> personalComments) {
        this.personalComments = personalComments;
    }

    public List<M2001Bean.PersonalPlayRecord> getPlay_record() {
        return play_record;
    }

    public void setPlay_record(List<M2001Bean.PersonalPlayRecord> play_record) {
        this.play_record = play_record;
    }

    public M2001Bean.M2001PublicComment getPublicComment() {
        return publicComment;
    }

    public void setPublicComment(M2001Bean.M2001PublicComment publicComment) {
        this.publicComment = publicComment;
    }

    public M2001Bean.M2001PersonalComment getPersonalComment() {
        return personalComment;
    }

    public void setPersonalComment(M2001Bean.M2001PersonalComment personalComment) {
        this.personalComment = personalComment;
    }
}
