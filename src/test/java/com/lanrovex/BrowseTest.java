/*
 * Drives the category screens under Robolectric against content put in place through
 * TestSupport.store, and checks which screen each click opens and what its list shows. Each
 * scenario starts from the menu's start button and follows the screens that the clicks open,
 * reading row texts straight from the list adapters and titles from the currentqtv view. Together
 * the cases cover the category tree, the choice of viewer from an item's link, the collection and
 * share paths, content mode 1's flat list and the three shortcut lists.
 */
package com.lanrovex;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.libwork.libcommon.data.model.Category;
import com.rmstudio.rules_of_exercise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.lanrovex.TestSupport.category;
import static com.lanrovex.TestSupport.click;
import static com.lanrovex.TestSupport.clickRow;
import static com.lanrovex.TestSupport.item;
import static com.lanrovex.TestSupport.next;
import static com.lanrovex.TestSupport.startMenu;
import static com.lanrovex.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Goes from the menu to the root category screen, the entry point that most cases here share.
     */
    private static CategoryActivity startCategories() {
        MenuActivity menu = startMenu();
        click(menu, R.id.startBtn);
        return next(menu, CategoryActivity.class);
    }

    /**
     * Builds each row's view from the adapter with no recycled view and reads its textId view, so
     * the texts come back in adapter order.
     */
    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static String title(android.app.Activity screen) {
        return ((TextView) screen.findViewById(R.id.currentqtv)).getText().toString();
    }

    @Test
    public void startOpensTheRootCategoriesAndACategoryWithChildrenOpensTheNextLevel() {
        // Categories 1 and 2 are roots with parent 0, and 3 sits under 2; only Advanced has an
        // image URL, so only its image layout is visible.
        store(0, new Category[]{category(1, 0, "Basics", ""), category(2, 0, "Advanced", "file:///nowhere/advanced.png"),
                category(3, 2, "Legs", "")});
        CategoryActivity root = startCategories();
        ListView list = root.findViewById(R.id.rv);

        assertEquals("Chapters", title(root));
        assertEquals(List.of("Basics", "Advanced"), rows(list, R.id.song_title));
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.categoryImageLayout).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.categoryImageLayout).getVisibility());

        // Advanced has a child, so its row opens another category screen, titled with its name,
        // instead of a viewer.
        clickRow(root, R.id.rv, 1);
        CategoryActivity level2 = next(root, CategoryActivity.class);
        assertEquals("Advanced", title(level2));
        assertEquals(List.of("Legs"), rows(level2.findViewById(R.id.rv), R.id.song_title));
    }

    @Test
    public void aCategoryWithOneItemOpensTheViewerThatItsLinkPicks() {
        // links and viewers pair by index: each category holds one item, and its link should pick
        // viewers[i].
        String[] links = {"tube-abc", "video-http://host/v.mp4", "fbvid-1-fbvid", "tubevid-2", "nativevid-http://host/v.mp4",
                "http://host/doc.pdf", "https://example.org/page.html", "plain text"};
        String[] viewers = {"YoutubeWebViewActivity", "VideoViewActivity", "ViewPlayerActivity", "ViewPlayerActivity",
                "ViewPlayerActivity", "PDFViewActivity", "WebViewActivity", "CollectionActivity"};
        Category[] categories = new Category[links.length];
        com.libwork.libcommon.db.model.ChapterItem[] items = new com.libwork.libcommon.db.model.ChapterItem[links.length];
        for (int i = 0; i < links.length; i++) {
            categories[i] = category(i + 1, 0, "C" + i, "");
            items[i] = item(100 + i, i + 1, "Q" + i, "", links[i], 0);
        }
        store(0, categories, items);
        CategoryActivity root = startCategories();

        for (int i = 0; i < links.length; i++) {
            clickRow(root, R.id.rv, i);
            Intent started = shadowOf(root).getNextStartedActivity();
            // The link is the assertion message, so a failure names the link that picked the wrong
            // screen.
            assertEquals(links[i], "com.lanrovex." + viewers[i], started.getComponent().getClassName());
            // Every link but the last, plain text, is expected as the page content; the last opens
            // the collection and is not checked here.
            if (i < links.length - 1) {
                assertEquals(links[i], com.lanrovex.utils.AppConfigHolder.getInstance(root).getPageData().content);
            }
        }
    }

    @Test
    public void severalItemsOpenTheCollectionAndNoItemsMakeShareText() {
        // Stretching gets two items and Empty none, so the two rows take the collection path and
        // the share path.
        store(0, new Category[]{category(1, 0, "Stretching", ""), category(2, 0, "Empty", "")},
                item(10, 1, "First question", "", "", 0), item(11, 1, "Second question", "", "", 0));
        CategoryActivity root = startCategories();

        clickRow(root, R.id.rv, 0);
        CollectionActivity collection = next(root, CollectionActivity.class);
        assertEquals("Stretching", title(collection));
        assertEquals(List.of("First question", "Second question"),
                rows(collection.findViewById(R.id.chapter_items_listView), R.id.itemtextview));

        clickRow(root, R.id.rv, 1);
        // The share text is the category title, the app URL and the default tag joined by spaces;
        // it is on the clipboard before any button is pressed.
        String text = "Empty " + root.getString(R.string.apphttp_url) + " " + root.getString(R.string.defaulttag);
        ClipboardManager clipboard = (ClipboardManager) root.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(dialog).getView()).setText(text + " edited");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent chooser = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(text + " edited", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(text + " edited", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void contentModeOneStartsFromTheFlatList() {
        // In mode 1 the start button skips the categories: a lone item opens its viewer at once,
        // here the one that a tube- link picks.
        store(1, new Category[0], item(10, 0, "Only", "", "tube-xyz", 0));
        MenuActivity menu = startMenu();
        click(menu, R.id.startBtn);
        assertEquals("com.lanrovex.YoutubeWebViewActivity", shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Storing again while the menu stays open shows that the next click reads the new content,
        // where two items now open the collection.
        store(1, new Category[0], item(10, 0, "One", "", "", 0), item(11, 0, "Two", "", "", 0));
        click(menu, R.id.startBtn);
        CollectionActivity collection = next(menu, CollectionActivity.class);
        assertEquals(List.of("One", "Two"), rows(collection.findViewById(R.id.chapter_items_listView), R.id.itemtextview));
    }

    @Test
    public void theShortcutsListTopFiftyFavouritesAndOpenTheVault() {
        // The last argument of item sets the like count, as the top list's order 9, 2, 1 shows;
        // this item is also marked as a favourite.
        com.libwork.libcommon.db.model.ChapterItem favourite = item(12, 1, "Loved", "", "", 1);
        favourite.favorite = "true";
        store(0, new Category[]{category(1, 0, "All", "")},
                item(10, 1, "Few likes", "", "", 2), item(11, 1, "Most likes", "", "", 9), favourite);
        CategoryActivity root = startCategories();
        assertEquals(View.VISIBLE, root.findViewById(R.id.actionbtns).getVisibility());

        click(root, R.id.toplist_btn);
        CollectionActivity top = next(root, CollectionActivity.class);
        assertEquals("Top 50", title(top));
        // The top list holds all three items with the most likes first, while the favourites list
        // holds only the item marked "true".
        assertEquals(List.of("Most likes", "Few likes", "Loved"), rows(top.findViewById(R.id.chapter_items_listView), R.id.itemtextview));

        click(root, R.id.myfav_btn);
        CollectionActivity favourites = next(root, CollectionActivity.class);
        assertEquals("My favourites", title(favourites));
        assertEquals(List.of("Loved"), rows(favourites.findViewById(R.id.chapter_items_listView), R.id.itemtextview));

        click(root, R.id.myvault_btn);
        assertEquals("My vault", title(next(root, MyVaultActivity.class)));
    }
}
