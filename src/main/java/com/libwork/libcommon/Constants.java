package com.libwork.libcommon;

/** Reserved category ids of the shortcut lists (real categories have positive ids) and shared keys. */
public class Constants {
    /**
     * Keep these three distinct, negative and away from 0, which is the parentId of root
     * categories.
     */
    public static final long TOP_LIST_ID = -100;
    public static final long FAVORITES_ID = -101;
    public static final long VAULT_ID = -102;

    /** Preference holding the content server's address; its default is R.string.content_server_url. */
    public static final String SERVER_URL_KEY = "CONTENT_SERVER_URL";
}
