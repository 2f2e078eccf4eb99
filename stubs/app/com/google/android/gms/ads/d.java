package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's banner size class (obfuscated as d); the ad service is not rebuilt.
 * Only the sizes the screens ask for, in dp.
 */
public final class d {
    public static final d c = new d(320, 100);
    public static final d e = new d(300, 250);
    public static final d g = new d(320, 50);

    public final int width;
    public final int height;

    private d(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
