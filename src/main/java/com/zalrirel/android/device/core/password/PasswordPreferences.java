/*
 * Static helpers over one private SharedPreferences file, "password_device_service_settings",
 * which holds per-device passwords keyed by device address and a reduce-security flag. Each call
 * fetches the preferences from the Context again. Writes use apply(), so memory updates at once
 * and disk is written asynchronously. SharedPreferences keeps registered listeners only weakly, so
 * callers must hold their own reference.
 */
package com.zalrirel.android.device.core.password;

import android.content.Context;
import android.content.SharedPreferences;

public class PasswordPreferences {

    public static String getPreferenceString(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("password_device_service_settings",
                Context.MODE_PRIVATE);
        // Returns null when nothing was stored for the key.
        return sharedPref.getString(key, null);
    }

    public static void registerListener(Context context,
                                        SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences sharedPref = context.getSharedPreferences("password_device_service_settings",
                Context.MODE_PRIVATE);
        sharedPref.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void setPreferenceString(Context context, String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences("password_device_service_settings",
                Context.MODE_PRIVATE);
        sharedPref.edit().putString(key, value).apply();
    }

    public static void setReduceSecurityLevel(Context context, boolean reduced){
        SharedPreferences sharedPref = context.getSharedPreferences("password_device_service_settings",
                Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean("key.reduce_security_level", reduced).apply();
    }

    public static boolean getReduceSecurityLevel(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("password_device_service_settings",
                Context.MODE_PRIVATE);
        // Defaults to false when never set; CreateBondTask2 then always bonds, and the password
        // tasks skip saving passwords.
        return sharedPref.getBoolean("key.reduce_security_level", false);
    }

    public static void unregisterListener(Context context,
                                          SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences sharedPref = context.getSharedPreferences("password_device_service_settings",
                Context.MODE_PRIVATE);
        sharedPref.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
