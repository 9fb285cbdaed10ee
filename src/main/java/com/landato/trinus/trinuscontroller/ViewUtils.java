/*
 * Finds views in an activity by their id resource name, then reads or changes ConstraintLayout
 * guideline positions and dimension ratios on them. It also has a helper that builds and shows a
 * two-button alert. Because lookup is by name, callers can drive layout from string keys such as
 * those in AppSettings.viewNames.
 */
package com.landato.trinus.trinuscontroller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * getIdentifier returns 0 for a name with no matching id resource, so callers must pass names
     * that exist in the activity's layout.
     */
    public static View findView(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return activity.findViewById(id);
    }

    /**
     * The view must be a Guideline inside a ConstraintLayout. percent is a fraction of the parent,
     * so 0.25 places it a quarter of the way across. Reassigning the params is what makes the
     * layout use the new position.
     */
    public static void setGuidelinePercent(Activity activity, String id, float percent) {
        Guideline v = (Guideline)findView(activity, id);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)v.getLayoutParams();
        lp.guidePercent = percent;
        v.setLayoutParams(lp);
    }

    public static float getGuidelinePercent(Activity activity, String id) {
        Guideline v = (Guideline)findView(activity, id);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)v.getLayoutParams();
        return lp.guidePercent;
    }

    public static void setDimensionRatio(Activity activity, String id, String ratio) {
        View v = findView(activity, id);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) lp).dimensionRatio = ratio;
            // Reassigned like the guideline params, so the new ratio is laid out.
            v.setLayoutParams(lp);
        }
    }

    /**
     * Falls back to "1:1" only when the view's parent is not a ConstraintLayout; otherwise it
     * returns whatever ratio the params hold.
     */
    public static String getDimensionRatio(Activity activity, String id) {
        View v = findView(activity, id);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            return ((ConstraintLayout.LayoutParams) lp).dimensionRatio;
        }

        return "1:1";
    }

    /**
     * The dialog is created and shown at once, so context must be one that can host a window, such
     * as an activity.
     */
    public static void showDialog(Context context, String title, String message, String yesString, String noString, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(title);
        ad.setMessage(message);
        ad.setPositiveButton(yesString, onYes);
        ad.setNegativeButton(noString, onNo);
        ad.create().show();
    }
}
