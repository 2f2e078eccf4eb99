/*
 * Robolectric tests of loading content from a local content server that serves a JSON file: the
 * download on first start, a manual refresh that keeps local favourites and likes, a result that
 * arrives while the menu is paused and is applied on resume, and a failed fetch that leaves stored
 * data in place. Every test except the first stores content before the menu starts, and each test
 * starts its own server, which teardown stops.
 */
package com.lanrovex;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.libwork.libcommon.data.ContentDatabase;
import com.libwork.libcommon.data.model.Category;
import com.libwork.libcommon.db.model.ChapterItem;
import com.rmstudio.rules_of_exercise.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import contentserver.ContentServer;

import static com.lanrovex.TestSupport.app;
import static com.lanrovex.TestSupport.category;
import static com.lanrovex.TestSupport.click;
import static com.lanrovex.TestSupport.item;
import static com.lanrovex.TestSupport.next;
import static com.lanrovex.TestSupport.startMenu;
import static com.lanrovex.TestSupport.store;
import static com.lanrovex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewContentTest {

    /**
     * Two root categories (parent 0) with sort weights 1 and 2, and one item in each: item 10 in
     * category 1 with 3 likes, and item 11 in category 2 with 0 likes. So "Stretching" is at index
     * 1 of the root categories, and category 2 holds a single item.
     */
    private static final String CONTENT = "{\"contentMode\": 0, \"categories\": ["
            + "{\"id\": 1, \"parentId\": 0, \"title\": \"Warming up\", \"sortWeight\": 1},"
            + "{\"id\": 2, \"parentId\": 0, \"title\": \"Stretching\", \"sortWeight\": 2}],"
            + " \"items\": [{\"id\": 10, \"categoryId\": 1, \"question\": \"Why?\", \"answer\": \"Because\", \"likes\": 3},"
            + "{\"id\": 11, \"categoryId\": 2, \"question\": \"How long?\", \"answer\": \"Long\", \"likes\": 0}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ContentServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private File contentFile() throws Exception {
        File file = folder.newFile("content.json");
        // Writes the JSON into a file of that name in the temporary folder, which the server then
        // serves.
        Files.writeString(file.toPath(), CONTENT);
        return file;
    }

    private static ContentDatabase database() {
        return ContentDatabase.getInstance(app());
    }

    /**
     * Returns the latest dialog only if it is a progress dialog, otherwise null.
     */
    private static ProgressDialog progress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog ? (ProgressDialog) dialog : null;
    }

    @Test
    public void theFirstStartFetchesTheContentThatStartShows() throws Exception {
        // Nothing is stored before this test, and starting the menu alone brings in the content;
        // the wait ends once category 2 has its item.
        server = TestSupport.serve(contentFile());
        MenuActivity menu = startMenu();
        waitFor(() -> database().getItems(2).size() == 1);

        click(menu, R.id.startBtn);
        CategoryActivity categories = next(menu, CategoryActivity.class);
        assertEquals(2, categories.<android.widget.ListView>findViewById(R.id.rv).getAdapter().getCount());
        assertEquals("Stretching", database().getCategories(0).get(1).title);
    }

    @Test
    public void newContentStoresWhatTheServerHasAndKeepsTheFavouritesAndLikes() throws Exception {
        // Item 10 is marked favourite, and item 11 is liked with 5 likes, though only category 1
        // is stored.
        ChapterItem favourite = item(10, 1, "Why?", "", "", 0);
        favourite.favorite = "true";
        ChapterItem liked = item(11, 2, "How long?", "", "", 5);
        liked.liked = "true";
        store(0, new Category[]{category(1, 0, "Warming up", "")}, favourite, liked);
        server = TestSupport.serve(contentFile());
        MenuActivity menu = startMenu();

        menu.findViewById(R.id.newcontentbtn).performClick();
        ProgressDialog dialog = progress();
        assertTrue(dialog.isShowing());
        waitFor(() -> !dialog.isShowing());
        // After the refresh, category 2 and its question exist. Item 10 keeps its favourite flag
        // but takes the server's 3 likes, while the liked item 11 keeps its own 5 and not the
        // server's 0.
        assertEquals("Stretching", database().getCategories(0).get(1).title);
        assertEquals("How long?", database().getItems(2).get(0).question);
        assertEquals("true", database().getItems(1).get(0).favorite);
        assertEquals(3, database().getItems(1).get(0).likes);
        assertEquals("true", database().getItems(2).get(0).liked);
        assertEquals(5, database().getItems(2).get(0).likes);

        // Offline, with the dialog record cleared, pressing the button shows no dialog at all.
        TestSupport.offline();
        ShadowDialog.reset();
        click(menu, R.id.newcontentbtn);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCheckThatEndsWhileTheMenuIsPausedReachesItOnResume() throws Exception {
        store(0, new Category[]{category(1, 0, "Warming up", "")}, item(10, 1, "Why?", "", "", 0));
        server = TestSupport.serve(contentFile());
        TestSupport.grantStorage();
        // `setup` takes the activity through create, start and resume, with storage already
        // granted.
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();

        controller.get().findViewById(R.id.newcontentbtn).performClick();
        ProgressDialog dialog = progress();
        // The menu is paused before the fetch ends; the wait, the short sleep and `idle` let the
        // result reach the main thread, and the dialog still shows until `resume` closes it.
        controller.pause();
        waitFor(() -> database().getItems(2).size() == 1);
        Thread.sleep(300);
        TestSupport.idle();
        assertTrue(dialog.isShowing());
        controller.resume();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFailedCheckClosesTheDialogAndKeepsTheStoredContent() throws Exception {
        store(0, new Category[]{category(1, 0, "Warming up", "")}, item(10, 1, "Why?", "", "", 0));
        // This file is never created, so the server has nothing to serve, and the fetch fails.
        server = TestSupport.serve(new File(folder.getRoot(), "missing.json"));
        MenuActivity menu = startMenu();

        click(menu, R.id.newcontentbtn);
        ProgressDialog dialog = progress();
        waitFor(() -> !dialog.isShowing());
        // The stored category and item are still there after the failure, and the menu stays open.
        assertEquals(1, database().getCategories(0).size());
        assertEquals("Why?", database().getItems(1).get(0).question);
        assertFalse(menu.isFinishing());
    }
}
