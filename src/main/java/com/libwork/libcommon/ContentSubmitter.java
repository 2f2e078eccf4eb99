package com.libwork.libcommon;

import android.content.Context;

/** Submits the user's own entries to the content server. */
public class ContentSubmitter {

    /**
     * This is the application context, so keeping the submitter does not keep a screen alive.
     */
    private final Context context;

    private ContentSubmitter(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Every call builds a new submitter, and instances share no state.
     */
    public static ContentSubmitter getInstance(Context context) {
        return new ContentSubmitter(context);
    }

    /** Posts the entry off the main thread; the callback, if any, gets the answer or null. */
    public void submit(Context caller, String text, String link, String category, String tag, ResultCallback<String> callback) {
        CommonUtils.postToServer(context, "submit", callback, "text", text, "link", link, "category", category, "tag", tag);
    }
}
