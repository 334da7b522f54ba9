package tool.leiting.com.networkassisttool.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;

/**
 * Description Preferences工具类.
 */
public class PrefsUtils {

    /**
     * Writes to the fixed file "share_data". Types other than String, Integer, Boolean, Float and
     * Long are stored as their toString() text, and a null value throws there.
     */
    public static void putPref(Context paramContext, String paramString, Object paramObject) {
        SharedPreferences.Editor editor = paramContext.getSharedPreferences("share_data", 0).edit();
        if ((paramObject instanceof String)) {
            editor.putString(paramString, (String)paramObject);
        } else if ((paramObject instanceof Integer)) {
            editor.putInt(paramString, (Integer)paramObject);
        } else if ((paramObject instanceof Boolean)) {
            editor.putBoolean(paramString, (Boolean)paramObject);
        } else if ((paramObject instanceof Float)) {
            editor.putFloat(paramString, (Float)paramObject);
        } else if ((paramObject instanceof Long)) {
            editor.putLong(paramString, (Long)paramObject);
        } else {
            editor.putString(paramString, paramObject.toString());
        }
        EditorCompat.applyOrCommit(editor);
    }

    /**
     * Same as putPref but into the named preferences file.
     */
    public static void putPrefIn(Context paramContext, String paramString1, String paramString2, Object paramObject) {
        SharedPreferences sp = paramContext.getSharedPreferences(paramString1, 0);
        SharedPreferences.Editor editor = sp.edit();
        if ((paramObject instanceof String)) {
            editor.putString(paramString2, (String)paramObject);
        } else if ((paramObject instanceof Integer)) {
            editor.putInt(paramString2, (Integer)paramObject);
        } else if ((paramObject instanceof Boolean)) {
            editor.putBoolean(paramString2, (Boolean)paramObject);
        } else if ((paramObject instanceof Float)) {
            editor.putFloat(paramString2, (Float)paramObject);
        } else if ((paramObject instanceof Long)) {
            editor.putLong(paramString2, (Long)paramObject);
        } else {
            editor.putString(paramString2, paramObject.toString());
        }
        EditorCompat.applyOrCommit(editor);
    }

    /**
     * The default's type picks the getter and must match how the key was written, or the platform
     * getter throws ClassCastException. A null or unsupported default returns null, so a
     * String-valued key cannot be read with a null default.
     */
    public static Object getPref(Context paramContext, String paramString, Object objectdefaultObject) {
        SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("share_data", 0);
        if ((objectdefaultObject instanceof String)) {
            return localSharedPreferences.getString(paramString, (String)objectdefaultObject);
        }
        if ((objectdefaultObject instanceof Integer)) {
            return Integer.valueOf(localSharedPreferences.getInt(paramString, ((Integer)objectdefaultObject).intValue()));
        }
        if ((objectdefaultObject instanceof Boolean)) {
            return Boolean.valueOf(localSharedPreferences.getBoolean(paramString, ((Boolean)objectdefaultObject).booleanValue()));
        }
        if ((objectdefaultObject instanceof Float)) {
            return Float.valueOf(localSharedPreferences.getFloat(paramString, ((Float)objectdefaultObject).floatValue()));
        }
        if ((objectdefaultObject instanceof Long)) {
            return Long.valueOf(localSharedPreferences.getLong(paramString, ((Long)objectdefaultObject).longValue()));
        }
        return null;
    }

    /**
     * Same as getPref but from the named preferences file.
     */
    public static Object getPrefIn(Context paramContext, String paramString1, String paramString2, Object paramObject) {
        SharedPreferences sp = paramContext.getSharedPreferences(paramString1, 0);
        if ((paramObject instanceof String)) {
            return sp.getString(paramString2, (String)paramObject);
        }
        if ((paramObject instanceof Integer)) {
            return Integer.valueOf(sp.getInt(paramString2, ((Integer)paramObject).intValue()));
        }
        if ((paramObject instanceof Boolean)) {
            return Boolean.valueOf(sp.getBoolean(paramString2, ((Boolean)paramObject).booleanValue()));
        }
        if ((paramObject instanceof Float)) {
            return Float.valueOf(sp.getFloat(paramString2, ((Float)paramObject).floatValue()));
        }
        if ((paramObject instanceof Long)) {
            return Long.valueOf(sp.getLong(paramString2, ((Long)paramObject).longValue()));
        }
        return null;
    }

    /**
     * Looks up apply() once by reflection and falls back to commit() when it is missing or
     * invoking it fails.
     */
    private static class EditorCompat {
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return null;
        }

        /**
         * apply() writes asynchronously; commit() blocks the calling thread until the write
         * finishes.
         */
        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (Exception ignored) {
            }

            editor.commit();
        }
    }
}
