package com.lanrovex;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.Map;

public class GlobalApplication  extends Application {

    /**
     * Created in onCreate and null before that.
     */
    Map<String, Object> cache = null;
    private static GlobalApplication instance=null;

    /**
     * Valid only after onCreate has set instance; calling earlier throws NullPointerException.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate() {
        super.onCreate();
		AppEventsLogger.activateApp(this);
        cache = (Map<String, Object>) new HashMap();
        // instance must be set before initImageLoader, which calls getAppContext.
        instance=this;
        initImageLoader(getApplicationContext());
    }

    public static void initImageLoader(Context context) {
        com.nostra13.universalimageloader.core.DisplayImageOptions options= new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true).resetViewBeforeLoading(false).cacheOnDisk(true).build();

        ImageLoaderConfiguration.Builder init = new ImageLoaderConfiguration.Builder(context);
        init.threadPriority(3);
        init.denyCacheImageMultipleSizesInMemory();
        init.defaultDisplayImageOptions(options);
        init.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(getAppContext().getCacheDir()));
        init.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800.
        init.diskCacheSize(50 * 1024 * 1024);
        init.tasksProcessingOrder(QueueProcessingType.LIFO);
        init.writeDebugLogs();
        ImageLoader.getInstance().init(init.build());

    }
}
