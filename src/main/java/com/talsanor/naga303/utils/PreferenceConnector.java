/*
 * Reads and writes single values in one private SharedPreferences file, opening it again from the
 * given Context on every call. Writes go through apply, so they update the in-memory values at
 * once and reach disk in the background without reporting failure. The public key constants name
 * the entries, and SecureHelper uses the three REMEMBER keys to hold its remember-me state.
 */
package com.talsanor.naga303.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceConnector {
    private static final String TAG = PreferenceConnector.class.getSimpleName();

    /**
     * Every method uses this file name, so all keys here share one namespace. Changing it leaves
     * existing values behind in the previous file.
     */
    private static final String PREF_NAME = "BOLA_GILA_PREFERENCE";
    private static final int MODE = Context.MODE_PRIVATE;

    public static final String USERNAME = "USERNAME";
    public static final String REMEMBER_DUE_DATE = "REMEMBER_DUE_DATE";
    public static final String REMEMBER_DURATION = "REMEMBER_DURATION";
    public static final String REMEMBER_ME = "REMEMBER_ME";

    public static final String BOTTOM_ONE = "BOTTOM_ONE";
    public static final String BOTTOM_TWO = "BOTTOM_TWO";
    public static final String BOTTOM_THREE = "BOTTOM_THREE";
    public static final String BOTTOM_FOUR = "BOTTOM_FOUR";
    public static final String FILTER_RESULT = "FILTER_RESULT";
    public static final String FILTER_PREDICT = "FILTER_PREDICT";
    public static final String FILTER_PROMO = "FILTER_PROMO";
    public static final String ALLOWED_DOMAIN = "ALLOWED_DOMAIN";
    /**
     * The stored key text is BLOCKED_DOMAIN, so existing entries are looked up by that string, not
     * by the constant's name.
     */
    public static final String BLOKED_DOMAIN = "BLOCKED_DOMAIN";
    public static final String REGISTER_URI = "REGISTER_URI";

    //Usage Value
    public static final String FIRST_OPEN = "FIRST_OPEN";
    public static final String FP_ACTIVE = "FINGERPRINT_ACTIVE";
    public static final String ALL_PREDICT = "ALL_PREDICT";
    public static final String ACTIVITY = "ACTIVITY";
    public static final String CURRENT_PAGE = "CURRENT_PAGE";
    public static final String JAVA_SCRIPT = "JAVA_SCRIPT";


    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, MODE);
    }

    /**
     * Each call returns a fresh editor, so puts made through separate getEditor calls are applied
     * separately, not as one batch.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static void writeBoolean(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).apply();
    }

    /**
     * The default is returned only when the key is absent. Reading a key that was stored with
     * another type throws ClassCastException.
     */
    public static boolean readBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void writeString(Context context, String key, String value) {
        getEditor(context).putString(key, value).apply();
    }

    public static String readString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void writeInt(Context context, String key, int value) {
        getEditor(context).putInt(key, value).apply();
    }

    public static int readInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    /**
     * Tells an absent key apart from one stored with a value equal to the default, which the read
     * methods cannot do.
     */
    public static boolean isKeyAvailable(Context context, String key){
        return getPreferences(context).contains(key);
    }

}
