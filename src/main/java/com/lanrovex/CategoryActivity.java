/*
 * Shows one level of a category tree as a list, reading the parent id and the current category
 * from the shared AppConfigHolder singleton and the rows from ContentDatabase. Tapping a row
 * stores it as the current category and logs an event. It then opens this same screen one level
 * deeper, sends the category's items to a viewer or collection screen, or builds share text when
 * there are no items. Three shortcut buttons open top, favourite and vault screens. The next
 * screen reads its input from AppConfigHolder rather than from the intent, so each setter must run
 * before its startActivity call.
 */
package com.lanrovex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.plus.PlusOneButton;
import com.libwork.libcommon.CommonUtils;
import com.libwork.libcommon.Constants;
import com.libwork.libcommon.PrefsManager;
import com.libwork.libcommon.ResultCallback;
import com.libwork.libcommon.data.ContentDatabase;
import com.libwork.libcommon.data.model.Category;
import com.libwork.libcommon.db.model.ChapterItem;
import com.rmstudio.rules_of_exercise.R;
import com.lanrovex.utils.AppConfigHolder;
import com.lanrovex.utils.ClipboardHelper;
import com.lanrovex.utils.MessageUtils;
import com.lanrovex.utils.PrefKeys;
import com.lanrovex.utils.ShareHelper;

import java.util.List;

/**
 * Most screen state lives in AppConfigHolder; the fields here hold only view references and the
 * image options that the inner adapter uses.
 */
public class CategoryActivity extends BaseActivity {

    private ListView listView;
    /**
     * Built once in onCreate and shared by every row's image load. It must exist before loadAds
     * fills the list, because getView reads it.
     */
    private DisplayImageOptions imageOptions;
    /**
     * Kept as a field because onResume initializes it each time the screen returns, after loadAds
     * has looked it up.
     */
    private PlusOneButton plusOneButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before loadAds, whose findViewById calls would otherwise return
        // null.
        setContentView(R.layout.category_screen);


        // Registers these device ids with the ad SDK so those devices are served test ads; the
        // strings are passed on as given.
        AdSettings.addTestDevice("3f7a09ff3eb73bed8b37631b6c58d378");
        AdSettings.addTestDevice("0232fb667eb6fb288e4b72055c68058c");
        AdSettings.addTestDevice("609e682721ce7c201f3fb4884719e658");

        // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, which halves
        // thumbnail memory but drops alpha. Images are cached in memory and on disk and fade in
        // over 100 ms.
        imageOptions=new DisplayImageOptions.Builder().
                cacheInMemory(true).
                cacheOnDisk(true).
                considerExifParams(true).
                bitmapConfig(Bitmap.Config.RGB_565).
                displayer(new FadeInBitmapDisplayer(100))
                .build();
        // Runs after imageOptions is built, since the adapter created inside loadAds needs it as
        // soon as the list draws.
        loadAds();
        CommonUtils.onScreenChange(this);
    }

    // Loads the ads, then sets up the category list and the buttons
    public void loadAds() {
        try {
            // The resource value picks the banner size: "yes" in any letter case gives
            // LARGE_BANNER, and any other value gives SMART_BANNER.
            if (getString(R.string.category_big_banner).equalsIgnoreCase("yes")) {
                getAdManager().loadBanner(this, AdSize.LARGE_BANNER, null, findViewById(R.id.adHolder), null);
            } else {
                getAdManager().loadBanner(this, AdSize.SMART_BANNER, null, findViewById(R.id.adHolder), null);
            }
            // Any exception from ad loading is caught and ignored, so the list and buttons below
            // are still set up.
            getAdManager().refreshAds();
        } catch (Exception e) {
        }

        findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

        // The title shows the category tapped to reach this level. At the top level no category is
        // set yet, so the default title is used.
        if (AppConfigHolder.getInstance(this).getCurrentCategory() != null) {
            ((TextView) findViewById(R.id.currentqtv)).setText(AppConfigHolder.getInstance(this).getCurrentCategory().title);
        } else {
            ((TextView) findViewById(R.id.currentqtv)).setText(getString(R.string.chapter_top_title));
        }

        listView = (ListView) findViewById(R.id.rv);
        // Rows are the children of the parent id held in AppConfigHolder. A tap on a row with
        // subcategories replaces that id before starting a new instance, so each new instance
        // lists one level deeper.
        final List<Category> categories = ContentDatabase.getInstance(this).getCategories(
                AppConfigHolder.getInstance(this).getParentCategoryId()
        );

        // The same categories list backs both the adapter and the click listener, so the click
        // position indexes exactly the row that was shown.
        CategoryAdapter adapter = new CategoryAdapter(this, categories);

        adapter.notifyDataSetChanged();

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Set before any branch, because the item lookup below and the screens started
                // later read the current category from the holder, not from the tapped row.
                AppConfigHolder.getInstance(CategoryActivity.this).setCurrentCategory(categories.get(position));

                // Analytics errors are swallowed so navigation still proceeds. Each value is
                // turned into text with + "", so a null title is logged as "null".
                try{
                    Bundle bundle = new Bundle();
                    bundle.putString("user_clicked_category_id", (categories.get(position).id + ""));
                    bundle.putString("user_clicked_category_title", (categories.get(position).title + ""));
                    bundle.putString("user_clicked_category_sort_weight", (categories.get(position).sortWeight + ""));
                    CommonUtils.getEventLogger(CategoryActivity.this).logEvent("user_clicked_category", 1.0, bundle);
                }catch (Exception e){}

                // A category with children opens another listing. A leaf category opens its items
                // instead, or the share flow when it has none.
                if (ContentDatabase.getInstance(CategoryActivity.this).hasSubcategories(categories.get(position))) {

                    // This instance keeps the rows it already built; only the new instance reads
                    // the new parent id.
                    AppConfigHolder.getInstance(CategoryActivity.this).setParentCategoryId(categories.get(position).id);

                    Intent i = new Intent(CategoryActivity.this, CategoryActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                } else {

                    // Looks up items by the current category id, which step 116 just set to the
                    // tapped row's id.
                    List<ChapterItem> items = ContentDatabase.getInstance(CategoryActivity.this)
                            .getItems(AppConfigHolder.getInstance(CategoryActivity.this).getCurrentCategory().id);
                    if (items != null && items.size() > 0) {


                        Intent intent = new Intent();

                        // Only a lone item is opened directly by its content. Two or more items
                        // always go to CollectionActivity.
                        if (items.size() == 1) {

                            ChapterItem currentItem = items.get(0);

                            // The content checks run in order and the first match wins: "tube-",
                            // then "video-", then the three player prefixes, then ".pdf", then a
                            // URL, and otherwise the collection. For example "tubevid-abc" fails
                            // the "tube-" test, because a "v" follows "tube", and reaches the
                            // player branch.
                            if (currentItem != null && currentItem.content != null && currentItem.content.length() > 0
                                    && currentItem.content.startsWith("tube-")) {
                                try {
                                    // The viewer takes its item from the holder, so it must be
                                    // stored before the activity starts.
                                    AppConfigHolder.getInstance(CategoryActivity.this).setCurrentItem(currentItem);
                                    // The target is named by a class-name string, so the compiler
                                    // won't catch a renamed activity. A failure to start the
                                    // activity falls through to the toast.
                                    intent.setComponent(new ComponentName(
                                                    getApplicationContext().getPackageName(),
                                                    "com.lanrovex.YoutubeWebViewActivity"));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(CategoryActivity.this,
                                            "Something is wrong. Please Contact Developer.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else if (currentItem != null && currentItem.content != null && currentItem.content.length() > 0
                                    && currentItem.content.startsWith("video-")) {

                                try {
                                    AppConfigHolder.getInstance(CategoryActivity.this).setCurrentItem(currentItem);
                                    intent.setComponent(new ComponentName(
                                                    getApplicationContext().getPackageName(),
                                                    "com.lanrovex.VideoViewActivity"));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(CategoryActivity.this,
                                            "Something is wrong. Please Contact Developer.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else if (currentItem != null && currentItem.content != null && currentItem.content.length() > 0
                                    && (currentItem.content.startsWith("nativevid-") || currentItem.content.startsWith("fbvid-") || currentItem.content.startsWith("tubevid-"))) {

                                try {
                                    AppConfigHolder.getInstance(CategoryActivity.this).setCurrentItem(currentItem);
                                    intent.setComponent(new ComponentName(
                                                    getApplicationContext().getPackageName(),
                                                    "com.lanrovex.ViewPlayerActivity"));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(CategoryActivity.this,
                                            "Something is wrong. Please Contact Developer.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else if (currentItem != null && currentItem.content != null && currentItem.content.length() > 0
                                    && currentItem.content.toLowerCase().contains(".pdf")) {
                                try {
                                    AppConfigHolder.getInstance(CategoryActivity.this).setCurrentItem(currentItem);
                                    intent.setComponent(new ComponentName(
                                                    getApplicationContext().getPackageName(),
                                                    "com.lanrovex.PDFViewActivity"));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(CategoryActivity.this,
                                            "Something is wrong. Please Contact Developer.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else if (currentItem != null && currentItem.content != null && currentItem.content.length() > 0
                                    && CommonUtils.isUrl(currentItem.content)) {
                                try {
                                    AppConfigHolder.getInstance(CategoryActivity.this).setCurrentItem(currentItem);
                                    intent.setComponent(new ComponentName(
                                                    getApplicationContext().getPackageName(),
                                                    "com.lanrovex.WebViewActivity"));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(CategoryActivity.this,
                                            "Something is wrong. Please Contact Developer.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                try {
                                    // The fallback passes the whole one-item list, not a current
                                    // item, since the collection screen works on lists.
                                    AppConfigHolder.getInstance(CategoryActivity.this).setItems(items);
                                    intent.setComponent(new ComponentName(
                                                    getApplicationContext().getPackageName(),
                                                    "com.lanrovex.CollectionActivity"));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(CategoryActivity.this,
                                            "Something is wrong. Please Contact Developer.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }


                        } else {
                            try {
                                AppConfigHolder.getInstance(CategoryActivity.this).setItems(items);
                                intent.setComponent(new ComponentName(
                                                getApplicationContext().getPackageName(),
                                                "com.lanrovex.CollectionActivity"));
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(CategoryActivity.this,
                                        "Something is wrong. Please Contact Developer.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {

                        // Joins the title, the stored URL and the stored tag with single spaces;
                        // resource defaults are used when the prefs lack a key. For example, title
                        // "Stretch", URL u and tag t give "Stretch u t".
                        String shareText = AppConfigHolder.getInstance(CategoryActivity.this).getCurrentCategory().title + " "
                                + PrefsManager.getInstance(CategoryActivity.this).getString("GPLUS_URL", CategoryActivity.this.getResources().getString(R.string.apphttp_url))
                                + " " + PrefsManager.getInstance(CategoryActivity.this).getString("GPLUS_TAG", CategoryActivity.this.getResources().getString(R.string.defaulttag));

                        // Copied before the dialog opens, so the text is on the clipboard even if
                        // the user cancels.
                        ClipboardHelper.getInstance().copyText(CategoryActivity.this, shareText);
                        MessageUtils.showMessage(CategoryActivity.this,
                                CategoryActivity.this.getResources().getString(R.string.copyandshare_bntext),
                                Toast.LENGTH_LONG);

                        // The callback gets the text as it came back from the dialog. A null value
                        // means nothing is shared.
                        ShareHelper.showShareDialog(CategoryActivity.this, shareText, new ResultCallback<String>() {
                            @Override
                            public void onResult(String sharedText, String... args) {

                                if (sharedText != null) {
                                    // Copies the returned text again, so the clipboard matches
                                    // what is actually sent.
                                    ClipboardHelper.getInstance().copyText(CategoryActivity.this, sharedText);

                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                            CommonUtils.getShareSubject(CategoryActivity.this));
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                                    shareIntent.setType("text/plain");
                                    // A chooser is shown each time instead of using a default app
                                    // for ACTION_SEND.
                                    startActivity(Intent.createChooser(shareIntent, "Share using"));
                                }

                            }
                        });
                    }
                }
            }
        });


        try {
            // The action-button row is made visible only when the pref, or its resource default,
            // equals "yes" ignoring case. Otherwise it keeps its layout visibility, and a failed
            // lookup changes nothing.
            if (PrefsManager.getInstance(this).getString(PrefKeys.NEED_TOP50_FAV_MYVAULT, this.getString(R.string.need_top50_fav_myvault)).equalsIgnoreCase("yes")) {
                findViewById(R.id.actionbtns).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }

        findViewById(R.id.toplist_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a category object that no database row backs; its reserved id and title
                // let the collection screen show and tell apart the top list.
                Category shortcut = new Category();
                shortcut.id = Constants.TOP_LIST_ID;
                shortcut.title = CategoryActivity.this.getString(R.string.top50_bntext);

                AppConfigHolder.getInstance(CategoryActivity.this).setCurrentCategory(shortcut);

                // Fetches the top 50 items; the collection screen gets them through the holder,
                // not the intent.
                List<ChapterItem> items = ContentDatabase.getInstance(CategoryActivity.this).getTopItems(50);

                AppConfigHolder.getInstance(CategoryActivity.this).setItems(items);

                Intent intent = new Intent();

                try {
                    AppConfigHolder.getInstance(CategoryActivity.this).setItems(items);
                    intent.setComponent(new ComponentName(
                                    getApplicationContext().getPackageName(),
                                    "com.lanrovex.CollectionActivity"));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(CategoryActivity.this,
                            "Something is wrong. Please Contact Developer.",
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        findViewById(R.id.myfav_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the top list, but with the favourites id, and the items come
                // from the favourite lookup.
                Category shortcut = new Category();
                shortcut.id = Constants.FAVORITES_ID;
                shortcut.title = CategoryActivity.this.getString(R.string.topfav_bntext);

                AppConfigHolder.getInstance(CategoryActivity.this).setCurrentCategory(shortcut);

                List<ChapterItem> items = ContentDatabase.getInstance(CategoryActivity.this).getFavoriteItems();

                Intent intent = new Intent();

                try {
                    AppConfigHolder.getInstance(CategoryActivity.this).setItems(items);
                    intent.setComponent(new ComponentName(
                                    getApplicationContext().getPackageName(),
                                    "com.lanrovex.CollectionActivity"));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(CategoryActivity.this,
                            "Something is wrong. Please Contact Developer.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.myvault_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the vault only the current category is stored; no item list is set, because
                // MyVaultActivity is started without one.
                Category shortcut = new Category();
                shortcut.id = Constants.VAULT_ID;
                shortcut.title = CategoryActivity.this.getString(R.string.toplabel_myvaulttext);
                Intent intent = new Intent();
                try {
                    AppConfigHolder.getInstance(CategoryActivity.this).setCurrentCategory(shortcut);
                    intent.setComponent(new ComponentName(
                                    getApplicationContext().getPackageName(),
                                    "com.lanrovex.MyVaultActivity"));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(CategoryActivity.this,
                            "Something is wrong. Please Contact Developer.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Runs last, after the list and every listener are attached.
        CommonUtils.onScreenReady(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-initialized on every resume with the app's store page, built from the package name,
        // and request code 0.
        plusOneButton.initialize("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName(), 0);
        CommonUtils.onScreenResume(this);
    }

    @Override
    public void onBackPressed() {
        // Called before the superclass pops the screen, matching the call made in onCreate.
        CommonUtils.onScreenChange(this);
        super.onBackPressed();
    }


    /**
     * An inner, non-static class, so getView can read the outer activity's imageOptions.
     */
    public class CategoryAdapter extends BaseAdapter {

        private final List<Category> items;
        private LayoutInflater inflater;


        public CategoryAdapter(Context context, List<Category> list) {
            this.items = list;
            // The context must be an Activity, or this cast throws ClassCastException.
            inflater = ((Activity) context).getLayoutInflater();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id; the click listener indexes categories by position as
            // well.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates and caches child lookups only for new rows. A recycled row reuses the
            // ViewHolder stored in its tag.
            if (convertView == null) {
                // With a null parent the root layout params of chapter_item are not applied to the
                // row.
                convertView = inflater.inflate(R.layout.chapter_item, null);
                holder = new ViewHolder();
                holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.categoryImageLayout);
                holder.image = (ImageView) convertView.findViewById(R.id.categoryImageView);
                holder.title = (TextView) convertView.findViewById(R.id.song_title);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.cat_itemlayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Category category = (Category) getItem(i);
            holder.title.setText(category.title);
            // Attaches the Category to the title view, so code that holds only that view can get
            // the row's data.
            holder.title.setTag(category);


            // Visibility is set in both branches because recycled rows carry the previous row's
            // state. Without the GONE branch, a text-only category could show an image from an
            // earlier row.
            if (category.imageUrl != null && category.imageUrl.length() > 0) {
                holder.imageLayout.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(category.imageUrl, holder.image, imageOptions);
            } else {
                holder.imageLayout.setVisibility(View.GONE);
            }


            return convertView;
        }

        /**
         * Holds the four child views found once per inflated row, saving findViewById calls on
         * each bind.
         */
        class ViewHolder {
            protected TextView title;
            protected ImageView image;
            protected RelativeLayout imageLayout;
            protected LinearLayout itemLayout;
        }
    }
}
