/*
 * Records whether the first-run guide has finished, as the string "true" under guide_activity in
 * the private my_pref preferences. A missing value or any other value reads as not done, case
 * ignored. markGuideDone saves asynchronously through apply.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.content.SharedPreferences;

public class GuidePreferences {
    public static boolean isGuideDone(Context context) {
        SharedPreferences preferences=context.getSharedPreferences("my_pref",0);
        String guideDone=preferences.getString("guide_activity","");
        if (guideDone.equalsIgnoreCase("true"))
            return true;
        else
            return false;
    }

    public static void markGuideDone(Context context) {
        SharedPreferences preferences=context.getSharedPreferences("my_pref",0);
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString("guide_activity","true");
        editor.apply();
    }
}
