/*
 * Resolves Android resources by name at runtime and builds file URLs into the app's assets. The
 * id, layout and string helpers all go through Resources.getIdentifier for the current package,
 * which returns 0 for an unknown name. getAssetPath can probe locale subfolders to pick the most
 * specific copy of a file.
 */
package tool.leiting.com.networkassisttool.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.IOException;

/**
 * Description  获取资源id的工具类
 */
public class ResourceUtils {

    /**
     * An unknown name gives id 0, and the method then returns "" instead of throwing.
     */
    public static String getStringResource(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return "";
        }
        String s = context.getString(id);
        return s == null ? "" : s;
    }

    public static int getIdResource(Context context, String name) {
        return getResourceId(context, "id", name);
    }

    /**
     * Returns 0 when no resource of that type and name exists in the app's package, so callers
     * must check for 0 before using the id.
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
    public static int getLayoutResource(Context context, String name) {
        return getResourceId(context, "layout", name);
    }

    /**
     * On NameNotFoundException the stack trace is printed and Integer.MAX_VALUE is returned, so a
     * failed lookup compares above any real version code.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return Integer.MAX_VALUE;
        }
    }

    /**
     * 获取本地assets的路径
     */
    public static String getAssetPath(Context context, String assetDir, String filename, boolean autoAppendLocale) {
        if (!assetDir.endsWith("/")) {
            assetDir = assetDir + "/";
        }


        if (autoAppendLocale) {
            AssetManager am = context.getResources().getAssets();
            boolean found = false;
            String language = null;
            String currentAssetDir = null;
            try {
                language = LocaleUtils.getLanguage(context);
                currentAssetDir = assetDir + language + "/" + LocaleUtils.getCountry(context).toLowerCase();
                String names[] = am.list(currentAssetDir);
                for (String s : names) {
                    if (filename.equals(s)) {
                        found = true;
                        break;
                    }
                }
            } catch (IOException e) {
            }

            if(!found) {
                try {
                    currentAssetDir = assetDir + LocaleUtils.getLanguage(context);
                    String names[] = am.list(currentAssetDir);
                    for (String s : names) {
                        if (filename.equals(s)) {
                            found = true;
                            break;
                        }
                    }
                } catch (IOException e) {
                }
            }

            // The probed folders have no trailing slash, so one is added on a match; with no
            // match, the base folder, already ending in "/", is used.
            if(!found) {
                currentAssetDir = assetDir;
            } else {
                currentAssetDir = currentAssetDir + "/";
            }

            assetDir = currentAssetDir;
        }

        return "file:///android_asset/" + assetDir + filename;
    }
}
