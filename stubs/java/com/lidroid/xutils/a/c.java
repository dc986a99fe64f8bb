// Stand-in for xUtils: the stack frame helper behind its log tags (see b.java).
package com.lidroid.xutils.a;

public class c {

    /** The frame of the caller of the method that called this one. */
    public static StackTraceElement a() {
        return new Throwable().getStackTrace()[2];
    }
}
