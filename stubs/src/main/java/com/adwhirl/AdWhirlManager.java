/*
 * Stand-in for AdWhirl's AdWhirlManager (an ad mediation service, not rebuilt here). It holds the
 * ad rotation of a layout: the custom events that the service's configuration names for a key.
 */
package com.adwhirl;

public class AdWhirlManager {
    /** The custom events, in the order the stand-in configuration rotates through them. */
    private static final String[] CUSTOM_EVENTS = {"mobfoxBanner", "requestAds"};
    private int next;

    /** The stand-in's configuration is fixed, so it never expires. */
    public static void setConfigExpireTimeout(long timeout) {
    }

    /** Starts the rotation again from the first custom event. */
    public void resetRollover() {
        next = 0;
    }

    /** The next custom event of the rotation, or null when all have been tried. */
    String getRollover() {
        return next < CUSTOM_EVENTS.length ? CUSTOM_EVENTS[next++] : null;
    }
}
