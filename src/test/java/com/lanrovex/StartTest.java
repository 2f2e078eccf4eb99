/*
 * These are two Robolectric checks of how the menu starts. The first grants the storage
 * permissions before setup, then checks the application class, the image loader's state, the four
 * button labels, and that the menu stays open. The second grants nothing, answers the menu's own
 * permission request with a partial refusal, and expects the menu to finish.
 */
package com.lanrovex;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rmstudio.rules_of_exercise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theAppStartsToTheMenuWithItsButtons() {
        // Granted before the activity is built. The second test shows that an ungranted menu asks
        // for these permissions and closes when refused.
        TestSupport.grantStorage();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalApplication);
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals("Start", ((TextView) menu.findViewById(R.id.startBtn)).getText().toString());
        assertEquals("New content", ((TextView) menu.findViewById(R.id.newcontentbtn)).getText().toString());
        assertEquals("Share app", ((TextView) menu.findViewById(R.id.sharebtn)).getText().toString());
        assertEquals("Rate us", ((TextView) menu.findViewById(R.id.rateusbtn)).getText().toString());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void refusingTheStoragePermissionsClosesTheMenu() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        // This is the request the menu made during `setup`. Its `requestCode` and permissions are
        // handed back unchanged, so the menu sees an answer to its own request.
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                request.requestedPermissions);
        assertFalse(menu.isFinishing());
        // Write is granted and read is denied. One refusal out of the two is enough for the menu
        // to finish.
        menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(menu.isFinishing());
    }
}
