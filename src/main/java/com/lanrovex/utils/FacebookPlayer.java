/*
 * Plays one video inside a web view by loading a generated HTML page that embeds either Facebook's
 * or YouTube's player. The type and the autoplay, captions and text flags are written into that
 * page when load runs, so they must be set before it. The page defines window.player for the
 * control methods to call through JavaScript. Its scripts report player events through the
 * PlayerEvents bridge, which forwards them to the listener on the main thread.
 */
package com.lanrovex.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A web view that plays one video in an embedded player: Facebook's video player for "fbvid"
 * (an app id and a video id), YouTube's for any other type (a video id). Its page defines a
 * "player" object that the controls call, and reports the player's events through the
 * "PlayerEvents" interface to the PlayerListener.
 */
public class FacebookPlayer extends WebView {

    public interface PlayerListener {
        void onPlaying();

        void onFinished();

        void onPaused();

        void onBuffering();

        void onReady();

        void onError();
    }

    /**
     * Starts empty, so unless it is set to "fbvid" (in any letter case) load builds the YouTube
     * page.
     */
    private String type = "";
    private boolean autoPlay;
    private boolean showCaptions;
    private boolean showText;
    private PlayerListener listener;

    public FacebookPlayer(Context context) {
        super(context);
        init();
    }

    public FacebookPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // Lets the page start playback without a tap, which autoplay needs.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setWebChromeClient(new WebChromeClient());
        // The page scripts call PlayerEvents.onEvent under this name, so it must match the name
        // used in both page builders.
        addJavascriptInterface(new PlayerEvents(), "PlayerEvents");
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setShowCaptions(boolean showCaptions) {
        this.showCaptions = showCaptions;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    public void setFacebookPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    /** For "fbvid" the ids are (app id, video id); for the others (video id, unused). */
    public void load(String first, String second) {
        // The base URL gives the inline page the player site's origin instead of none.
        if ("fbvid".equalsIgnoreCase(type)) {
            loadDataWithBaseURL("https://www.facebook.com/", facebookPage(first, second), "text/html", "UTF-8", null);
        } else {
            loadDataWithBaseURL("https://www.youtube.com/", youtubePage(first), "text/html", "UTF-8", null);
        }
    }

    /**
     * Like the other controls, this does nothing until the page has made window.player.
     */
    public void play() {
        call("play");
    }

    public void pause() {
        call("pause");
    }

    public void stop() {
        call("stop");
    }

    public void volumeUp() {
        call("volumeUp");
    }

    public void volumeDown() {
        call("volumeDown");
    }

    /** Sizes the player to the screen's width at 16:9. */
    public void setAutoPlayerHeight(Activity activity) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams params = getLayoutParams();
        // Example: a screen 1080 pixels wide gives 1080 * 9 / 16 = 607 after integer division. The
        // existing layout params are changed in place, so the view must already have them.
        params.height = width * 9 / 16;
        setLayoutParams(params);
    }

    @Override
    public void destroy() {
        // Clearing the listener first means events still queued on the main thread return without
        // calling it.
        listener = null;
        super.destroy();
    }

    private void call(String command) {
        // The command runs only when window.player exists, so early calls are dropped instead of
        // failing in the page; no result is awaited.
        evaluateJavascript("if (window.player) { player." + command + "(); }", null);
    }

    private String facebookPage(String appId, String videoId) {
        // The flags are printed as true or false into the fb-video attributes. window.player is
        // made, and "ready" is sent, only when the SDK reports a rendered video. Stop pauses and
        // seeks to 0; volume moves in steps of 0.1 within 0 to 1, and volumeUp unmutes first.
        return "<html><body style=\"margin:0\"><div id=\"fb-root\"></div>"
                + "<div class=\"fb-video\" data-href=\"https://www.facebook.com/video.php?v=" + videoId + "\""
                + " data-autoplay=\"" + autoPlay + "\" data-show-captions=\"" + showCaptions + "\""
                + " data-show-text=\"" + showText + "\" data-allowfullscreen=\"true\"></div>"
                + "<script>"
                + "var video;"
                + "window.fbAsyncInit = function() {"
                + " FB.init({appId: '" + appId + "', xfbml: true, version: 'v3.2'});"
                + " FB.Event.subscribe('xfbml.ready', function(msg) {"
                + "  if (msg.type !== 'video') return;"
                + "  video = msg.instance;"
                + "  video.subscribe('startedPlaying', function() { PlayerEvents.onEvent('playing'); });"
                + "  video.subscribe('paused', function() { PlayerEvents.onEvent('paused'); });"
                + "  video.subscribe('finishedPlaying', function() { PlayerEvents.onEvent('finished'); });"
                + "  video.subscribe('startedBuffering', function() { PlayerEvents.onEvent('buffering'); });"
                + "  video.subscribe('error', function() { PlayerEvents.onEvent('error'); });"
                + "  window.player = {"
                + "   play: function() { video.play(); }, pause: function() { video.pause(); },"
                + "   stop: function() { video.pause(); video.seek(0); },"
                + "   volumeUp: function() { video.unmute(); video.setVolume(Math.min(1, video.getVolume() + 0.1)); },"
                + "   volumeDown: function() { video.setVolume(Math.max(0, video.getVolume() - 0.1)); } };"
                + "  PlayerEvents.onEvent('ready');"
                + " });"
                + "};"
                + "</script>"
                + "<script async defer src=\"https://connect.facebook.net/en_US/sdk.js\"></script>"
                + "</body></html>";
    }

    private String youtubePage(String videoId) {
        // The flags become 1 or 0 player variables. State codes 0 to 3 are mapped to event names,
        // and any other state sends nothing. window.player is assigned right after the player is
        // created, before its ready event; volume moves in steps of 10 within 0 to 100.
        return "<html><body style=\"margin:0\"><div id=\"video\"></div>"
                + "<script>"
                + "var video;"
                + "function onYouTubeIframeAPIReady() {"
                + " video = new YT.Player('video', {width: '100%', height: '100%', videoId: '" + videoId + "',"
                + "  playerVars: {autoplay: " + (autoPlay ? 1 : 0) + ", cc_load_policy: " + (showCaptions ? 1 : 0)
                + ", showinfo: " + (showText ? 1 : 0) + ", playsinline: 1},"
                + "  events: {"
                + "   onReady: function() { PlayerEvents.onEvent('ready'); },"
                + "   onError: function() { PlayerEvents.onEvent('error'); },"
                + "   onStateChange: function(e) {"
                + "    var names = {0: 'finished', 1: 'playing', 2: 'paused', 3: 'buffering'};"
                + "    if (names[e.data]) PlayerEvents.onEvent(names[e.data]); } } });"
                + " window.player = {"
                + "  play: function() { video.playVideo(); }, pause: function() { video.pauseVideo(); },"
                + "  stop: function() { video.stopVideo(); },"
                + "  volumeUp: function() { video.unMute(); video.setVolume(Math.min(100, video.getVolume() + 10)); },"
                + "  volumeDown: function() { video.setVolume(Math.max(0, video.getVolume() - 10)); } };"
                + "}"
                + "</script>"
                + "<script src=\"https://www.youtube.com/iframe_api\"></script>"
                + "</body></html>";
    }

    /** Hands the page's player events to the listener on the main thread. */
    public class PlayerEvents {
        @JavascriptInterface
        public void onEvent(final String event) {
            // JavaScript interface methods run off the main thread, so the event is posted to the
            // main looper before the listener sees it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // By the time the post runs, the listener may be unset or cleared by destroy.
                    if (listener == null) {
                        return;
                    }
                    switch (event) {
                        case "ready": listener.onReady(); break;
                        case "playing": listener.onPlaying(); break;
                        case "paused": listener.onPaused(); break;
                        case "buffering": listener.onBuffering(); break;
                        case "finished": listener.onFinished(); break;
                        // Any name not matched above, including "error", reaches onError.
                        default: listener.onError(); break;
                    }
                }
            });
        }
    }
}
