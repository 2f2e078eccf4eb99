package com.lanrovex;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.libwork.libcommon.AdManager;

import java.util.List;

/**
 * Base of every screen: gives each one its ad manager and asks for runtime permissions with a
 * callback.
 */
public class BaseActivity extends Activity {

    private static final int PERMISSION_REQUEST_CODE = 7001;

    private AdManager adManager;
    private PermissionCallback permissionCallback;

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * Made on first use and kept for the activity's life, so every caller on this screen shares
     * one AdManager.
     */
    public AdManager getAdManager() {
        if (adManager == null) {
            adManager = new AdManager(this);
        }
        return adManager;
    }

    /**
     * Asks for the given permissions. An empty list means all are held, and onGranted runs at once;
     * otherwise the user's answer runs onGranted when every permission was granted, else onDenied.
     */
    public void requestPermissions(List<String> permissions, PermissionCallback callback) {
        if (permissions.isEmpty()) {
            callback.onGranted();
            return;
        }
        // Only one request is tracked at a time. A second call before the answer replaces this
        // callback, so the first caller never hears back.
        permissionCallback = callback;
        requestPermissions(permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || permissionCallback == null) {
            return;
        }
        // The callback is cleared before it runs, so a repeated or late result with the same code
        // finds none and does nothing.
        PermissionCallback callback = permissionCallback;
        permissionCallback = null;
        // An empty result means the request was interrupted, which counts as a refusal.
        boolean granted = grantResults.length > 0;
        // A single refusal among several permissions turns the whole answer into onDenied.
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
