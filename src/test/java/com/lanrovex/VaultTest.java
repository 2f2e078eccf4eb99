/*
 * One scenario runs through the vault screen, each step relying on the state the step before left
 * behind. It seeds one category and one vault note, serves an empty file, and walks from the menu
 * through the category screen to the vault. There it cancels one add and confirms another, waits
 * for the server to receive that entry and for the confirmation toast, shares the entry, and
 * deletes the seeded note. The row positions used later (0 for the seeded note, 1 for the added
 * one) depend on the order of these steps.
 */
package com.lanrovex;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.libwork.libcommon.data.ContentDatabase;
import com.libwork.libcommon.data.model.Category;
import com.rmstudio.rules_of_exercise.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import contentserver.ContentServer;

import static com.lanrovex.TestSupport.app;
import static com.lanrovex.TestSupport.category;
import static com.lanrovex.TestSupport.click;
import static com.lanrovex.TestSupport.idle;
import static com.lanrovex.TestSupport.next;
import static com.lanrovex.TestSupport.startMenu;
import static com.lanrovex.TestSupport.store;
import static com.lanrovex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    /**
     * A fresh folder is made for each test and removed afterwards. `newFile` in it gives an empty
     * file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call builds a new row view from the adapter rather than returning the one on screen.
     * Clicks on its buttons reach whatever listeners the adapter sets when it builds rows.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * This expects the latest dialog's view to be a group whose first two children are edit
     * fields, text first and then link. Any other layout makes the casts throw.
     */
    private static void fillAndPress(String text, String link, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(text);
        ((EditText) fields.getChildAt(1)).setText(link);
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void theVaultAddsSubmitsSharesAndDeletesEntries() throws Exception {
        store(0, new Category[]{category(1, 0, "All", "")});
        // The note is seeded with an empty link, so the vault opens with one row.
        ContentDatabase.getInstance(app()).addVaultItem("My first note", "");
        ContentServer server = TestSupport.serve(folder.newFile());
        try {
            MenuActivity menu = startMenu();
            click(menu, R.id.startBtn);
            CategoryActivity categories = next(menu, CategoryActivity.class);
            click(categories, R.id.myvault_btn);
            MyVaultActivity vault = next(categories, MyVaultActivity.class);
            assertEquals("My vault", ((TextView) vault.findViewById(R.id.currentqtv)).getText().toString());
            assertEquals(1, vault.<ListView>findViewById(R.id.vault_items_listView).getAdapter().getCount());

            click(vault, R.id.addnewitembtn);
            // Cancelling after typing text stores nothing, and the count stays at 1.
            fillAndPress("Ignored", "", AlertDialog.BUTTON_NEGATIVE);
            assertEquals(1, ContentDatabase.getInstance(app()).getVaultItems().size());

            click(vault, R.id.addnewitembtn);
            fillAndPress("Knees over toes", "http://example.org/knees", AlertDialog.BUTTON_POSITIVE);
            ListView list = vault.findViewById(R.id.vault_items_listView);
            // The confirmed entry is appended after the seeded one, at position 1.
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("Knees over toes", ((TextView) row(list, 1).findViewById(R.id.mv_itemtextqview)).getText().toString());
            // The link is kept in the item's `answer`, and the text in its `question` (checked
            // after the delete below).
            assertEquals("http://example.org/knees", ContentDatabase.getInstance(app()).getVaultItems().get(1).answer);
            // The submission reaches the server off the main thread, so the test polls instead of
            // asserting at once.
            waitFor(() -> server.submissions().size() == 1);
            assertEquals("Knees over toes", server.submissions().get(0).get("text"));
            assertEquals("http://example.org/knees", server.submissions().get(0).get("link"));
            // Moves the paused main-looper clock forward 2 s, running delayed tasks that `idle`
            // alone would leave waiting, before waiting for the toast.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            waitFor(() -> vault.getString(R.string.contentreceived_bntext).equals(ShadowToast.getTextOfLatestToast()));

            row(list, 1).findViewById(R.id.mv_shareitem_btn).performClick();
            ClipboardManager clipboard = (ClipboardManager) vault.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard gets the text, a space, and the app URL string. The chooser's inner
            // intent carries only the text.
            assertEquals("Knees over toes " + vault.getString(R.string.apphttp_url),
                    clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            Intent chooser = shadowOf(vault).getNextStartedActivity();
            assertEquals("Knees over toes", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

            // Deleting row 0 removes the seeded note, leaving the added entry first. The list is
            // then looked up again.
            row(list, 0).findViewById(R.id.mv_deleteitem_btn).performClick();
            list = vault.findViewById(R.id.vault_items_listView);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("Knees over toes", ContentDatabase.getInstance(app()).getVaultItems().get(0).question);
            assertEquals(vault.getString(R.string.contentremoved_bntext), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}
