/*
 * Stand-in for AdWhirl's AdWhirlTargeting (an ad mediation service, not rebuilt here): keeps the
 * targeting values that would go with ad requests.
 */
package com.adwhirl;

public class AdWhirlTargeting {
    public enum Gender { MALE }

    private static int age;
    private static Gender gender;
    private static String keywords;
    private static String postalCode;
    private static boolean testMode;

    public static void setAge(int age) {
        AdWhirlTargeting.age = age;
    }

    public static void setGender(Gender gender) {
        AdWhirlTargeting.gender = gender;
    }

    public static void setKeywords(String keywords) {
        AdWhirlTargeting.keywords = keywords;
    }

    public static void setPostalCode(String postalCode) {
        AdWhirlTargeting.postalCode = postalCode;
    }

    public static void setTestMode(boolean testMode) {
        AdWhirlTargeting.testMode = testMode;
    }
}
