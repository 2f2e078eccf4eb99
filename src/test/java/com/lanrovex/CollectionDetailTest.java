/*
 * Robolectric tests that go from the category list into the collection and detail screens and
 * check likes, favourites, paging, sharing, rating and the answer reveal against the stored items
 * and a local content server. Every test starts from the same setup: one category holding three
 * items with 5, 0 and 1 likes, a server over an empty temporary file, and the menu's start button
 * already pressed so that `categories` holds the category screen. The helpers re-read items from
 * the database by id, build list rows fresh from the adapter, read text views and push the main
 * looper's clock forward.
 */
package com.lanrovex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.libwork.libcommon.data.ContentDatabase;
import com.libwork.libcommon.data.model.Category;
import com.libwork.libcommon.db.model.ChapterItem;
import com.rmstudio.rules_of_exercise.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import contentserver.ContentServer;

import static com.lanrovex.TestSupport.app;
import static com.lanrovex.TestSupport.category;
import static com.lanrovex.TestSupport.click;
import static com.lanrovex.TestSupport.clickRow;
import static com.lanrovex.TestSupport.idle;
import static com.lanrovex.TestSupport.item;
import static com.lanrovex.TestSupport.next;
import static com.lanrovex.TestSupport.startMenu;
import static com.lanrovex.TestSupport.store;
import static com.lanrovex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CollectionDetailTest {

    /**
     * Gives each test its own file for the server, and removes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stopped in teardown, and also stopped partway through the first test so that a vote fails.
     */
    private ContentServer server;
    private CategoryActivity categories;

    @Before
    public void openCategories() throws Exception {
        // The last argument of each item is its like count, so item 10 starts at 5, item 11 at 0
        // and item 12 at 1; the later assertions count from these values, for example 5 becoming
        // 6.
        store(0, new Category[]{category(1, 0, "Stretching", "")},
                item(10, 1, "First", "Answer one", "", 5), item(11, 1, "Second", "Answer two", "", 0),
                item(12, 1, "Third", "Answer three", "", 1));
        // `newFile` creates an empty file, so the server has no content to hand out; these tests
        // only need it for votes.
        server = TestSupport.serve(folder.newFile());
        MenuActivity menu = startMenu();
        click(menu, R.id.startBtn);
        // `next` returns the activity started from the given one, here the category screen, which
        // every test opens further from.
        categories = next(menu, CategoryActivity.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Reads category 1 again on every call so it sees writes made after a click; returns null if
     * no item in that category has the id.
     */
    private static ChapterItem stored(long id) {
        for (ChapterItem item : ContentDatabase.getInstance(app()).getItems(1)) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Asks the adapter for a new view with no recycled view, so the row reflects the adapter's
     * current data; the test calls this again after each change instead of keeping an old row.
     */
    private static View row(CollectionActivity collection, int position) {
        ListView list = collection.findViewById(R.id.chapter_items_listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Runs main-looper tasks due within that many seconds of simulated time, so delayed work
     * posted by a click runs without real waiting.
     */
    private static void waitForDelay(int seconds) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theCollectionListsLikesAndTogglesFavourites() throws Exception {
        clickRow(categories, R.id.rv, 0);
        CollectionActivity collection = next(categories, CollectionActivity.class);
        View first = row(collection, 0);
        assertEquals("First", text(first, R.id.itemtextview));
        // The like count appears as the text of the like button.
        assertEquals("5", text(first, R.id.likeitem_btn));

        clickRow(collection, R.id.chapter_items_listView, 1);
        next(collection, DetailActivity.class);
        // Opening row 1 puts the tapped item into the shared page data, so its question is
        // "Second".
        assertEquals("Second", com.lanrovex.utils.AppConfigHolder.getInstance(collection).getPageData().question);

        // A like first shows a dialog; after two simulated seconds the write lands, the count goes
        // from 5 to 6, the button is disabled and the server has counted one vote for item 10.
        first.findViewById(R.id.likeitem_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForDelay(2);
        waitFor(() -> "true".equals(stored(10).liked));
        assertEquals("6", text(row(collection, 0), R.id.likeitem_btn));
        assertFalse(row(collection, 0).findViewById(R.id.likeitem_btn).isEnabled());
        assertEquals(6, stored(10).likes);
        assertEquals(1, server.votes("10"));

        // With the server stopped, liking item 12 ends in the not-collected toast, and the item
        // stays unliked with its count still 1.
        server.stop();
        row(collection, 2).findViewById(R.id.likeitem_btn).performClick();
        waitForDelay(2);
        waitFor(() -> collection.getString(R.string.votenotecollected_bntext).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("false", stored(12).liked);
        assertEquals("1", text(row(collection, 2), R.id.likeitem_btn));

        // Offline, a like on item 11 changes nothing: still unliked and still 0.
        TestSupport.offline();
        row(collection, 1).findViewById(R.id.likeitem_btn).performClick();
        waitForDelay(2);
        assertEquals("false", stored(11).liked);
        assertEquals("0", text(row(collection, 1), R.id.likeitem_btn));

        // The favourites button opens a collection that lists only favourites; removing the only
        // favourite there empties that list at once.
        row(collection, 1).findViewById(R.id.favitem_btn).performClick();
        assertEquals("true", stored(11).favorite);
        click(categories, R.id.myfav_btn);
        CollectionActivity favourites = next(categories, CollectionActivity.class);
        assertEquals("Second", text(row(favourites, 0), R.id.itemtextview));
        row(favourites, 0).findViewById(R.id.favitem_btn).performClick();
        assertEquals("false", stored(11).favorite);
        assertEquals(0, favourites.<ListView>findViewById(R.id.chapter_items_listView).getAdapter().getCount());
    }

    /**
     * Opens category 0 and then the collection row at `position`, returning the detail screen that
     * the row starts.
     */
    private DetailActivity openDetail(int position) {
        clickRow(categories, R.id.rv, 0);
        CollectionActivity collection = next(categories, CollectionActivity.class);
        clickRow(collection, R.id.chapter_items_listView, position);
        return next(collection, DetailActivity.class);
    }

    @Test
    public void theDetailMovesWithinTheListAndLikesAndFavourites() throws Exception {
        DetailActivity detail = openDetail(1);
        // The header is the 1-based position in brackets followed by the category title, so
        // position 1 shows "[ 2 ] Stretching".
        assertEquals("[ 2 ] Stretching", text(detail.getWindow().getDecorView(), R.id.currentqtv));
        assertEquals("Second", text(detail.getWindow().getDecorView(), R.id.questionTextView));

        // Item 3 is the last item, so next is disabled there; two steps back reach item 1, where
        // prev is disabled.
        click(detail, R.id.next_btn);
        assertEquals("[ 3 ] Stretching", text(detail.getWindow().getDecorView(), R.id.currentqtv));
        assertFalse(detail.findViewById(R.id.next_btn).isEnabled());
        click(detail, R.id.prev_btn);
        click(detail, R.id.prev_btn);
        assertEquals("First", text(detail.getWindow().getDecorView(), R.id.questionTextView));
        assertFalse(detail.findViewById(R.id.prev_btn).isEnabled());

        // Paging on right after the like still records it for item 10 (5 to 6, one vote), while
        // item 11 stays unliked and the button now shows its count of 0.
        click(detail, R.id.det_likeitem_btn);
        click(detail, R.id.next_btn);
        waitForDelay(2);
        waitFor(() -> "true".equals(stored(10).liked));
        assertEquals(6, stored(10).likes);
        assertEquals("false", stored(11).liked);
        assertEquals("0", text(detail.getWindow().getDecorView(), R.id.det_likeitem_btn));
        assertEquals(1, server.votes("10"));
        click(detail, R.id.det_favitem_btn);
        assertEquals("true", stored(11).favorite);
    }

    @Test
    public void theDetailSharesRatesAndShowsTheAnswer() {
        DetailActivity detail = openDetail(0);
        click(detail, R.id.det_shareitem_btn);
        // Share copies the question, the app URL and the default tag, joined by single spaces, to
        // the clipboard.
        String text = "First " + detail.getString(R.string.apphttp_url) + " " + detail.getString(R.string.defaulttag);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(edit).getView()).setText("Edited");
        // The text edited in the share dialog, not the copied text, becomes the extra text of the
        // intent wrapped in the chooser.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals("Edited", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        click(detail, R.id.det_appshareitem_btn);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(detail).getNextStartedActivity().getAction());
        // Rating opens the store page for the package and records `USER_RATE_GIVEN` in
        // `app_prefs`.
        click(detail, R.id.det_rateitem_btn);
        assertEquals("market://details?id=" + detail.getPackageName(), shadowOf(detail).getNextStartedActivity().getDataString());
        assertTrue(app().getSharedPreferences("app_prefs", 0).getBoolean("USER_RATE_GIVEN", false));

        TextView answer = detail.findViewById(R.id.answerTextView);
        // The first press shows a warning dialog whose ad holder has an image as its first child;
        // confirming it shows the answer.
        click(detail, R.id.seeans_btn);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(((android.view.ViewGroup) warning.findViewById(R.id.adFrameLayoutHolder)).getChildAt(0)
                instanceof android.widget.ImageView);
        warning.findViewById(R.id.seeanswerbtn).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals("Answer one", answer.getText().toString());

        // Moving to the next item hides the answer again; after five simulated seconds, one press
        // on the button shows it with no confirm step.
        click(detail, R.id.next_btn);
        assertEquals(View.INVISIBLE, answer.getVisibility());
        waitForDelay(5);
        click(detail, R.id.seeans_btn);
        assertEquals(View.VISIBLE, answer.getVisibility());
    }

    @Test
    public void anItemWithoutAnAnswerUsesThePlainScreen() {
        // Stores items that have empty answers; the detail screen for such an item has no
        // see-answer button, but it still shows the question.
        store(0, new Category[]{category(1, 0, "Stretching", "")}, item(10, 1, "First", "", "", 0),
                item(11, 1, "Second", "", "", 0));
        DetailActivity detail = openDetail(0);
        assertNull(detail.findViewById(R.id.seeans_btn));
        assertEquals("First", text(detail.getWindow().getDecorView(), R.id.questionTextView));
    }
}
