package com.lanrovex.utils;

/** Preference keys of the app's screens. */
public class PrefKeys {
    /** "yes" shows the Top 50 / favourites / vault row; R.string.need_top50_fav_myvault is its default. */
    public static final String NEED_TOP50_FAV_MYVAULT = "need_top50_fav_myvault";
}
