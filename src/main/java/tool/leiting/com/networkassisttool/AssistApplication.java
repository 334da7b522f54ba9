package tool.leiting.com.networkassisttool;

import android.content.Context;
import android.support.c.b_2;

import com.tencent.bugly.crashreport.a_2;

/**
 * Application subclass that keeps a static application context for code that has no Activity, such
 * as models and the HTTP client.
 */
public class AssistApplication extends b_2 {
    public static Context appContext;
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The crash reporter is started after appContext is set, using the application context.
        a_2.a(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

}
