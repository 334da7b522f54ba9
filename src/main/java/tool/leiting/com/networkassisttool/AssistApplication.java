/*
 * Keeps the application context in a static field that BaseModel and RetrofitClient read, and
 * starts crash reporting once the process is created.
 */
package tool.leiting.com.networkassisttool;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.tencent.bugly.crashreport.CrashReport;

public class AssistApplication extends MultiDexApplication {
    public static Context appContext;
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

}
