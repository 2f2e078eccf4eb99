/*
 * Each test stores one category holding one item, walks from the menu to that item, and checks
 * which viewer opens and what it loads. The item's content string decides the viewer in these
 * tests: a plain web URL, a "tube-" prefix, a "video-" prefix, or a URL to a PDF. The PDF test
 * serves its file from a local JDK HTTP server and waits for the download to land in the cache.
 */
package com.lanrovex;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.libwork.libcommon.data.model.Category;
import com.rmstudio.rules_of_exercise.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

    /** Opens the single item of a one-category store from the menu, in the viewer of that type. */
    private static <T extends Activity> T open(String content, Class<T> type) {
        // One category (id 1, parent 0, titled "Videos") holds one item (id 10) with question "Q",
        // an empty answer, the given content, and 0 likes.
        TestSupport.store(0, new Category[]{TestSupport.category(1, 0, "Videos", "")},
                TestSupport.item(10, 1, "Q", "", content, 0));
        MenuActivity menu = TestSupport.startMenu();
        TestSupport.click(menu, R.id.startBtn);
        CategoryActivity cat = TestSupport.next(menu, CategoryActivity.class);
        // The single category is row 0 of the list.
        TestSupport.clickRow(cat, R.id.rv, 0);
        return TestSupport.next(cat, type);
    }

    @Test
    public void aWebUrlIsLoadedInTheWebView() {
        WebViewActivity viewer = open("https://example.com/page", WebViewActivity.class);
        WebView webView = viewer.findViewById(R.id.webview);
        assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());
        // The viewer's title shows the category title, not the item's question.
        assertEquals("Videos", ((TextView) viewer.findViewById(R.id.currentqtv)).getText().toString());
    }

    @Test
    public void aTubeIdPlaysInTheEmbeddedPlayer() {
        YoutubeWebViewActivity viewer = open("tube-abc123XYZ", YoutubeWebViewActivity.class);
        WebView webView = viewer.findViewById(R.id.webview);
        // The "tube-" prefix is dropped, and the rest becomes the embed id followed by
        // `?autoplay=1`.
        assertEquals("https://www.youtube.com/embed/abc123XYZ?autoplay=1", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getWebChromeClient());
    }

    @Test
    public void aVideoUrlPlaysInTheVideoViewOncePrepared() {
        VideoViewActivity viewer = open("video-https://example.com/clip.mp4", VideoViewActivity.class);
        ShadowVideoView video = shadowOf((VideoView) viewer.findViewById(R.id.videoview));
        // The "video-" prefix is dropped, leaving the clip URL as the video URI.
        assertEquals("https://example.com/clip.mp4", video.getVideoURIString());
        // Playback is expected to start only once preparation reports in. The listener is called
        // by hand with a null player.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void aRemotePdfIsFetchedIntoTheCache() throws Exception {
        // A minimal body that starts with a PDF header, as ASCII bytes.
        final byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII");
        // Port 0 lets the system choose a free port, which is read back below for the URL. A
        // backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The announced length matches the body exactly, so the response is sent with a
                // fixed length rather than chunked.
                exchange.sendResponseHeaders(200, pdf.length);
                exchange.getResponseBody().write(pdf);
                exchange.close();
            }
        });
        server.start();
        try {
            final PDFViewActivity viewer = open("http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf",
                    PDFViewActivity.class);
            // The fetch runs in the background, so the test polls until the field is set and the
            // file exists.
            TestSupport.waitFor(() -> viewer.pdfFile != null && viewer.pdfFile.exists());
            assertArrayEquals(pdf, Files.readAllBytes(viewer.pdfFile.toPath()));
            // The file must sit directly in the activity's cache folder.
            assertEquals(viewer.getCacheDir(), viewer.pdfFile.getParentFile());
        } finally {
            // A delay of 0 closes the server immediately, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
