/*
 * Maps the permissions that this app's manifest requests to group names, and reads asset files as
 * text. getPermissionGroups asks the package manager for the app's own requested permissions,
 * looks each one up in the fixed GROUPS table, and joins the distinct group names in the order
 * first seen. readAssetFile reads an asset whole into one string.
 */
package tool.leiting.com.networkassisttool.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The permission groups the app asks for, as named in assets/permissions.json.
 */
public class PermissionUtils {

    /**
     * Permissions missing from this table are ignored; pairs of permissions share STORAGE and
     * LOCATION, so a group appears once however many of its permissions are requested.
     */
    private static final Map<String, String> GROUPS = new HashMap<>();

    static {
        GROUPS.put(Manifest.permission.READ_EXTERNAL_STORAGE, "STORAGE");
        GROUPS.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "STORAGE");
        GROUPS.put(Manifest.permission.READ_PHONE_STATE, "PHONE");
        GROUPS.put(Manifest.permission.ACCESS_FINE_LOCATION, "LOCATION");
        GROUPS.put(Manifest.permission.ACCESS_COARSE_LOCATION, "LOCATION");
    }

    /**
     * The groups of the permissions the manifest requests, comma-separated, each once.
     */
    public static String getPermissionGroups(Context context) throws PackageManager.NameNotFoundException {
        // NameNotFoundException goes to the caller rather than being caught here.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        Set<String> groups = new LinkedHashSet<>();
        // requestedPermissions is null when the manifest requests nothing, and the result is then
        // "".
        if (info.requestedPermissions != null) {
            for (String permission : info.requestedPermissions) {
                String group = GROUPS.get(permission);
                if (group != null) {
                    groups.add(group);
                }
            }
        }
        // Requesting READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE in that
        // order gives "PHONE,STORAGE"; the comma goes before every name but the first.
        StringBuilder result = new StringBuilder();
        for (String group : groups) {
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(group);
        }
        return result.toString();
    }

    /**
     * The asset's text as UTF-8, or null when it can't be read.
     */
    public static String readAssetFile(String name, Context context) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
