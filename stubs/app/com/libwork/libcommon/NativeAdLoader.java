package com.libwork.libcommon;

import android.app.Activity;
import android.widget.LinearLayout;

import com.facebook.ads.NativeAdView;

/** Stand-in for the ad layer's native ad loader, which is not rebuilt: every load reports that no ad loaded. */
public class NativeAdLoader {

    public interface Callback {
        void onAdResult(boolean adLoaded, android.view.View nativeAdView);
    }

    public void setEnabled(boolean enabled) {
    }

    public void setAdType(NativeAdView.Type type) {
    }

    public void setPlacementId(String placementId) {
    }

    /** Reports failure, handing back the holder where the ad would have been. */
    public void load(LinearLayout holder, Activity activity, Callback callback) {
        callback.onAdResult(false, holder);
    }
}
