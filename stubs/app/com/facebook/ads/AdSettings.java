package com.facebook.ads;

/** Stand-in for the ad service's settings, which is not rebuilt. */
public class AdSettings {

    /**
     * Does nothing here; the real SDK serves test ads to this device.
     */
    public static void addTestDevice(String deviceHash) {
    }
}
