package com.libwork.libcommon;

import android.content.Context;

/** Sends likes to the content server. */
public class VoteService {

    private final Context context;

    private VoteService(Context context) {
        this.context = context.getApplicationContext();
    }

    public static VoteService getInstance(Context context) {
        return new VoteService(context);
    }

    /** Sends the vote for the item of that chapter off the main thread; the callback, if any, gets the answer or null. */
    public void submitVote(Context caller, ResultCallback<String> callback, String chapterId, String itemId, String vote) {
        CommonUtils.postToServer(context, "vote", callback, "chapter", chapterId, "item", itemId, "vote", vote);
    }
}
