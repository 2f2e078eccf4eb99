package com.facebook.ads;

/** Stand-in for the ad service's native ad view, which is not rebuilt: only the size the app asks for. */
public class NativeAdView {

    public enum Type {
        HEIGHT_120
    }
}
