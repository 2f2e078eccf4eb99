package com.lanrovex.utils;

import android.app.Activity;

/** The "Android" object of the player's page; it holds its screen until released. */
public class JsBridge {

    private Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Drops the reference so that the page's object no longer keeps the screen alive.
     */
    public void release() {
        activity = null;
    }
}
