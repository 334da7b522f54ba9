/*
 * Stores and reads single SharedPreferences entries, either in the fixed "share_data" file or in a
 * file the caller names. The typed put or get call is chosen from the runtime class of the value
 * or the default. Writes go through the nested EditorCompat, which uses apply when the Editor
 * exposes it and falls back to commit otherwise. A value should be read back with a default of the
 * same boxed type it was written with, since a mismatched typed getter throws ClassCastException.
 */
package tool.leiting.com.networkassisttool.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;

/**
 * Description Preferences工具类.
 */
public class PrefsUtils {

    /**
     * String, Integer, Boolean, Float and Long map to their typed setters. Any other object is
     * stored as its toString text, so a Double 1.5 is saved as the String "1.5", and a null value
     * throws NullPointerException at toString.
     */
    public static void putPref(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("share_data", Context.MODE_PRIVATE).edit();
        if ((value instanceof String)) {
            editor.putString(key, (String)value);
        } else if ((value instanceof Integer)) {
            editor.putInt(key, (Integer)value);
        } else if ((value instanceof Boolean)) {
            editor.putBoolean(key, (Boolean)value);
        } else if ((value instanceof Float)) {
            editor.putFloat(key, (Float)value);
        } else if ((value instanceof Long)) {
            editor.putLong(key, (Long)value);
        } else {
            editor.putString(key, value.toString());
        }
        EditorCompat.applyOrCommit(editor);
    }

    /**
     * Uses the same type dispatch as putPref, but writes to the preferences file named by fileName
     * instead of "share_data".
     */
    public static void putPrefIn(Context context, String fileName, String key, Object value) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if ((value instanceof String)) {
            editor.putString(key, (String)value);
        } else if ((value instanceof Integer)) {
            editor.putInt(key, (Integer)value);
        } else if ((value instanceof Boolean)) {
            editor.putBoolean(key, (Boolean)value);
        } else if ((value instanceof Float)) {
            editor.putFloat(key, (Float)value);
        } else if ((value instanceof Long)) {
            editor.putLong(key, (Long)value);
        } else {
            editor.putString(key, value.toString());
        }
        EditorCompat.applyOrCommit(editor);
    }

    /**
     * The default's class selects the getter, and the default is returned boxed when the key is
     * absent. A default of any other type, or null, returns null without reading anything, so a
     * Double default always gives null even after putPref stored "1.5".
     */
    public static Object getPref(Context context, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        if ((defaultValue instanceof String)) {
            return sp.getString(key, (String)defaultValue);
        }
        if ((defaultValue instanceof Integer)) {
            return Integer.valueOf(sp.getInt(key, ((Integer)defaultValue).intValue()));
        }
        if ((defaultValue instanceof Boolean)) {
            return Boolean.valueOf(sp.getBoolean(key, ((Boolean)defaultValue).booleanValue()));
        }
        if ((defaultValue instanceof Float)) {
            return Float.valueOf(sp.getFloat(key, ((Float)defaultValue).floatValue()));
        }
        if ((defaultValue instanceof Long)) {
            return Long.valueOf(sp.getLong(key, ((Long)defaultValue).longValue()));
        }
        return null;
    }

    /**
     * Mirrors getPref for the file named by fileName. Here value serves only as the default and
     * the type selector.
     */
    public static Object getPrefIn(Context context, String fileName, String key, Object value) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if ((value instanceof String)) {
            return sp.getString(key, (String)value);
        }
        if ((value instanceof Integer)) {
            return Integer.valueOf(sp.getInt(key, ((Integer)value).intValue()));
        }
        if ((value instanceof Boolean)) {
            return Boolean.valueOf(sp.getBoolean(key, ((Boolean)value).booleanValue()));
        }
        if ((value instanceof Float)) {
            return Float.valueOf(sp.getFloat(key, ((Float)value).floatValue()));
        }
        if ((value instanceof Long)) {
            return Long.valueOf(sp.getLong(key, ((Long)value).longValue()));
        }
        return null;
    }

    private static class EditorCompat {
        /**
         * Resolved once, when EditorCompat is initialised. It is null when Editor has no public
         * apply method.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return null;
        }

        /**
         * apply is invoked by reflection. If it is missing or the call throws, control falls
         * through to commit, which writes synchronously on the calling thread.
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
