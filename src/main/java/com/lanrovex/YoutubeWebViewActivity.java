package com.lanrovex;

import android.net.Uri;

/** Plays the YouTube video of a "tube-ID" item in YouTube's embedded player page. */
public class YoutubeWebViewActivity extends WebViewActivity {

    @Override
    protected String pageUrl(String content) {
        // The content reads "tube-ID"; the 5-character prefix is cut off. Uri.encode keeps an
        // unusual id from breaking the URL path.
        String id = content.substring("tube-".length()).trim();
        return "https://www.youtube.com/embed/" + Uri.encode(id) + "?autoplay=1";
    }
}
