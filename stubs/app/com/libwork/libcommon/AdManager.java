package com.libwork.libcommon;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for the ad layer (banners, native ads, fullscreen ads and promos), which is not rebuilt:
 * no ad ever loads, so a native ad reports failure and the screens' fallbacks run.
 */
public class AdManager {

    public interface AdLoadListener {
        boolean shouldSkip();

        void onAdLoaded(boolean result);
    }

    private AdLoadListener adLoadListener;

    public AdManager(Activity activity) {
    }

    public static void initialize(Activity activity) {
    }

    public static void showFullscreenAd(Activity activity) {
    }

    public static void loadFullscreenAd(Activity activity) {
    }

    public static void resumeAds(Activity activity) {
    }

    public void setupBanner(Activity activity, AdSize size, String placementId, View holder, View secondHolder) {
    }

    public void loadBanner(Activity activity, AdSize size, String placementId, View holder, View secondHolder) {
    }

    public void loadBanner() {
    }

    public void refreshAds() {
    }

    public void start() {
    }

    public void loadAds() {
    }

    public void show() {
    }

    public void showBanner() {
    }

    public void setAdLoadListener(AdLoadListener listener) {
        adLoadListener = listener;
    }

    public void loadNativeAd() {
        if (adLoadListener != null && !adLoadListener.shouldSkip()) {
            adLoadListener.onAdLoaded(false);
        }
    }

    /** There are no promos: the holder is left as it is. */
    public void showPromoItems(View holder, int itemLayout, int maxItems) {
    }

    /** There is no promo: the holder takes the visibility given for that case. */
    public void showPromo(LinearLayout holder, int itemLayout, int visibilityWhenNone) {
        holder.setVisibility(visibilityWhenNone);
    }
}
