package com.melberex.finance.mxxxx.api;

import java.util.regex.Pattern;

/**
 * The client-side check of a mainland mobile number: 11 digits, "1" then 3-9.
 */
public class PhoneValidator {

    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");

    public static boolean isValid(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }
}
