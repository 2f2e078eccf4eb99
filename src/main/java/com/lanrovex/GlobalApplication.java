package com.lanrovex;

import android.app.Application;
import android.content.Context;

import com.b.a.b.a.g;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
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
        com.b.a.b.c_2 options= new com.b.a.b.c_2.a_2()
                .b(true).a(false).c(true).a();

        e_2.a_2 init = new e_2.a_2(context);
        init.a(3);
        init.a();
        init.a(options);
        init.a(new com.b.a.a.a.a.b_2(getAppContext().getCacheDir()));
        init.a(new com.b.a.a.a.b.c_2());
        // 50 * 1024 * 1024 = 52,428,800.
        init.b(50 * 1024 * 1024);
        init.a(g.LIFO);
        init.b();
        d_2.a().a(init.c());

    }
}
