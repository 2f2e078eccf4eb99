package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's banner size class; the ad service is not rebuilt, so a size is only a
 * name. Only the sizes the screens ask for.
 */
public final class AdSize {
    public static final AdSize LARGE_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
