/*
 * Sets up process-wide services when the app starts: it activates Facebook app event logging,
 * creates an empty map cache, stores itself in a static field and configures the Universal Image
 * Loader singleton. getAppContext reads that static field, so it works only after onCreate has set
 * it, and initImageLoader itself depends on this.
 */
package com.lanrovex;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.Map;

public class GlobalApplication  extends Application {

    /**
     * Null until onCreate runs, then an empty HashMap.
     */
    Map<String, Object> cache = null;
    private static GlobalApplication instance=null;

    public static Context getAppContext() {
        // Throws NullPointerException if called before onCreate has stored the instance.
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
		AppEventsLogger.activateApp(this);
        cache = new HashMap<String, Object>();
        // Must be set before initImageLoader, which calls getAppContext for the cache directory.
        instance=this;
        initImageLoader(getApplicationContext());
    }

    public static void initImageLoader(Context context) {
        // Images are kept in both memory and disk caches, and views keep their old image while a
        // new one loads.
        DisplayImageOptions options= new DisplayImageOptions.Builder()
                .cacheInMemory(true).resetViewBeforeLoading(false).cacheOnDisk(true).build();

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.defaultDisplayImageOptions(options);
        // Disk cache files go in the app cache directory, named by MD5 hash of the image URI; the
        // size limit is 50 * 1024 * 1024 = 52,428,800 bytes.
        config.diskCache(new UnlimitedDiskCache(getAppContext().getCacheDir()));
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024);
        // LIFO loads the most recently requested images first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());

    }
}
