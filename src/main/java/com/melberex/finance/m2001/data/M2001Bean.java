package com.melberex.finance.m2001.data;

/**
 * The K-line game's community items that TempMap holds (leader board, user info and level,
 * comments, play records); nothing in the app reads their fields yet.
 */
public class M2001Bean {

    public static class M2001Top10 {
    }

    public static class UserInfo {
    }

    public static class UserLevel {
    }

    public static class M2001PublicComment {
    }

    public static class M2001PersonalComment {
    }

    public static class PersonalPlayRecord {
    }
}
