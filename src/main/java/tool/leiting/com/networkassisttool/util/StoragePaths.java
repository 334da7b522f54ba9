/*
 * Holds the app's external storage folder path, ending with a slash.
 */
package tool.leiting.com.networkassisttool.util;

import android.os.Environment;

public class StoragePaths {
    public static final String rootDir = Environment.getExternalStorageDirectory().getPath() + "/NetAssistTool/";
}
