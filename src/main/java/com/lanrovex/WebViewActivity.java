package com.lanrovex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanrovex.utils.AppConfigHolder;
import com.libwork.libcommon.db.model.ChapterItem;
import com.rmstudio.rules_of_exercise.R;

/** Shows the current item's web page. YoutubeWebViewActivity reuses it with another page URL. */
public class WebViewActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setupHeader(this);
        webView = (WebView) findViewById(R.id.webview);
        // JavaScript is on because pages such as YouTube's embedded player need it to play.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain client keeps followed links inside this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // pageUrl is the subclass hook, and it is called from onCreate. An override must not rely
        // on fields that a subclass sets later.
        webView.loadUrl(pageUrl(AppConfigHolder.getInstance(this).getPageData().content));
    }

    /** The page to load for the item's content: the content itself, a web URL. */
    protected String pageUrl(String content) {
        return content;
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView's resources; the view must not be used afterwards.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * The viewers' header: the back button, and the current category's title, else the current
     * item's question.
     */
    static void setupHeader(final Activity activity) {
        // Every viewer calls this after setContentView, and its layout must contain backbtn and
        // currentqtv.
        activity.findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        // A fresh holder starts with the root category, so the item's question shows only after
        // the category has been set to null.
        AppConfigHolder config = AppConfigHolder.getInstance(activity);
        ChapterItem item = config.getPageData();
        ((TextView) activity.findViewById(R.id.currentqtv)).setText(config.getCurrentCategory() != null
                ? config.getCurrentCategory().title : item.question);
    }
}
