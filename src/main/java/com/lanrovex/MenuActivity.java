/*
 * Runs the app's start menu. On creation it logs any push-notification open and builds the layout.
 * It may schedule a local notification, wires every menu button, and asks for the storage
 * permissions still missing. If they are refused the screen closes; otherwise the shared
 * UpdateManager is started and then follows the activity through start, resume, pause, stop and
 * destroy. The manager reports back through UpdateListener: checking-started shows a cancelable
 * spinner and sizes a banner ad to the free height below the menu, and checking-finished removes
 * the spinner and fills the promo holder. The start button opens a single viewer, the collection
 * list or the category tree, depending on the stored content mode and items.
 */
package com.lanrovex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.notifications.NotificationsManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.plus.PlusOneButton;
import com.libwork.libcommon.AdManager;
import com.libwork.libcommon.CommonUtils;
import com.libwork.libcommon.UpdateListener;
import com.libwork.libcommon.UpdateManager;
import com.libwork.libcommon.data.ContentDatabase;
import com.libwork.libcommon.db.model.ChapterItem;
import com.libwork.libcommon.data.model.Category;
import com.rmstudio.rules_of_exercise.R;
import com.lanrovex.utils.AppConfigHolder;
import com.lanrovex.utils.MessageUtils;
import com.lanrovex.utils.ShareHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MenuActivity extends BaseActivity implements UpdateListener {
    private PlusOneButton plusOneButton;
    private DisplayImageOptions imageOptions;
    /**
     * Holds at most one spinner. showProgress replaces it and dismissProgress clears it to null,
     * so either may be called repeatedly without stacking dialogs.
     */
    private ProgressDialog progressDialog = null;

    private static final String TAG = MenuActivity.class.getSimpleName();

    /**
     * These storage permissions are checked in onCreate, and only those not yet granted are passed
     * to requestPermissions.
     */
    private static final List<String> permissions = new ArrayList<String>();

    static {
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void showProgress(String msg, boolean cancel) {
        // A spinner still showing is dismissed first, so a second call does not leave an earlier
        // dialog on screen with no reference to close it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // cancel decides whether the back key can close the spinner before dismissProgress is
        // called.
        progressDialog.setCancelable(cancel);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent, so the card is presented from
        // the latest launch rather than the one that first created the activity.
        setIntent(intent);
        NotificationsManager.presentCardFromNotification(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the notifications library can complete any flow it started from
        // a presented card.
        NotificationsManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before initViews calls setContentView; Android
        // rejects window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // initViews sets the layout, so it must run before setupClickListeners looks up the
        // buttons by id.
        initViews();
        setupClickListeners();
        // Only the permissions not yet granted are collected; if both are already granted the list
        // is empty.
        List<String> required = new ArrayList<String>();
        for (String perm : permissions) {
            boolean permissionGranted = CommonUtils.hasPermission(this, perm);
            if (!permissionGranted) {
                required.add(perm);
            }
        }

        requestPermissions(required, new PermissionCallback() {
            @Override
            public void onGranted() {
                // Update checking starts only once storage access is granted, and an exception
                // while starting is dropped so the menu stays usable.
                try {
                    UpdateManager.getInstance().init(MenuActivity.this);
                } catch (Exception e) {

                }
            }

            @Override
            public void onDenied() {
                // Refusing storage access closes the menu.
                finish();
            }
        });

    }

    public void initViews() {
        Intent pushIntent = this.getIntent();
        // The "push" bundle extra is present when the launch came from a push notification; its
        // open is then logged together with the intent action.
        Bundle pushExtras = pushIntent.getBundleExtra("push");

        if (pushExtras != null) {
            AppEventsLogger facebookLogger = CommonUtils.getEventLogger(this);
            facebookLogger.logPushNotificationOpen(pushExtras, pushIntent.getAction());
        }

        NotificationsManager.presentCardFromNotification(this);
        setContentView(R.layout.menu_screen);

        plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
        // When the allow_local_notification resource equals "yes" (ignoring case), the
        // notification is scheduled at the current hour and minute; at 18:42 the call receives 18
        // and 42.
        Calendar calendar = Calendar.getInstance();

        try {
            if (getString(R.string.allow_local_notification).equalsIgnoreCase("yes")) {
                MessageUtils.scheduleLocalNotification(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
        } catch (Exception ex) {

        }
    }

    public void setupClickListeners() {
        // The stored user id is passed to event logging only when it is non-empty.
        String id = CommonUtils.getUserId(this);
        if (id.length() > 0) {
            AppEventsLogger.setUserID(id);
        }

        try {
            // The fullscreen ad frequency is parsed from a string resource. A non-numeric value
            // throws NumberFormatException, which also skips the "user_opened_app" event, because
            // both share this try block.
            CommonUtils.setFullscreenAdFrequency(Integer.parseInt(getString(R.string.fullscreenad_frequency)));
            AppEventsLogger facebookLogger = CommonUtils.getEventLogger(this);
            facebookLogger.logEvent("user_opened_app", 1.0);
        } catch (Exception ex) {

        }

        findViewById(R.id.startBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppEventsLogger facebookLogger = CommonUtils.getEventLogger(MenuActivity.this);
                    facebookLogger.logEvent("user_started_app", 1.0);
                } catch (Exception exx) {

                }

                // In content mode 1 the button works from the flat collection list. Any other mode
                // opens CategoryActivity at a synthetic root category.
                if (ContentDatabase.getInstance(MenuActivity.this).getContentMode() == 1) {
                    List<ChapterItem> collectionItems = ContentDatabase.getInstance(MenuActivity.this).getCollectionItems();
                    // A null or empty collection makes the button do nothing beyond the logged
                    // event.
                    if (collectionItems != null && collectionItems.size() > 0) {
                        Intent intent = new Intent();

                        // A lone item opens straight in the viewer picked from its content string
                        // instead of in a one-row list.
                        if (collectionItems.size() == 1) {
                            //play this directly
                            ChapterItem item = collectionItems.get(0);
                            // Prefixes are tested in order and the first match wins. So a "tube-"
                            // source opens the web-view player even if it also contains ".pdf" or
                            // is a web URL.
                            if (item != null && item.content != null && item.content.length() > 0 && item.content.startsWith("tube-")) {
                                try {
                                    // The item is stored in the shared AppConfigHolder, then the
                                    // target screen is started by class-name string. If that start
                                    // throws, for example with ActivityNotFoundException, a toast
                                    // is shown instead.
                                    AppConfigHolder.getInstance(MenuActivity.this).setCurrentItem(item);
                                    intent.setComponent(new ComponentName(MenuActivity.this.getApplicationContext(), "com.lanrovex.YoutubeWebViewActivity"));
                                    MenuActivity.this.startActivity(intent);
                                } catch (Exception ex) {
                                    Toast.makeText(MenuActivity.this, "Something is wrong. Please Contact Developer.", Toast.LENGTH_SHORT).show();
                                }
                            } else if (item != null && item.content != null && item.content.length() > 0 && item.content.startsWith("video-")) {
                                try {
                                    AppConfigHolder.getInstance(MenuActivity.this).setCurrentItem(item);
                                    intent.setComponent(new ComponentName(MenuActivity.this.getApplicationContext(), "com.lanrovex.VideoViewActivity"));
                                    MenuActivity.this.startActivity(intent);
                                } catch (Exception ex) {
                                    Toast.makeText(MenuActivity.this, "Something is wrong. Please Contact Developer.", Toast.LENGTH_SHORT).show();
                                }
                            } else if (item != null && item.content != null && item.content.length() > 0 && (item.content.startsWith("nativevid-") || item.content.startsWith("fbvid-") || item.content.startsWith("tubevid-"))) {
                                try {
                                    AppConfigHolder.getInstance(MenuActivity.this).setCurrentItem(item);
                                    intent.setComponent(new ComponentName(MenuActivity.this.getApplicationContext(), "com.lanrovex.ViewPlayerActivity"));
                                    MenuActivity.this.startActivity(intent);
                                } catch (Exception ex) {
                                    Toast.makeText(MenuActivity.this, "Something is wrong. Please Contact Developer.", Toast.LENGTH_SHORT).show();
                                }
                            } else if (item != null && item.content != null && item.content.length() > 0 && item.content.toLowerCase().contains(".pdf")) {
                                try {
                                    AppConfigHolder.getInstance(MenuActivity.this).setCurrentItem(item);
                                    intent.setComponent(new ComponentName(MenuActivity.this.getApplicationContext(), "com.lanrovex.PDFViewActivity"));
                                    MenuActivity.this.startActivity(intent);
                                } catch (Exception ex) {
                                    Toast.makeText(MenuActivity.this, "Something is wrong. Please Contact Developer.", Toast.LENGTH_SHORT).show();
                                }
                            } else if (item != null && item.content != null && item.content.length() > 0 && CommonUtils.isUrl(item.content)) {
                                try {
                                    AppConfigHolder.getInstance(MenuActivity.this).setCurrentItem(item);
                                    intent.setComponent(new ComponentName(MenuActivity.this.getApplicationContext(), "com.lanrovex.WebViewActivity"));
                                    MenuActivity.this.startActivity(intent);
                                } catch (Exception ex) {
                                    Toast.makeText(MenuActivity.this, "Something is wrong. Please Contact Developer.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                //show the standard view
                                try {
                                    // A single item that no test recognised falls back to the
                                    // collection screen, which receives the whole list through
                                    // setItems rather than a current item.
                                    AppConfigHolder.getInstance(MenuActivity.this).setItems(collectionItems);
                                    intent.setComponent(new ComponentName(MenuActivity.this.getApplicationContext(), "com.lanrovex.CollectionActivity"));
                                    MenuActivity.this.startActivity(intent);
                                } catch (Exception ex) {
                                    Toast.makeText(MenuActivity.this, "Something is wrong. Please Contact Developer.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            //show the standard view
                            try {
                                // Two or more items always go to the collection screen.
                                AppConfigHolder.getInstance(MenuActivity.this).setItems(collectionItems);
                                intent.setComponent(new ComponentName(MenuActivity.this.getApplicationContext(), "com.lanrovex.CollectionActivity"));
                                MenuActivity.this.startActivity(intent);
                            } catch (Exception ex) {
                                Toast.makeText(MenuActivity.this, "Something is wrong. Please Contact Developer.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {

                    // A root category with id 0, empty content and parent 0, titled from
                    // chapter_top_title, is stored together with parent id 0 before
                    // CategoryActivity starts.
                    Category topic = new Category();
                    topic.id = 0;
                    topic.content = "";
                    topic.parentId = 0;
                    topic.title = getString(R.string.chapter_top_title);
                    AppConfigHolder.getInstance(MenuActivity.this).setCurrentCategory(topic);
                    AppConfigHolder.getInstance(MenuActivity.this).setParentCategoryId(0);
                    startActivity(new Intent(MenuActivity.this,
                            CategoryActivity.class));
                }
            }
        });

        findViewById(R.id.sharebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper.shareApp(MenuActivity.this);
            }
        });

        findViewById(R.id.newcontentbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New content is checked only when a network is available. A fullscreen ad is
                // shown first, and exceptions from the check are dropped.
                if (CommonUtils.isNetworkAvailable(MenuActivity.this) == true) {
                    CommonUtils.showFullscreenAd(MenuActivity.this);
                    try {
                        UpdateManager.getInstance().checkForNewContent(MenuActivity.this, true);
                    } catch (Exception ex) {

                    }
                }
            }
        });

        findViewById(R.id.moreAppsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The more-apps URL is built for the store named in the store_name resource
                    // and opened; any exception is dropped.
                    CommonUtils.openUrl(MenuActivity.this, CommonUtils.getMoreAppsUrl(MenuActivity.this, MenuActivity.this.getApplicationContext().getString(R.string.store_name)));
                } catch (Exception ex) {

                }
            }
        });

        findViewById(R.id.rateusbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.rateApp(MenuActivity.this);
            }
        });

        findViewById(R.id.likeusbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper.openFacebookPage(MenuActivity.this);
            }
        });

        findViewById(R.id.gplusbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageUtils.openGooglePlus(MenuActivity.this, null);
            }
        });

        // These options cache images in memory and on disk, apply EXIF orientation and decode as
        // RGB_565. RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, so a 100×100 image
        // takes 20,000 bytes instead of 40,000. Images fade in over 100 ms.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(100))
                .build();


        // A fullscreen ad is requested as the final step of menu setup.
        CommonUtils.showFullscreenAd(this);

    }

    @Override
    public void onBackPressed() {
        try {
            // Back opens the exit dialog, using a native ad id from resources. super is not
            // called, so the back key alone does not close the menu.
            CommonUtils.showExitDialog(this, getString(R.string.fb_appexit_dialog_native_ad_id));
        } catch (Exception ex) {

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Like the other lifecycle callbacks, this forwards to the UpdateManager singleton
            // after super and drops any exception.
            UpdateManager.getInstance().pause();
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            UpdateManager.getInstance().stop();
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onDestroy() {
        // The spinner is dismissed before super.onDestroy so no dialog stays attached to the
        // window being torn down.
        dismissProgress();
        super.onDestroy();
        try {
            UpdateManager.getInstance().destroy(this);
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            UpdateManager.getInstance().start();
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Each resume points the +1 button at this app's store page, built from the package
            // name, with 0 as the activity request code.
            plusOneButton.initialize("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName(), 0);
        } catch (Exception ex) {

        }

        try {
            UpdateManager.getInstance().resume(this);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onCheckingStarted() {
        // The spinner opened here is cancelable and is removed by onCheckingFinished.
        showProgress(this.getResources().getString(R.string.checkingnew), true);
        onShowAds();
    }

    @Override
    public void onShowAds() {
        // pick the ad size once the menu has been laid out and the free height is known
        CommonUtils.runAfterLayout(findViewById(R.id.menuHolder), new Runnable() {
            @Override
            public void run() {
                View promoHolder = null;
                // Free height is the screen height minus the menu's measured height. A 1920 px
                // screen with a 1500 px menu leaves 420 px.
                int vSpace = CommonUtils.getScreenHeight(getApplicationContext()) - findViewById(R.id.menuHolder).getHeight();
                // When offline, the more-apps holder is handed to the banner setup as the promo
                // view; when online that argument stays null.
                if (CommonUtils.isNetworkAvailable(MenuActivity.this) == false) {
                    promoHolder = findViewById(R.id.moreappsholderholder);
                }

                View adHolder = findViewById(R.id.adHolder);

                // The banner size steps down with free space: 260 dp or more gets a medium
                // rectangle, 110 dp or more a large banner, and anything less a smart banner. At
                // density 3.0 the limits are 780 px and 330 px, so 420 px gets a large banner.
                if (vSpace >= CommonUtils.dpToPx(getApplicationContext(), 260)) {
                    try {
                        getAdManager().setupBanner(MenuActivity.this, AdSize.MEDIUM_RECTANGLE, null, adHolder, promoHolder);
                    } catch (Exception ex) {

                    }
                } else if (vSpace >= CommonUtils.dpToPx(getApplicationContext(), 110)) {
                    try {
                        getAdManager().setupBanner(MenuActivity.this, AdSize.LARGE_BANNER, null, adHolder, promoHolder);
                    } catch (Exception ex) {

                    }
                } else {
                    try {
                        getAdManager().setupBanner(MenuActivity.this, AdSize.SMART_BANNER, null, adHolder, promoHolder);
                    } catch (Exception ex) {

                    }
                }

                try {
                    // The banner load and then loadAds run whether or not the setup above threw.
                    getAdManager().loadBanner();
                } catch (Exception ex) {

                }

                loadAds();
            }
        });

    }

    private void loadAds() {
        try {
            // A failed native ad load shows the launcher icon only when the device is also
            // offline. If registering the listener or starting the load throws, the icon is shown
            // regardless of network.
            getAdManager().setAdLoadListener(new AdManager.AdLoadListener() {
                @Override
                public boolean shouldSkip() {
                    return false;
                }

                @Override
                public void onAdLoaded(boolean result) {
                    if (result == false && CommonUtils.isNetworkAvailable(MenuActivity.this) == false) {
                        showFallbackIcon();
                    }
                }
            });
            getAdManager().loadNativeAd();
        } catch (Exception ex) {
            showFallbackIcon();
        }
    }

    /**
     * Clears the ad holder and puts the launcher icon in its place. The icon is fetched at xxxhdpi
     * density so it stays sharp when scaled to fill the holder.
     */
    private void showFallbackIcon() {
        try {
            ImageView fallbackImageView = new ImageView(this);
            // The icon fills the ad holder, inset by 30 dp padding on every side.
            fallbackImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            fallbackImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int padding = CommonUtils.dpToPx(this, 30);
            fallbackImageView.setPadding(padding, padding, padding, padding);
            Drawable drawable = getResources().getDrawableForDensity(R.mipmap.ic_launcher, DisplayMetrics.DENSITY_XXXHIGH, getTheme());
            fallbackImageView.setImageDrawable(drawable);
            ((ViewGroup) findViewById(R.id.adHolder)).removeAllViews();
            ((ViewGroup) findViewById(R.id.adHolder)).addView(fallbackImageView);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onCheckingFinished() {
        dismissProgress();
        try {
            // When checking ends, the spinner is removed and the promo items are laid out in the
            // more-apps holder with promo_itemlayout and a count of 4.
            if (getAdManager() != null)
                getAdManager().showPromoItems(
                        findViewById(R.id.moreappsholderholder),
                        R.layout.promo_itemlayout, 4);
        } catch (Exception ex) {

        }
    }
}
