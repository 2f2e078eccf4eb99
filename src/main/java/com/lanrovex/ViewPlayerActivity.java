/*
 * Shows one stored page as a video player plus optional HTML, using marker text in the page
 * content to pick the player kind. onCreate detects the kind, sets up ads, strips ad tokens,
 * creates the downloader and cache directory, and restores the saved scroll fraction before
 * initViews runs. initViews extracts the video id and calls setupWebView, setupPlayer and
 * setupControls in that order. setupWebView caches resources first, so the pending lists are
 * filled before loading. setupPlayer starts either a VideoView or the FacebookPlayer view.
 * onDestroy tears the players down and saves the WebView scroll fraction under the page id, which
 * the next visit applies after the page finishes loading.
 */
package com.lanrovex;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;
import com.coolerfall.download.Priority;
import com.coolerfall.download.URLDownloader;
import com.facebook.notifications.NotificationsManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.plus.PlusOneButton;
import com.libwork.libcommon.CommonUtils;
import com.libwork.libcommon.PrefsManager;
import com.libwork.libcommon.data.ContentDatabase;
import com.rmstudio.rules_of_exercise.R;
import com.lanrovex.utils.AppConfigHolder;
import com.lanrovex.utils.FacebookPlayer;
import com.lanrovex.utils.FileNameGenerator;
import com.lanrovex.utils.JsBridge;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields are shared between the lifecycle callbacks, the WebView client and the player listeners,
 * and all of them run on the activity's thread except the downloader's own workers.
 */
public class ViewPlayerActivity extends BaseActivity {
    /**
     * Scroll position stored as a share of the WebView content height. It is read in onCreate from
     * the "<id>_progress" preference, applied in onPageFinished and written back in onDestroy.
     */
    private float scrollFraction;
    private FileNameGenerator fileNameGenerator;
    private DownloadManager downloader;
    /**
     * These two lists run in parallel: cacheResources adds a remote URL and its intended local
     * path at the same index. setupWebView only checks their size.
     */
    private ArrayList<String> pendingUrls, pendingPaths;
    /**
     * A hidden subdirectory name made from a dot and the hash of the package name, used for every
     * cached audio and image file.
     */
    private String cacheDirName;
    private PlusOneButton plusOneButton;
    //Player
    private WebView webView;
    private FacebookPlayer facebookPlayer;
    private VideoView videoView;
    private LinearLayout controlHolder;
    /**
     * Holds "fbvid", "tubevid" or "nativevid" once onCreate has run, and stays empty when the page
     * content is null. The web-player controls and setupPlayer branch on it.
     */
    private String playerType = "";
    //Player state
    private boolean playToggled = false;
    int seekForwardStep = 10;
    int seekBackwardStep = 5;
    private ImageButton playButton, stopButton, skipForwardButton, skipBackButton,
            decreaseVolumeButton, increaseVolumeButton;
    /**
     * progressDialog covers web player loading and is replaced on each showProgress call.
     * loadingDialog covers native buffering only.
     */
    private ProgressDialog progressDialog = null, loadingDialog;
    /**
     * Holds the text taken from the player marker. For the native player it is parsed as the video
     * URI, and for the others it is handed to FacebookPlayer.load.
     */
    private String videoId = "";
    /**
     * Set when the user leaves for Wi-Fi settings from the offline dialog, so that onPostResume
     * reloads the content once on return.
     */
    private boolean reloadOnResume = false;
    private JsBridge jsBridge;
    private MediaController mediaController;
    /**
     * A working copy of the page content. Ad tokens and player markers are removed from it, while
     * cacheResources edits the stored content held by AppConfigHolder instead.
     */
    private String pageContent = "";
    /**
     * True when the banner was not shown at once. For the native player it is loaded only after
     * the video is prepared, so the video's final height can be measured.
     */
    private boolean adPending = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes are also forwarded to the notifications manager, which then gets the same
        // request and result as the activity.
        NotificationsManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fbplayer);
        findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
        adPending = false;
        pageContent = AppConfigHolder.getInstance(ViewPlayerActivity.this).getPageData().content;

        // Delimited markers are checked before bare ones, so "fbvid-1-fbvid" is fbvid, while
        // "tubevid-abc" has no "-tubevid" and no "fbvid" and falls to tubevid. Content with no
        // marker at all defaults to nativevid.
        if (pageContent != null) {
            if (pageContent.contains("-fbvid")) {
                playerType = "fbvid";
            } else if (pageContent.contains("-tubevid")) {
                playerType = "tubevid";
            } else if (pageContent.contains("-nativevid")) {
                playerType = "nativevid";
            } else if (pageContent.contains("fbvid")) {
                playerType = "fbvid";
            } else if (pageContent.contains("tubevid")) {
                playerType = "tubevid";
            } else {
                playerType = "nativevid";
            }
        }

        // Visibility is set here, before the ad logic, so that the layout measured by loadBannerAd
        // already shows or hides the right player.
        if (playerType.equalsIgnoreCase("nativevid"))
        {
            findViewById(R.id.mVideoView).setVisibility(View.VISIBLE);
            findViewById(R.id.controlHolder).setVisibility(View.GONE);
            findViewById(R.id.fbVideoPlayer).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.fbVideoPlayer).setVisibility(View.VISIBLE);
            findViewById(R.id.controlHolder).setVisibility(View.VISIBLE);
            findViewById(R.id.mVideoView).setVisibility(View.GONE);
        }

        // The "&no-ad&" token turns ads off for the page. Otherwise a smart banner is shown at
        // once if the content asks for it. If not, the banner is deferred: web players size it
        // after layout, and the native player waits for onPrepared.
        if(pageContent != null && !pageContent.contains("&no-ad&")) {
            CommonUtils.initAds(this);
            if (CommonUtils.shouldShowAdImmediately(AppConfigHolder.getInstance(ViewPlayerActivity.this).getPageData().content)) {
                // Ad failures are swallowed so that the page still opens without a banner.
                try {
                    getAdManager().loadBanner(ViewPlayerActivity.this, AdSize.SMART_BANNER, null, findViewById(R.id.adHolder), null);
                    getAdManager().show();
                } catch (Exception ex) {
                }
            } else {
                adPending = true;
                if(!playerType.equalsIgnoreCase("nativevid"))
                loadBannerAd();
            }
        }
        playToggled = false;
        // Both ad tokens are removed so they are neither rendered nor captured into the video id.
        pageContent = pageContent
                .replaceAll("&show-ad&", "")
                .replaceAll("&no-ad&", "");
        fileNameGenerator = new FileNameGenerator();
        pendingUrls = new ArrayList<>();
        pendingPaths = new ArrayList<>();
        // Two worker threads serve the resource downloads queued by onLoadResource. The manager is
        // released in onDestroy.
        downloader = new DownloadManager.Builder()
                .context(this)
                .downloader(URLDownloader.create())
                .threadPoolSize(2)
                .build();
        // The leading dot hides the directory on Unix-like file systems.
        cacheDirName = "." + fileNameGenerator.hash(getApplicationContext().getPackageName());
        // The key is the page id followed by "_progress". onPageFinished only scrolls when the
        // value read here is positive.
        scrollFraction = PrefsManager.getInstance(this).getFloat(AppConfigHolder.getInstance(ViewPlayerActivity.this).getPageData().id + "_progress");
        // This call has to come last, because setupWebView calls cacheResources, which needs the
        // generator, the lists and cacheDirName created above.
        initViews();
    }

    /**
     * Picks a banner size from the space left under the player once layout has finished, then
     * shows it.
     */
    private void loadBannerAd() {
        // Runs after layout so the player and control heights are measured values rather than
        // zero.
        CommonUtils.runAfterLayout(findViewById(R.id.activity_fbplayerid), new Runnable() {
            @Override
            public void run() {
                // The else branch sums player and controls, because + binds tighter than ?:. For
                // example, a 1920 px screen minus a 900 px player and a 150 px control bar leaves
                // 870 px.
                int spaceRemaining = CommonUtils.getScreenHeight(ViewPlayerActivity.this.getApplicationContext())
                        - (playerType.equalsIgnoreCase("nativevid") ? findViewById(R.id.mVideoView).getHeight() : findViewById(R.id.fbVideoPlayer).getHeight()
                        + findViewById(R.id.controlHolder).getHeight());

                // The dp thresholds become pixels for the device. At density 3, 260 dp is 780 px,
                // so the 870 px example takes this branch. Below 110 dp a smart banner is used.
                if (spaceRemaining >= CommonUtils.dpToPx(ViewPlayerActivity.this.getApplicationContext(), 260.0F)) {
                    try {
                        getAdManager().loadBanner(ViewPlayerActivity.this, AdSize.LARGE_BANNER,
                                null, findViewById(R.id.adHolder), null);
                    } catch (Exception ex) {
                    }
                } else if (spaceRemaining >= CommonUtils.dpToPx(ViewPlayerActivity.this.getApplicationContext(), 110.0F)) {
                    try {
                        getAdManager().loadBanner(ViewPlayerActivity.this, AdSize.LARGE_BANNER,
                                null, findViewById(R.id.adHolder), null);
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        getAdManager().loadBanner(ViewPlayerActivity.this, AdSize.SMART_BANNER,
                                null, findViewById(R.id.adHolder), null);
                    } catch (Exception ex) {
                    }
                }
                // show runs whichever size was loaded, and its failure is ignored like the loads.
                try {
                    getAdManager().show();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Binds the views, then re-derives the player kind from the stripped content and takes the
     * video id out of it. The three setup calls follow, and setupPlayer relies on the type set
     * just before it.
     */
    private void initViews() {
        controlHolder = (LinearLayout) findViewById(R.id.controlHolder);
        //SETUP WEBVIEW
        webView = (WebView) findViewById(R.id.mWebView);
        //END
        //SETUP PLAYER
        facebookPlayer = (FacebookPlayer) findViewById(R.id.fbVideoPlayer);
        videoView = (VideoView) findViewById(R.id.mVideoView);
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        stopButton = (ImageButton) findViewById(R.id.btnStop);
        decreaseVolumeButton = (ImageButton) findViewById(R.id.btnDecreaseVolume);
        increaseVolumeButton = (ImageButton) findViewById(R.id.btnIncreaseVolume);
        skipForwardButton = (ImageButton) findViewById(R.id.btnSkipFwd);
        skipBackButton = (ImageButton) findViewById(R.id.btnSkipBwd);
        // Non-greedy capture between "fbvid-" and "-fbvid". For "Intro fbvid-123-fbvid more",
        // videoId is "123" and the content left is "Intro  more". Only the first match gives the
        // id, but replaceAll removes every marker.
        if (pageContent.contains("-fbvid")) {
            playerType = "fbvid";
            facebookPlayer.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            String regexp = Pattern.quote("fbvid-") + "(.*?)" + Pattern.quote("-fbvid");
            Pattern pattern = Pattern.compile(regexp);
            Matcher matcher = pattern.matcher(pageContent);
            if (matcher.find()) {
                videoId = matcher.group(1);
            }
            pageContent = pageContent.replaceAll(regexp, "");
            // The WebView is only made visible when more than two characters of HTML remain after
            // the marker is removed.
            if (pageContent.length() > 2)
                webView.setVisibility(View.VISIBLE);
        } else if (pageContent.contains("-tubevid")) {
            playerType = "tubevid";
            facebookPlayer.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            String regexp = Pattern.quote("tubevid-") + "(.*?)" + Pattern.quote("-tubevid");
            Pattern pattern = Pattern.compile(regexp);
            Matcher matcher = pattern.matcher(pageContent);
            if (matcher.find()) {
                videoId = matcher.group(1);
            }
            pageContent = pageContent.replaceAll(regexp, "");
            if (pageContent.length() > 2)
                webView.setVisibility(View.VISIBLE);
        } else if (pageContent.contains("-nativevid")) {
            playerType = "nativevid";
            videoView.setVisibility(View.VISIBLE);
            controlHolder.setVisibility(View.GONE);
            facebookPlayer.setVisibility(View.GONE);
            String regexp = Pattern.quote("nativevid-") + "(.*?)" + Pattern.quote("-nativevid");
            Pattern pattern = Pattern.compile(regexp);
            Matcher matcher = pattern.matcher(pageContent);
            if (matcher.find()) {
                videoId = matcher.group(1);
            }
            pageContent = pageContent.replaceAll(regexp, "");
            if (pageContent.length() > 2)
                webView.setVisibility(View.VISIBLE);
        } else if (pageContent.contains("fbvid")) {
            playerType = "fbvid";
            facebookPlayer.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            videoId = pageContent.replace("fbvid-", "");
        } else if (pageContent.contains("tubevid")) {
            playerType = "tubevid";
            facebookPlayer.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            videoId = pageContent.replace("tubevid-", "");
        } else {
            playerType = "nativevid";
            videoView.setVisibility(View.VISIBLE);
            controlHolder.setVisibility(View.GONE);
            facebookPlayer.setVisibility(View.GONE);
            videoId = pageContent.replace("nativevid-", "");
        }
        // setupPlayer reads the type back through getType, so it must be set before that call.
        facebookPlayer.setType(playerType);
        setupWebView();
        setupPlayer();
        setupControls();
    }

    /**
     * Any existing dialog is dismissed first, so at most one progress dialog is open at a time.
     */
    public void showProgress(String message, boolean isCancellable, int max) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setMax(max);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(isCancellable);
        progressDialog.show();
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and nothing happens.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Configures zoom, JavaScript and the "Android" bridge object for page scripts. It then caches
     * resources and loads the content, warning the user when uncached resources exist and there is
     * no network.
     */
    private void setupWebView() {
        if (pageContent != null) {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setWebViewClient(new PlayerWebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            jsBridge = new JsBridge(this);
            webView.addJavascriptInterface(jsBridge, "Android");
            // These two setters exist only from API 16, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
            }
            cacheResources();
            // Content is loaded in every branch. Only the offline branch with pending resources
            // also offers the Wi-Fi settings screen, and choosing OK marks the content for a
            // reload on return.
            if (pendingUrls.size() > 0) {
                if (CommonUtils.isNetworkAvailable(ViewPlayerActivity.this)) {
                    loadContent();
                } else {
                    loadContent();
                    final AlertDialog.Builder pendingDialog = new AlertDialog.Builder(this);
                    pendingDialog.setMessage(getString(R.string.need_resource_txt));
                    pendingDialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            reloadOnResume = true;
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            dialogInterface.dismiss();
                        }
                    });
                    pendingDialog.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog dialog = pendingDialog.create();
                    dialog.setCancelable(true);
                    dialog.show();
                }
            } else {
                loadContent();
            }
        }
    }

    /**
     * Content starting with "http" is loaded as a URL. Anything else is rendered as inline UTF-8
     * HTML with an empty base URL. Null or empty content loads nothing.
     */
    public void loadContent() {
        if (pageContent != null && pageContent.length() > 0) {
            if (pageContent.startsWith("http")) {
                webView.loadUrl(pageContent);
            } else {
                webView.loadDataWithBaseURL("", pageContent, "text/html", "UTF-8", "");
            }
        }
    }

    /**
     * Parses the stored page content and, for each http audio source (.ogg or .mp3) and each http
     * image, derives a local path from the URL. A file already present replaces the URL inside the
     * stored content. A missing one is added to the pending lists. Any exception is printed, and
     * replacements made before it are kept.
     */
    public void cacheResources() {
        boolean updateContent = false;
        try {
            Document document = Jsoup.parse(AppConfigHolder.getInstance(ViewPlayerActivity.this).getPageData().content);
            for (Element audioTag : document.select("source")) {
                if (audioTag.attr("src").contains("http")) {
                    // ".ogg" is tested first, so a URL containing both extensions is cached as
                    // .ogg.
                    if (audioTag.attr("src").contains(".ogg") || audioTag.attr("src").contains(".mp3")) {
                        String ext = audioTag.attr("src").contains(".ogg")
                                ? ".ogg" : ".mp3";
                        String filePath = CommonUtils.getStoragePath(cacheDirName) + File.separator + fileNameGenerator.generate(audioTag.attr("src"), ext);
                        File file = new File(filePath);
                        if (file.exists()) {
                            updateContent = true;
                            AppConfigHolder.getInstance(this).getPageData().content = AppConfigHolder.getInstance(this).getPageData().content
                                    .replace(audioTag.attr("src"), Uri.fromFile(file) + "");
                        } else {
                            pendingUrls.add(audioTag.attr("src"));
                            pendingPaths.add(filePath);
                        }
                    }
                }
            }
            for (Element imageTag : document.select("img")) {
                String srcString = imageTag.attr("src");

                if (srcString.contains("http")) {
                    String ext = srcString.contains(".png") ? ".png"
                            : srcString.contains(".jpg") ? ".jpg"
                            : srcString.contains(".jpeg") ? ".jpeg"
                            : srcString.contains(".webp") ? ".webp" : ".png";
                    String filePath = CommonUtils.getStoragePath(cacheDirName) + File.separator + fileNameGenerator.generate(imageTag.attr("src"), ext);
                    File file = new File(filePath);

                    if (file.exists()) {
                        updateContent = true;
                        AppConfigHolder.getInstance(this).getPageData().content = AppConfigHolder.getInstance(this).getPageData().content
                                .replace(imageTag.attr("src"), Uri.fromFile(file) + "");
                    } else {
                        pendingUrls.add(imageTag.attr("src"));
                        pendingPaths.add(filePath);
                    }
                }
            }
            // The database is written once, and only if at least one URL was swapped for a local
            // file.
            if (updateContent)
                ContentDatabase.getInstance(this)
                        .updateItem(AppConfigHolder.getInstance(this).getPageData());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues a high-priority download to filePath, made only over Wi-Fi. Any failure to build or
     * queue the request is ignored, so the resource simply stays uncached.
     */
    public void queueDownload(String url, String filePath) {
        // Failed downloads are retried up to five times, two seconds apart, with progress reported
        // every second.
        try {
            DownloadRequest request = new DownloadRequest.Builder()
                    .url(url)
                    .retryTime(5)
                    .retryInterval(2L, TimeUnit.SECONDS)
                    .progressInterval(1L, TimeUnit.SECONDS)
                    .priority(Priority.HIGH)
                    .allowedNetworkTypes(DownloadRequest.NETWORK_WIFI)
                    .destinationFilePath(filePath)
                    .build();
            downloader.add(request);
        } catch (Exception e) {
        }
    }

    private float computeScrollFraction(WebView view) {
        float top = view.getTop();
        float height = view.getContentHeight();
        return (view.getScrollY() - top) / height;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared first, so each trip to the settings screen causes only one reload.
        if (reloadOnResume) {
            reloadOnResume = false;
            loadContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The +1 button is re-initialized on every resume with the store page URL built from this
        // app's package name.
        plusOneButton.initialize("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName(), 0);
        CommonUtils.onScreenResume(this);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The web player is paused, but the native video is stopped, and only if it is playing.
        facebookPlayer.pause();
        if (videoView != null && videoView.isPlaying())
            videoView.stopPlayback();
    }

    @Override
    public void onDestroy() {
        // The separate try blocks let the native and download teardown run even if the web player
        // throws. Inside the second block, a failure skips the remaining releases.
        try {
            facebookPlayer.stop();
            facebookPlayer.destroy();
        } catch (Exception ex) {
        }
        try {
            videoView.stopPlayback();
            downloader.release();
            jsBridge.release();
        } catch (Exception ex) {
        }
        // The scroll fraction is saved after teardown and before super.onDestroy, under the same
        // key that onCreate reads.
        PrefsManager.getInstance(this).putFloat(AppConfigHolder.getInstance(ViewPlayerActivity.this).getPageData().id + "_progress", computeScrollFraction(webView));
        super.onDestroy();
    }

    /**
     * Caches resources the page loads, sends link clicks out of the WebView, and restores the
     * saved scroll position.
     */
    private class PlayerWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {

            // Only http(s) URLs are considered. Audio is matched first. Any other URL with an
            // image extension, or any URL over ten characters, counts as an image and gets the
            // .png fallback when no extension matches. A missing file is queued for download.
            if (url.startsWith("http")) {
                if (url.contains(".ogg") || url.contains(".mp3")) {
                    String ext = url.contains(".ogg")
                            ? ".ogg" : ".mp3";
                    String filePath = CommonUtils.getStoragePath(cacheDirName) + File.separator + fileNameGenerator.generate(url, ext);
                    File file = new File(filePath);
                    if (!file.exists())
                        queueDownload(url, filePath);
                    else
                        url = Uri.fromFile(file) + "";
                } else if (url.contains(".png") || url.contains(".jpg") || url.contains(".jpeg") || url.contains(".webp") || url.length() > 10) {
                    String ext = url.contains(".png") ? ".png"
                            : url.contains(".jpg") ? ".jpg"
                            : url.contains(".jpeg") ? ".jpeg"
                            : url.contains(".webp") ? ".webp" : ".png";
                    String filePath = CommonUtils.getStoragePath(cacheDirName) + File.separator + fileNameGenerator.generate(url, ext);
                    File file = new File(filePath);
                    if (!file.exists())
                        queueDownload(url, filePath);
                    else
                        url = Uri.fromFile(file) + "";
                }
            }
            // The rewritten file URI, if any, is the value passed on to the base method.
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl().toString());
        }

        private boolean handleUrl(WebView view, String url) {

            if (url.contains("play.google.com")) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException ex) {
                    view.loadUrl(url);
                }
            } else if (url != null && url.startsWith("http://") && !url.contains("play.google.com")) {
                try {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ex) {
                    view.loadUrl(url);
                }
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                try {
                    startActivity(intent);
                    view.reload();
                } catch (ActivityNotFoundException ex) {
                }
            } else {
                // A link that no installed app handles is not followed, and the page stays.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The 300 ms delay lets the content height settle before scrolling. A fraction of 0.25
            // with height 4000 and top 0 scrolls to 1000.
            if (scrollFraction > 0) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.scrollTo(0, Math.round(webView.getContentHeight() * scrollFraction + webView.getTop()));
                    }
                }, 300);
            }
            super.onPageFinished(view, url);
        }
    }

    /**
     * Starts the chosen player. The native branch shows a cancelable buffering dialog, attaches a
     * MediaController and plays once prepared. The web branch shows a progress dialog that the
     * player listener closes.
     */
    private void setupPlayer() {
        if (playerType.equalsIgnoreCase("nativevid")) {
            //SETUP NATIVE VIDEO PLAYER HERE
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setTitle("Please wait while loading");
            loadingDialog.setMessage("Buffering...");
            loadingDialog.setIndeterminate(false);
            loadingDialog.setCancelable(true);
            loadingDialog.show();
            try {
                mediaController = new MediaController(this);
                mediaController.setMediaPlayer(videoView);
                videoView.setMediaController(mediaController);
                mediaController.setAnchorView(playButton);
                Uri video = Uri.parse(videoId);
                videoView.setVideoURI(video);
                // Returning false leaves the error unhandled, so VideoView's default error
                // handling still runs once the dialog is closed.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        if (loadingDialog != null && loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        return false;
                    }
                });
            } catch (Exception e) {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
                Log.e("Error adsad", e.getMessage());
                e.printStackTrace();
            }
            videoView.requestFocus();
            // When the video is prepared, the dialog closes and playback starts. A deferred banner
            // is loaded now that the video view has its size.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    videoView.start();
                    if(adPending)
                        loadBannerAd();
                }
            });
            //END
        } else {
            // This dialog stays open until the listener's onReady or onError calls hideProgress.
            showProgress(getString(R.string.fbplayer_loading_txt), true, 100);
            //SETUP FACEBOOK VIDEO PLAYER HERE
            facebookPlayer.setAutoPlay(true);
            facebookPlayer.setShowCaptions(false);
            facebookPlayer.setShowText(false);
            // fbvid loads with an app id taken from the "FB_APPID" preference, or its default
            // string, plus the video id. Other types pass the id first and an empty second
            // argument.
            if (facebookPlayer.getType().equalsIgnoreCase("fbvid")) {
                facebookPlayer.load(PrefsManager.getInstance(this).getString("FB_APPID", "YOUR_FACEBOOK_APP_ID"), videoId);
            } else {
                facebookPlayer.load(videoId, "");
            }
            facebookPlayer.setAutoPlayerHeight(this);
            //END
        }
    }

    /**
     * The custom buttons act only on the web player. The native player is driven by its
     * MediaController, so these taps do nothing there.
     */
    private void setupControls() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!playerType.equalsIgnoreCase("nativevid")) {
                    // The first tap flips false to true and plays. The next one pauses.
                    playToggled = !playToggled;
                    if (playToggled)
                        facebookPlayer.play();
                    else
                        facebookPlayer.pause();
                }
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!playerType.equalsIgnoreCase("nativevid")) {
                    playToggled = false;
                    facebookPlayer.stop();
                }
            }
        });
        increaseVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!playerType.equalsIgnoreCase("nativevid")) {
                    facebookPlayer.volumeUp();
                }
            }
        });
        decreaseVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!playerType.equalsIgnoreCase("nativevid")) {
                    facebookPlayer.volumeDown();
                }
            }
        });
        //Player listener
        facebookPlayer.setFacebookPlayerListener(new FacebookPlayer.PlayerListener() {
            @Override
            public void onPlaying() {

            }

            // Resetting the toggle means the next play tap starts playback instead of pausing.
            @Override
            public void onFinished() {
                playToggled = false;
            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onBuffering() {

            }

            // Closes the loading dialog opened in setupPlayer once the web player is ready.
            @Override
            public void onReady() {
                hideProgress();
            }

            // An error also closes the dialog, so a failed load does not leave the spinner
            // showing.
            @Override
            public void onError() {
                hideProgress();
            }
        });
    }
}
