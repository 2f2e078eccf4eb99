/*
 * Static helpers shared by the Robolectric tests. They seed the content database, start the
 * content server and store its URL in the app's preferences, grant permissions, start and advance
 * screens, and wait for background work. Callers seed content and call `serve` before `startMenu`,
 * so the menu is built with that state in place. The helpers that start or click screens end with
 * `idle`, because main-looper tasks only run when the looper is advanced.
 */
package com.lanrovex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import com.libwork.libcommon.Constants;
import com.libwork.libcommon.PrefsManager;
import com.libwork.libcommon.data.ContentDatabase;
import com.libwork.libcommon.data.model.Category;
import com.libwork.libcommon.db.model.ChapterItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: permissions, stored content, the content server, screens and waiting. */
class TestSupport {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Granted on the application's shadow, so they apply to every activity built afterwards in the
     * same test.
     */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * `setup` takes the menu through create, start and resume. `idle` then runs the main-thread
     * work that those steps posted, so the caller gets a settled screen.
     */
    static MenuActivity startMenu() {
        grantStorage();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idle();
        return menu;
    }

    /**
     * `sortWeight` is the id cast to int: id 3 gives weight 3. An id above `Integer.MAX_VALUE`
     * would wrap around.
     */
    static Category category(long id, long parentId, String title, String imageUrl) {
        Category category = new Category();
        category.id = id;
        category.parentId = parentId;
        category.title = title;
        category.imageUrl = imageUrl;
        category.sortWeight = (int) id;
        return category;
    }

    static ChapterItem item(long id, long categoryId, String question, String answer, String content, int likes) {
        ChapterItem item = new ChapterItem();
        item.id = id;
        item.categoryId = categoryId;
        item.question = question;
        item.answer = answer;
        item.content = content;
        item.likes = likes;
        return item;
    }

    /**
     * Categories come as an array and items as varargs. Leaving the items out stores an empty item
     * list, and `contentMode` is passed through as given.
     */
    static void store(int contentMode, Category[] categories, ChapterItem... items) {
        ContentDatabase.getInstance(app()).storeContent(contentMode, Arrays.asList(categories), Arrays.asList(items));
    }

    /** Serves the file with the content server replacement, and points the app at it. */
    static ContentServer serve(File content) {
        ContentServer server = new ContentServer(content);
        int port = server.start(0);
        PrefsManager.getInstance(app()).putString(Constants.SERVER_URL_KEY, "http://127.0.0.1:" + port + "/");
        return server;
    }

    static void offline() {
        // With no active network info, `getActiveNetworkInfo` returns null, which the app sees as
        // being offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static void idle() {
        // This runs the main-looper tasks that are due now without moving the clock. Delayed tasks
        // need `idleFor`, as `VaultTest` does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void clickRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // The row view is built fresh from the adapter, not taken from the screen. The position is
        // passed as both position and id, so a listener reading the id gets the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The screen that the activity started last, which must be of that type, started in turn. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // `getNextStartedActivity` removes the intent it returns. Calling `next` twice for one
        // start fails the second time on the null check.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built with the started intent, so its extras reach the new screen. The
        // `from` activity is not paused or stopped.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * The condition is checked before any sleep, so a condition that is already true returns at
     * once. Otherwise this polls every 20 ms, running main-looper tasks between checks so that
     * results posted from background threads get delivered. The test fails once a false check
     * comes more than 10 s after the start.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
