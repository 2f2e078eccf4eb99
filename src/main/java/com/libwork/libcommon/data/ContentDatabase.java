/*
 * Keeps the content server's categories and items, the user's vault entries and the content mode
 * in one SQLite file, content.db, through one shared helper. storeContent swaps the whole category
 * and item set in one transaction and carries each surviving item's like and favourite over, while
 * updateItem writes back one item the user changed. Every item reader goes through queryItems,
 * which reads columns by position, so each item query selects ITEM_COLUMNS in that order. liked
 * and favorite are stored as the texts "true" and "false", not as integers.
 */
package com.libwork.libcommon.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.libwork.libcommon.data.model.Category;
import com.libwork.libcommon.data.model.VaultItem;
import com.libwork.libcommon.db.model.ChapterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one SQLite database: the categories and items that the content server sends, the
 * user's vault, and the content mode. The app ships this schema only; content arrives through
 * UpdateManager.
 */
public class ContentDatabase extends SQLiteOpenHelper {

    private static final String NAME = "content.db";
    private static final int VERSION = 1;
    /**
     * This order must match the indexes 0 to 7 that queryItems reads; reordering it alone would
     * load each value into the wrong field.
     */
    private static final String ITEM_COLUMNS = "id, category_id, question, answer, content, liked, likes, favorite";

    private static ContentDatabase instance;
    private final Context appContext;

    private ContentDatabase(Context appContext) {
        super(appContext, NAME, null, VERSION);
        this.appContext = appContext;
    }

    /**
     * A call with a different application context closes the old helper and opens a new one, so
     * callers of one application share one helper.
     */
    public static synchronized ContentDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            if (instance != null) {
                instance.close();
            }
            instance = new ContentDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // parent_id 0 marks a root category, the same default that Category's parentId has.
        db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, parent_id INTEGER NOT NULL DEFAULT 0,"
                + " title TEXT, image_url TEXT, sort_weight INTEGER NOT NULL DEFAULT 0, content TEXT)");
        // liked and favorite default to the text 'false', as ChapterItem's fields do; readers
        // compare them with the string "true".
        db.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY, category_id INTEGER NOT NULL DEFAULT 0,"
                + " question TEXT, answer TEXT, content TEXT, liked TEXT NOT NULL DEFAULT 'false',"
                + " likes INTEGER NOT NULL DEFAULT 0, favorite TEXT NOT NULL DEFAULT 'false')");
        // AUTOINCREMENT keeps vault ids rising, so an id freed by removeVaultItem is not handed
        // out again.
        db.execSQL("CREATE TABLE vault (id INTEGER PRIMARY KEY AUTOINCREMENT, question TEXT, answer TEXT)");
        // A key-value table; storeContent keeps the content mode here under the key content_mode.
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int getContentMode() {
        Cursor c = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key = ?", new String[]{"content_mode"});
        try {
            // Before the first storeContent there is no row, and the mode reads as 0; the value
            // was written with String.valueOf, so parseInt gets the number back.
            return c.moveToFirst() ? Integer.parseInt(c.getString(0)) : 0;
        } finally {
            c.close();
        }
    }

    public boolean isEmpty() {
        // Adds both counts in one query: 0 categories and 3 items give 3, so the result is false;
        // vault rows are not counted.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT (SELECT COUNT(*) FROM categories) + (SELECT COUNT(*) FROM items)", null);
        try {
            return c.moveToFirst() && c.getLong(0) == 0;
        } finally {
            c.close();
        }
    }

    /** Content mode 1's flat list: every item. */
    public List<ChapterItem> getCollectionItems() {
        return queryItems("SELECT " + ITEM_COLUMNS + " FROM items ORDER BY id", null);
    }

    public List<Category> getCategories(long parentId) {
        List<Category> categories = new ArrayList<Category>();
        // Sorted by sort_weight, then id, so equal weights keep id order; parentId 0 lists the
        // roots.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, parent_id, title, image_url, sort_weight, content FROM categories"
                        + " WHERE parent_id = ? ORDER BY sort_weight, id", new String[]{String.valueOf(parentId)});
        try {
            while (c.moveToNext()) {
                Category category = new Category();
                category.id = c.getLong(0);
                category.parentId = c.getLong(1);
                category.title = c.getString(2);
                category.imageUrl = c.getString(3);
                category.sortWeight = c.getInt(4);
                category.content = c.getString(5);
                categories.add(category);
            }
        } finally {
            c.close();
        }
        return categories;
    }

    public boolean hasSubcategories(Category category) {
        // LIMIT 1 stops at the first child, since only whether one exists matters.
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM categories WHERE parent_id = ? LIMIT 1",
                new String[]{String.valueOf(category.id)});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public List<ChapterItem> getItems(long categoryId) {
        return queryItems("SELECT " + ITEM_COLUMNS + " FROM items WHERE category_id = ? ORDER BY id",
                new String[]{String.valueOf(categoryId)});
    }

    /** The most liked items first, at most count of them. */
    public List<ChapterItem> getTopItems(int count) {
        // Ties in likes fall back to id order: likes 9, 2 and 1 with count 50 return all three in
        // that order.
        return queryItems("SELECT " + ITEM_COLUMNS + " FROM items ORDER BY likes DESC, id LIMIT ?",
                new String[]{String.valueOf(count)});
    }

    public List<ChapterItem> getFavoriteItems() {
        // Matches only the exact text "true".
        return queryItems("SELECT " + ITEM_COLUMNS + " FROM items WHERE favorite = ? ORDER BY id", new String[]{"true"});
    }

    /** Stores the item as it is now: its texts, its content, the like and the favourite. */
    public void updateItem(ChapterItem item) {
        // Overwrites every column of the row with this id from the item; if no row has that id,
        // nothing changes and no row is added.
        getWritableDatabase().update("items", values(item), "id = ?", new String[]{String.valueOf(item.id)});
    }

    /**
     * Replaces the categories, the items and the content mode with what the content server sent.
     * Items that stay take the server's like count and keep the user's favourite and like; an item
     * the user liked keeps the larger count, as the server's may not count that like yet.
     */
    public synchronized void storeContent(int contentMode, List<Category> categories, List<ChapterItem> items) {
        // Read before the transaction starts, while the old rows still exist; each incoming item
        // is looked up here by id.
        Map<Long, ChapterItem> kept = new HashMap<Long, ChapterItem>();
        for (ChapterItem old : queryItems("SELECT " + ITEM_COLUMNS + " FROM items", null)) {
            kept.put(old.id, old);
        }
        SQLiteDatabase db = getWritableDatabase();
        // The deletes and all inserts share this transaction: if insertOrThrow throws on a
        // duplicate id, endTransaction runs without setTransactionSuccessful, so it rolls back and
        // the old content stays whole.
        db.beginTransaction();
        try {
            db.delete("categories", null, null);
            db.delete("items", null, null);
            for (Category category : categories) {
                ContentValues values = new ContentValues();
                values.put("id", category.id);
                values.put("parent_id", category.parentId);
                values.put("title", category.title);
                values.put("image_url", category.imageUrl);
                values.put("sort_weight", category.sortWeight);
                values.put("content", category.content);
                db.insertOrThrow("categories", null, values);
            }
            for (ChapterItem item : items) {
                ChapterItem old = kept.get(item.id);
                // Example: the old row has liked "true" and 5 likes; if the server sends 3, 5 is
                // stored, and if it sends 7, 7 is stored. Without the like, the server's count is
                // taken as it is.
                if (old != null) {
                    item.liked = old.liked;
                    if (old.liked.equalsIgnoreCase("true")) {
                        item.likes = Math.max(item.likes, old.likes);
                    }
                    item.favorite = old.favorite;
                }
                // values keeps the server's id, so the next store can match the item again.
                db.insertOrThrow("items", null, values(item));
            }
            ContentValues mode = new ContentValues();
            mode.put("key", "content_mode");
            mode.put("value", String.valueOf(contentMode));
            // REPLACE overwrites the single content_mode row instead of failing on the primary
            // key.
            db.insertWithOnConflict("settings", null, mode, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<VaultItem> getVaultItems() {
        List<VaultItem> vault = new ArrayList<VaultItem>();
        Cursor c = getReadableDatabase().rawQuery("SELECT id, question, answer FROM vault ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                VaultItem item = new VaultItem();
                item.id = c.getLong(0);
                item.question = c.getString(1);
                item.answer = c.getString(2);
                vault.add(item);
            }
        } finally {
            c.close();
        }
        return vault;
    }

    public void addVaultItem(String text, String link) {
        ContentValues values = new ContentValues();
        values.put("question", text);
        values.put("answer", link);
        // The text goes into question and the link into answer, as VaultItem describes; the id
        // comes from AUTOINCREMENT.
        getWritableDatabase().insertOrThrow("vault", null, values);
    }

    public void removeVaultItem(VaultItem item) {
        // Deletes by id alone; the item's texts play no part.
        getWritableDatabase().delete("vault", "id = ?", new String[]{String.valueOf(item.id)});
    }

    private static ContentValues values(ChapterItem item) {
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("category_id", item.categoryId);
        values.put("question", item.question);
        values.put("answer", item.answer);
        values.put("content", item.content);
        values.put("liked", item.liked);
        values.put("likes", item.likes);
        values.put("favorite", item.favorite);
        return values;
    }

    /**
     * sql must select ITEM_COLUMNS in that order; an empty result gives an empty list, and the
     * cursor is closed even if reading throws.
     */
    private List<ChapterItem> queryItems(String sql, String[] args) {
        List<ChapterItem> items = new ArrayList<ChapterItem>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                ChapterItem item = new ChapterItem();
                item.id = c.getLong(0);
                item.categoryId = c.getLong(1);
                item.question = c.getString(2);
                item.answer = c.getString(3);
                item.content = c.getString(4);
                item.liked = c.getString(5);
                item.likes = c.getInt(6);
                item.favorite = c.getString(7);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }
}
