/*
 * Robolectric tests of the player screen. A loopback HTTP server answers each request with its own
 * path, Wi-Fi is reported as the active network, and a shadow web view reports a page 2000 px
 * high. The item's content string picks the player: `fbvid-<id>-fbvid` followed by page HTML,
 * `nativevid-` followed by a URL, or `tubevid-` followed by an id. The tests check which view
 * plays, the script each control button sends, that page resources are saved to storage and the
 * stored content points at them, the Wi-Fi prompt when offline, how links are handed on, and the
 * scroll position saved and restored.
 */
package com.lanrovex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.lanrovex.utils.FacebookPlayer;
import com.lanrovex.utils.FileNameGenerator;
import com.libwork.libcommon.CommonUtils;
import com.libwork.libcommon.data.ContentDatabase;
import com.libwork.libcommon.data.model.Category;
import com.rmstudio.rules_of_exercise.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

import static com.lanrovex.TestSupport.app;
import static com.lanrovex.TestSupport.category;
import static com.lanrovex.TestSupport.click;
import static com.lanrovex.TestSupport.clickRow;
import static com.lanrovex.TestSupport.idle;
import static com.lanrovex.TestSupport.item;
import static com.lanrovex.TestSupport.next;
import static com.lanrovex.TestSupport.startMenu;
import static com.lanrovex.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.MeasuredWebView.class)
public class PlayerTest {

    /** Robolectric's web view lays out no page; this one reports a page 2000 px high. */
    @Implements(WebView.class)
    public static class MeasuredWebView extends ShadowWebView {
        /**
         * The scroll progress that the last test reads is measured against this height.
         */
        @Implementation
        protected int getContentHeight() {
            return 2000;
        }
    }

    private HttpServer files;
    private String base;
    private CategoryActivity categories;

    @Before
    public void serveFiles() {
        try {
            // Port 0 picks a free port on the loopback address; an `IOException` becomes an
            // `AssertionError`, so setup fails at once.
            files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // The body is the request path itself, so a request for `/pic.png` returns "/pic.png", and
        // a saved file shows which URL it came from.
        files.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        // Ends with a slash, so file names can be appended directly.
        base = "http://127.0.0.1:" + files.getAddress().getPort() + "/";
        // the player downloads resources over Wi-Fi only
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopFiles() {
        files.stop(0);
    }

    /**
     * Stores one category holding one item with the given content, then goes from the menu to the
     * categories and taps the item, which opens the player; it also sets `categories` so the test
     * can open the item again.
     */
    private ViewPlayerActivity open(String content) {
        store(0, new Category[]{category(1, 0, "Videos", "")}, item(10, 1, "Watch", "", content, 0));
        MenuActivity menu = startMenu();
        click(menu, R.id.startBtn);
        categories = next(menu, CategoryActivity.class);
        clickRow(categories, R.id.rv, 0);
        return next(categories, ViewPlayerActivity.class);
    }

    /**
     * Clicks a control and returns the last script run in the embedded player's web view.
     */
    private static String script(ViewPlayerActivity player, int button) {
        click(player, button);
        return shadowOf((WebView) player.findViewById(R.id.fbVideoPlayer)).getLastEvaluatedJavascript();
    }

    @Test
    public void aFacebookVideoPlaysBesideItsPageWhoseResourcesAreCached() throws Exception {
        String page = "<p>Hello</p><img src=\"" + base + "pic.png\"><audio><source src=\"" + base + "song.mp3\"></audio>";
        // The player loads an embed page for the id between the markers, and the page view loads
        // exactly the HTML after the closing marker.
        ViewPlayerActivity player = open("fbvid-VID42-fbvid" + page);
        FacebookPlayer facebookPlayer = player.findViewById(R.id.fbVideoPlayer);
        WebView web = player.findViewById(R.id.mWebView);
        assertEquals(View.VISIBLE, facebookPlayer.getVisibility());
        assertTrue(shadowOf(facebookPlayer).getLastLoadDataWithBaseURL().data.contains("video.php?v=VID42\""));
        assertEquals(page, shadowOf(web).getLastLoadDataWithBaseURL().data);

        // A progress dialog shows until the player's script interface reports "ready".
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ((FacebookPlayer.PlayerEvents) shadowOf(facebookPlayer).getJavascriptInterface("PlayerEvents")).onEvent("ready");
        idle();
        assertFalse(progress.isShowing());
        // The play button toggles: the first press sends play, the second sends pause.
        assertTrue(script(player, R.id.btnPlay).contains("player.play()"));
        assertTrue(script(player, R.id.btnPlay).contains("player.pause()"));
        assertTrue(script(player, R.id.btnStop).contains("player.stop()"));
        assertTrue(script(player, R.id.btnIncreaseVolume).contains("player.volumeUp()"));
        assertTrue(script(player, R.id.btnDecreaseVolume).contains("player.volumeDown()"));

        FileNameGenerator names = new FileNameGenerator();
        // The file is saved under a hidden folder named from a hash of the package name, and the
        // file name comes from the URL and its extension.
        File cached = new File(CommonUtils.getStoragePath("." + names.hash(player.getPackageName())),
                names.generate(base + "pic.png", ".png"));
        // When the page loads a resource, a background download saves it; its contents match the
        // echoed path.
        shadowOf(web).getWebViewClient().onLoadResource(web, base + "pic.png");
        TestSupport.waitFor(cached::exists);
        assertEquals("/pic.png", new String(java.nio.file.Files.readAllBytes(cached.toPath())));

        // Opening the item again saves its content with the remote URL replaced by the file URI of
        // the saved copy.
        clickRow(categories, R.id.rv, 0);
        next(categories, ViewPlayerActivity.class);
        String stored = ContentDatabase.getInstance(app()).getItems(1).get(0).content;
        assertTrue(stored.contains(Uri.fromFile(cached).toString()));
        assertFalse(stored.contains(base + "pic.png"));

        TestSupport.offline();
        clickRow(categories, R.id.rv, 0);
        ViewPlayerActivity offline = next(categories, ViewPlayerActivity.class);
        // Offline, the Wi-Fi prompt is the second-to-last dialog shown, with one more shown after
        // it; its positive button opens the Wi-Fi settings.
        AlertDialog wifi = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals(offline.getString(R.string.need_resource_txt), shadowOf(wifi).getMessage().toString());
        wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(offline).getNextStartedActivity().getAction());
    }

    @Test
    public void aNativeVideoPlaysInTheVideoViewAndAYoutubeVideoInThePlayer() {
        // A native video plays in the video view with the control bar gone, and becomes playing
        // once the prepared callback runs.
        ViewPlayerActivity player = open("nativevid-" + base + "clip.mp4");
        VideoView video = player.findViewById(R.id.mVideoView);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.controlHolder).getVisibility());
        assertEquals(base + "clip.mp4", shadowVideo.getVideoURIString());
        shadowVideo.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

        // An id after the `tubevid-` prefix ends up as the video id in the page loaded by the
        // embedded player.
        player = open("tubevid-YT7");
        WebView youtube = player.findViewById(R.id.fbVideoPlayer);
        assertEquals(View.VISIBLE, youtube.getVisibility());
        assertTrue(shadowOf(youtube).getLastLoadDataWithBaseURL().data.contains("videoId: 'YT7'"));
    }

    @Test
    public void linksAreHandedOnAndTheScrollPositionIsKept() {
        ViewPlayerActivity player = open("fbvid-V-fbvid<p>A long page</p>");
        WebView web = player.findViewById(R.id.mWebView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Store links open as a view intent with the same URI, web links as a view intent, and
        // phone links as a dial intent.
        client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=x");
        assertEquals("https://play.google.com/store/apps/details?id=x", shadowOf(player).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web, "http://example.org/a");
        assertEquals(Intent.ACTION_VIEW, shadowOf(player).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(web, "tel:123");
        assertEquals(Intent.ACTION_DIAL, shadowOf(player).getNextStartedActivity().getAction());
        // With activity checks on, nothing handles the unknown scheme, yet the call still reports
        // the link as handled.
        shadowOf(player.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "nosuchapp://open"));
        shadowOf(player.getApplication()).checkActivities(false);

        clickRow(categories, R.id.rv, 0);
        // Built from the started intent so the test controls the lifecycle and can destroy the
        // activity.
        ActivityController<ViewPlayerActivity> controller = Robolectric.buildActivity(ViewPlayerActivity.class,
                shadowOf(categories).getNextStartedActivity()).setup();
        web = controller.get().findViewById(R.id.mWebView);
        web.scrollTo(0, 1000);
        controller.pause().stop().destroy();
        // Destroying saves the scroll as a fraction of the 2000 px page, under a key made from the
        // item id: (1000 - top) / 2000.
        assertEquals((1000f - web.getTop()) / 2000f,
                app().getSharedPreferences("app_prefs", 0).getFloat("10_progress", 0), 0.0001);

        clickRow(categories, R.id.rv, 0);
        web = next(categories, ViewPlayerActivity.class).findViewById(R.id.mWebView);
        // After the page finishes and 300 ms of looper time pass, the saved fraction is turned
        // back into a scroll of 1000.
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1000, web.getScrollY());
    }
}
