/*
 * Static helpers for the app's screens: links and the store, dialogs, network and layout checks, a
 * persistent user id, fullscreen ad pacing and content-server calls. Ad pacing keeps a request
 * count in static fields that every screen shares for the life of the process, while AdManager
 * does the loading and showing. Server calls build their address with getServerUrl and run the
 * blocking httpRequest on a new thread. They hand the answer back on the main thread.
 */
package com.libwork.libcommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;

import com.facebook.appevents.AppEventsLogger;
import com.lanrovex.GlobalApplication;
import com.rmstudio.rules_of_exercise.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/** The app's utilities: links, sharing, network, screen sizes, the content server, and ad pacing. */
public class CommonUtils {

    private static final String TAG = "CommonUtils";
    /**
     * One fullscreen ad is shown per this many requests. The setter keeps it at 1 or more, so the
     * modulo in showFullscreenAd never divides by zero.
     */
    private static int fullscreenAdFrequency = 1;
    private static int fullscreenAdRequests = 0;

    public static AppEventsLogger getEventLogger(Context context) {
        return AppEventsLogger.newLogger(context);
    }

    /** A random id made on first use and kept in the preferences. */
    public static String getUserId(Context context) {
        PrefsManager prefs = PrefsManager.getInstance(context);
        // An empty stored value means no id yet; the new id is saved, so later calls return the
        // same one.
        String id = prefs.getString("USER_ID", "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            prefs.putString("USER_ID", id);
        }
        return id;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isUrl(String text) {
        // Needs an http or https address that also matches the web URL pattern; null gives false.
        return text != null && URLUtil.isNetworkUrl(text) && Patterns.WEB_URL.matcher(text).matches();
    }

    public static boolean isHtml(String text) {
        // True when the text holds anything tag-like: "<", then a letter, "/" or "!", then ">".
        // For example "a <b> c" matches and "1 < 2" does not; (?s) lets the match span line
        // breaks.
        return text != null && text.matches("(?s).*<[a-zA-Z/!][^>]*>.*");
    }

    public static String getShareSubject(Context context) {
        return context.getString(R.string.app_name);
    }

    public static String getMoreAppsUrl(Context context, String storeName) {
        return "https://play.google.com/store/apps/developer?id=" + Uri.encode(storeName);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Marks the rating as given and opens the app's store page. */
    public static void rateApp(Activity activity) {
        PrefsManager.getInstance(activity).putBoolean("USER_RATE_GIVEN", true);
        // The market URL resource is a format string, and the package name fills its placeholder.
        openUrl(activity, String.format(activity.getString(R.string.appirator_market_url), activity.getPackageName()));
    }

    /** Asks whether to leave; yes finishes the activity. No ad is shown in the dialog here, so its placement goes unused. */
    public static void showExitDialog(final Activity activity, String nativeAdPlacementId) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.exit_title)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    /** Runs the task once the view has been laid out, so its measured sizes are known. */
    public static void runAfterLayout(final View view, final Runnable task) {
        if (view.isLaidOut()) {
            // When the view is already laid out, the task is still posted, so it runs after the
            // current work instead of inside the caller.
            view.post(task);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the task runs once even though layout
                // passes repeat.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                task.run();
            }
        });
    }

    public static int dpToPx(Context context, float dp) {
        // Example: 16 dp at density 2.75 gives 44 pixels.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** A folder of that name in the app's external storage, made when missing. */
    public static String getStoragePath(String folderName) {
        File folder = new File(GlobalApplication.getAppContext().getExternalFilesDir(null), folderName);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    // Ads: the pacing is decided here, the showing is left to the ad layer.

    public static void initAds(Activity activity) {
        AdManager.initialize(activity);
    }

    public static void setFullscreenAdFrequency(int frequency) {
        fullscreenAdFrequency = Math.max(1, frequency);
    }

    /** Every frequency-th request shows a fullscreen ad. */
    public static void showFullscreenAd(Activity activity) {
        fullscreenAdRequests++;
        // Example: with frequency 3, the 3rd, 6th and 9th requests show an ad and the others only
        // count.
        if (fullscreenAdRequests % fullscreenAdFrequency == 0) {
            AdManager.showFullscreenAd(activity);
        }
    }

    public static boolean shouldShowAdImmediately(String content) {
        // The content asks for an immediate ad by containing the marker "&show-ad&", with both
        // ampersands.
        return content != null && content.contains("&show-ad&");
    }

    public static void onScreenChange(Activity activity) {
        // Each screen change counts as one fullscreen ad request.
        showFullscreenAd(activity);
    }

    public static void onScreenReady(Activity activity) {
        AdManager.loadFullscreenAd(activity);
    }

    public static void onScreenResume(Activity activity) {
        AdManager.resumeAds(activity);
    }

    // The content server.

    /** The content server's address, ending with "/": the preference, else its resource default. */
    public static String getServerUrl(Context context) {
        String url = PrefsManager.getInstance(context).getString(Constants.SERVER_URL_KEY,
                context.getString(R.string.content_server_url));
        return url.endsWith("/") ? url : url + "/";
    }

    /** GETs the url, or POSTs form when it is not null, and returns the answer's body; a non-2xx answer throws. */
    public static String httpRequest(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // A non-null form turns the request into a POST, even when the form is empty.
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                // A bad status throws the same IOException type as a network failure, so callers
                // handle both alike.
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The whole body is read into memory and decoded as UTF-8.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * POSTs the named values (name, value, name, value...) to path on the content server, off the
     * main thread; the callback, if any, gets the answer (null on failure) on the main thread.
     */
    public static void postToServer(Context context, final String path, final ResultCallback<String> callback,
                                    final String... namesAndValues) {
        // The address is worked out on the calling thread, before the work moves off it.
        final String url = getServerUrl(context) + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = null;
                try {
                    StringBuilder form = new StringBuilder();
                    // Pairs are joined as name=value with "&". Values are URL-encoded, a null
                    // value becomes empty, names are used as given, and an odd last name is
                    // dropped. Example: ("q", "a b", "id", null) gives "q=a+b&id=".
                    for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                        form.append(form.length() > 0 ? "&" : "").append(namesAndValues[i]).append('=')
                                .append(URLEncoder.encode(namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1], "UTF-8"));
                    }
                    answer = httpRequest(url, form.toString());
                } catch (IOException e) {
                    // A failure is logged, and the callback then gets null.
                    Log.w(TAG, "POST " + url + " failed", e);
                }
                if (callback != null) {
                    final String result = answer;
                    // The answer is posted to the main looper so the callback can touch views.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }
}
