/*
 * Keeps controller preferences in the app's default SharedPreferences. load reads them into the
 * public fields and per-view maps, using the current field values as defaults. save writes
 * everything back in one edit. The view maps are filled only by load, keyed by the entries of
 * viewNames, so percentages are saved only for views that load has read or that callers have
 * added.
 */
package com.landato.trinus.trinuscontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.landato.trinus.trinuscontroller.connection.ControlPacket;

import java.util.HashMap;

public class AppSettings {
    // saved settings
    public byte volumeUpButton = ControlPacket.BUTTON_NONE;
    public byte volumeDownButton = ControlPacket.BUTTON_NONE;
    public boolean dualControllerSwitch = false;
    public boolean supportDev = false;

    /**
     * The outer key is a view name. The inner keys are full preference keys such as
     * "gripViewTopPercentage", so save can write each entry back under the same key without
     * rebuilding it.
     */
    HashMap<String,HashMap<String,Float>> percentagesByView = new HashMap<String,HashMap<String,Float>>();

    /**
     * Only views with a stored ratio get an entry here; a view without one is absent, not mapped
     * to null.
     */
    HashMap<String,String> dimensionRatiosByView = new HashMap<>();

    public void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        dualControllerSwitch = prefs.getBoolean("dualControllerSwitch", dualControllerSwitch);
        // Both volume fields are stored as ints and cast back to byte, so BUTTON_NONE (-1) comes
        // back as -1.
        volumeUpButton = (byte)prefs.getInt("volumeUpActionButton", volumeUpButton);
        volumeDownButton = (byte)prefs.getInt("volumeDownActionButton", volumeDownButton);
        supportDev = prefs.getBoolean("supportTheDev", supportDev);

        // Each load replaces the view's whole percentage map, so values put in before load are
        // lost. A value of -1 means the percentage was never saved.
        for (String name : viewNames) {
            HashMap<String,Float> map = new HashMap<>();
            String key = name + "TopPercentage";
            map.put(key, prefs.getFloat(key, -1));
            key = name + "LeftPercentage";
            map.put(key, prefs.getFloat(key, -1));
            key = name + "RightPercentage";
            map.put(key, prefs.getFloat(key, -1));
            percentagesByView.put(name, map);

            // A missing ratio leaves any earlier entry for this view in place rather than removing
            // it.
            String ratio = prefs.getString(name + "DimensionRatio", null);
            if (ratio != null) {
                dimensionRatiosByView.put(name, ratio);
            }
        }
    }

    public void save(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("dualControllerSwitch", dualControllerSwitch);
        editor.putInt("volumeUpActionButton", volumeUpButton);
        editor.putInt("volumeDownActionButton", volumeDownButton);
        editor.putBoolean("supportTheDev", supportDev);

        for (String name : percentagesByView.keySet()) {
            HashMap<String,Float> map = percentagesByView.get(name);
            for (String key : map.keySet()) {
                editor.putFloat(key, map.get(key));
            }
        }

        for (String name : dimensionRatiosByView.keySet()) {
            editor.putString(name + "DimensionRatio", dimensionRatiosByView.get(name));
        }

        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }

    /**
     * Twelve names, which load iterates. Five are B variants of the touchpad, menu, system, grip
     * and trigger views; the two reset views have none.
     */
    public static String[] viewNames = {
            "resetView",
            "resetPlusView",
            "touchpadView",
            "menuView",
            "systemView",
            "gripView",
            "triggerView",
            "touchpadBView",
            "menuBView",
            "systemBView",
            "gripBView",
            "triggerBView",
    };

    /**
     * Matches the ending shared by every B-variant entry in viewNames.
     */
    public static String bViewSuffix = "BView";
}
