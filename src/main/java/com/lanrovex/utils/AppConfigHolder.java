package com.lanrovex.utils;

import android.content.Context;

import com.libwork.libcommon.data.model.Category;
import com.libwork.libcommon.db.model.ChapterItem;
import com.rmstudio.rules_of_exercise.R;

import java.util.ArrayList;
import java.util.List;

/**
 * What one screen hands to the next: the listed items, the current item, the current category and
 * the parent of the categories to list. It starts at the root category, which content mode 1's
 * screens keep since its menu chooses none.
 */
public class AppConfigHolder {

    /**
     * A single holder per process, shared by every screen. It lives only as long as the process.
     */
    private static AppConfigHolder instance;

    private List<ChapterItem> items = new ArrayList<ChapterItem>();
    private ChapterItem currentItem;
    private Category currentCategory;
    private long parentCategoryId;

    /**
     * Synchronized so that two first calls cannot make two holders. The context is used only on
     * that first call, for the root title.
     */
    public static synchronized AppConfigHolder getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigHolder();
            instance.currentCategory = new Category();
            instance.currentCategory.title = context.getString(R.string.chapter_top_title);
        }
        return instance;
    }

    public List<ChapterItem> getItems() {
        return items;
    }

    public void setItems(List<ChapterItem> items) {
        // Keeps the caller's list itself, so later changes to that list show here.
        this.items = items;
    }

    /**
     * Null until setCurrentItem is called; the viewers read its content without a check.
     */
    public ChapterItem getPageData() {
        return currentItem;
    }

    public void setCurrentItem(ChapterItem item) {
        this.currentItem = item;
    }

    public Category getCurrentCategory() {
        return currentCategory;
    }

    public void setCurrentCategory(Category category) {
        this.currentCategory = category;
    }

    public long getParentCategoryId() {
        return parentCategoryId;
    }

    public void setParentCategoryId(long parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }
}
