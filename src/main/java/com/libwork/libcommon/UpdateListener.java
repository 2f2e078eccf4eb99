package com.libwork.libcommon;

/** Hears the content checks of UpdateManager. */
public interface UpdateListener {
    /**
     * Started and finished are sent only for checks made with notify.
     */
    void onCheckingStarted();

    void onCheckingFinished();

    void onShowAds();
}
