/*
 * Stand-in for AdWhirl's AdWhirlTargeting (an ad mediation service, not rebuilt here). The
 * stand-in sends no ad requests of its own, so the targeting values go nowhere.
 */
package com.adwhirl;

public class AdWhirlTargeting {
    /**
     * Unlike AdWhirl's Gender, this stub lacks FEMALE and UNKNOWN.
     */
    public enum Gender { MALE }

    public static void setAge(int age) {
    }

    public static void setGender(Gender gender) {
    }

    public static void setKeywords(String keywords) {
    }

    public static void setPostalCode(String postalCode) {
    }

    public static void setTestMode(boolean testMode) {
    }
}
