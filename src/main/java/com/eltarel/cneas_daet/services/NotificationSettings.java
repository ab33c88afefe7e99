/*
 * Holds notification options in public final fields; the constructor takes eleven values but keeps
 * only five, and the other six are accepted and not stored.
 */
package com.eltarel.cneas_daet.services;

public class NotificationSettings {
    public final boolean vibrateEnabled;
    public final int interval;
    public final int maxCount;
    public final int retryLimit;
    public final boolean showOnLockScreen;

    /**
     * Values are copied as given with no range or sign checks, so a zero or negative interval,
     * count or retry limit passes through unchanged.
     */
    public NotificationSettings(boolean vibrateEnabled, boolean silentWhenMuted, int interval, int maxCount,
                                int retryLimit, int defaultColor, String style, boolean showOnLockScreen,
                                int fontSize, String fontFamily, boolean bold) {
        this.vibrateEnabled = vibrateEnabled;
        this.interval = interval;
        this.maxCount = maxCount;
        this.retryLimit = retryLimit;
        this.showOnLockScreen = showOnLockScreen;
    }
}
