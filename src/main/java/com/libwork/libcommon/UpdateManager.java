package com.libwork.libcommon;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.libwork.libcommon.data.ContentDatabase;
import com.libwork.libcommon.data.model.Category;
import com.libwork.libcommon.db.model.ChapterItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fetches the content from the content server and stores it. The screen that starts it becomes its
 * listener; while that screen is paused or stopped, the end of a check waits for it to come back.
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    private static UpdateManager instance;

    /**
     * Checks run one at a time, in submission order, off the main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private UpdateListener listener;
    private boolean listening;
    private boolean finishPending;
    private Future<?> check;

    /**
     * Synchronized so that two first calls at once still make a single instance.
     */
    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /** Attaches the screen, lets it place its ads, and fetches the content when none is stored yet. */
    public void init(Activity activity) {
        attach(activity);
        // Set before anything else so that a finish arriving right away is delivered rather than
        // held.
        listening = true;
        if (listener != null) {
            listener.onShowAds();
        }
        // The first load runs without notify, so the listener hears no started or finished for it.
        if (ContentDatabase.getInstance(activity).isEmpty()) {
            checkForNewContent(activity, false);
        }
    }

    /**
     * Fetches and stores the content off the main thread. With notify, the listener hears
     * onCheckingStarted now and onCheckingFinished on the main thread when the check ends, whether
     * it succeeded or not. A check already in flight is not started twice.
     */
    public void checkForNewContent(Activity activity, final boolean notify) {
        attach(activity);
        // A running check makes this call return, and its notify is dropped. The screen attached
        // above still hears that check's finish if that check had notify.
        if (check != null && !check.isDone()) {
            return;
        }
        if (notify && listener != null) {
            listener.onCheckingStarted();
        }
        // The task keeps only the application context, so it does not hold the screen.
        final Context context = activity.getApplicationContext();
        check = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    store(context, CommonUtils.httpRequest(CommonUtils.getServerUrl(context) + "content", null));
                } catch (Exception e) {
                    Log.w(TAG, "content check failed", e);
                }
                // destroy cancels the check with an interrupt; an interrupted check posts nothing.
                if (!Thread.currentThread().isInterrupted()) {
                    // Listener calls must happen on the main thread, where start, pause and the
                    // other screen calls arrive.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            finished(notify);
                        }
                    });
                }
            }
        });
    }

    public void start() {
        listening = true;
        // listening has to be true before a held finish is delivered.
        deliverPending();
    }

    public void resume(Activity activity) {
        // The resuming screen becomes the listener if it is an UpdateListener.
        attach(activity);
        listening = true;
        deliverPending();
    }

    public void pause() {
        listening = false;
    }

    public void stop() {
        listening = false;
    }

    /** The screen goes away: its check in flight is cancelled and it hears nothing more. */
    public void destroy(Activity activity) {
        // Only the current listener's destroy cancels the check; an older screen's destroy leaves
        // the check and the listener alone.
        if (listener == activity) {
            if (check != null) {
                check.cancel(true);
            }
            listener = null;
            listening = false;
            // Dropped so that a later screen does not hear the end of this screen's check.
            finishPending = false;
        }
    }

    private void attach(Activity activity) {
        // A screen that is not an UpdateListener leaves the previous listener in place.
        if (activity instanceof UpdateListener) {
            listener = (UpdateListener) activity;
        }
    }

    private void finished(boolean notify) {
        // Checks without notify never reach the listener.
        if (!notify) {
            return;
        }
        if (listening && listener != null) {
            listener.onCheckingFinished();
        } else {
            // Only one finish is held, so several ended checks are delivered as a single
            // onCheckingFinished.
            finishPending = true;
        }
    }

    private void deliverPending() {
        // listening is not checked here because both callers set it just before.
        if (finishPending && listener != null) {
            finishPending = false;
            listener.onCheckingFinished();
        }
    }

    /**
     * A missing "categories" or "items" array stores an empty list, which clears that table. An
     * entry without "id" throws, and nothing is stored. A missing "contentMode" stores 0.
     */
    private static void store(Context context, String body) throws JSONException {
        JSONObject content = new JSONObject(body);
        List<Category> categories = new ArrayList<Category>();
        JSONArray array = content.optJSONArray("categories");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Category category = new Category();
            category.id = json.getLong("id");
            category.parentId = json.optLong("parentId", 0);
            category.title = json.optString("title");
            category.imageUrl = json.optString("imageUrl");
            category.sortWeight = json.optInt("sortWeight", 0);
            category.content = json.optString("content");
            categories.add(category);
        }
        List<ChapterItem> items = new ArrayList<ChapterItem>();
        array = content.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            ChapterItem item = new ChapterItem();
            item.id = json.getLong("id");
            item.categoryId = json.optLong("categoryId", 0);
            item.question = json.optString("question");
            item.answer = json.optString("answer");
            item.content = json.optString("content");
            item.likes = json.optInt("likes", 0);
            items.add(item);
        }
        ContentDatabase.getInstance(context).storeContent(content.optInt("contentMode", 0), categories, items);
    }
}
