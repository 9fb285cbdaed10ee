/*
 * An editing screen where the user drags and pinches the on-screen controls to move and resize
 * them. Each control's place is held by three percent guidelines, named after the view plus
 * "TopPercentage", "LeftPercentage" and "RightPercentage", together with a "w:h" dimension ratio
 * string. onResume loads the saved AppSettings, applies them unless the "default" extra is set,
 * and attaches a touch listener to each view. The listener changes the guidelines and ratios live
 * through ViewUtils, and onPause reads them back from the layout and saves them. A shared
 * isPinching flag stops drag moves from the end of a pinch until the last finger lifts.
 */
package com.landato.trinus.trinuscontroller;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.HashMap;

public class CustomiseActivity extends AppCompatActivity {

    /**
     * Height of the screen above the content view, worked out lazily on the first touch and
     * subtracted from raw touch Y values.
     */
    int contentOffsetTop;
    int screenHeight;
    int screenWidth;
    View contentView;

    AppSettings layoutState = new AppSettings();

    /**
     * Shared by every listener instance, so a pinch on one view also blocks dragging on the others
     * until it ends.
     */
    boolean isPinching = false;

    /**
     * Finds the view's name by reflection, matching its id against the public int fields of
     * ResourceIds.Id. Returns null when nothing matches, and that name is then used to build the
     * guideline keys.
     */
    String getViewName(View view)  {
        int id = view.getId();
        for (Field f : ResourceIds.Id.class.getFields()) {
            try {
                if (f.getInt(null) == id) {
                    return f.getName();
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void defaultClick(View view) {
        // Restarts this activity with "default" set to true and no animation, so the new
        // instance's onResume leaves the guidelines and ratios at the values in the layout file.
        // When that instance pauses, those values are what get saved.
        Intent i = new Intent(view.getContext(), CustomiseActivity.class);
        i.putExtra("default", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, 0);
        finish();
        overridePendingTransition(0, 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customise);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each name in AppSettings.viewNames gets a map of its three guideline percents, and its
        // current ratio string is stored alongside.
        for (String viewName : AppSettings.viewNames) {
            HashMap<String, Float> percs = new HashMap<>();
            String key = viewName + "TopPercentage";
            percs.put(key, ViewUtils.getGuidelinePercent(this, key));

            key = viewName + "LeftPercentage";
            percs.put(key, ViewUtils.getGuidelinePercent(this, key));

            key = viewName + "RightPercentage";
            percs.put(key, ViewUtils.getGuidelinePercent(this, key));

            layoutState.percentagesByView.put(viewName, percs);

            String dimensionRatio = ViewUtils.getDimensionRatio(this, viewName);
            layoutState.dimensionRatiosByView.put(viewName, dimensionRatio);
        }

        layoutState.save(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Toast.makeText(this, "- Drag to move\n- Vertical Pinch to resize\n- Horizontal Pinch to change proportion",
                Toast.LENGTH_LONG).show();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        // This load must come before the loop below, because the loop iterates the keys of
        // percentagesByView.
        layoutState.load(this);


        boolean defLayout = getIntent().getBooleanExtra("default", false);

        for (String viewName : layoutState.percentagesByView.keySet()) {

            // When dualControllerSwitch is off, views whose names end in bViewSuffix are hidden
            // and get no touch listener.
            if ( ! layoutState.dualControllerSwitch && viewName.endsWith(AppSettings.bViewSuffix) ) {
                ViewUtils.findView(this, viewName).setVisibility(View.GONE);
                continue;
            }

            ViewUtils.findView(this, viewName).setVisibility(View.VISIBLE);
            if ( ! defLayout) {
                HashMap<String, Float> percMap = layoutState.percentagesByView.get(viewName);
                for (String guidelineName : percMap.keySet()) {
                    float perc = percMap.get(guidelineName);
                    // A stored percent of -1 is skipped, so that guideline keeps its value from
                    // the layout.
                    if (perc != -1) {
                        Guideline g = (Guideline) ViewUtils.findView(this, guidelineName);
                        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) g.getLayoutParams();
                        lp.guidePercent = perc;
                        g.setLayoutParams(lp);
                    }
                }
            }
            ViewUtils.findView(this, viewName).setOnTouchListener(new PinchTouchListener());
        }
        // Saved ratios are applied only outside default mode, just like the guideline percents.
        if ( ! defLayout) {
            for (String viewName : layoutState.dimensionRatiosByView.keySet()) {
                ViewUtils.setDimensionRatio(this, viewName, layoutState.dimensionRatiosByView.get(viewName));
            }
        }
    }

    class PinchTouchListener implements View.OnTouchListener {

        /**
         * Flipped on each ratio change so that the guideline nudge alternates in sign.
         */
        boolean ratioFlipped;

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            String viewName = getViewName(view);


            if (contentView == null) {
                // The content view's height is read on the first touch rather than in onResume,
                // when the view has been laid out.
                contentView = getWindow().findViewById(android.R.id.content);
                contentOffsetTop = screenHeight - contentView.getHeight();
            }

            // These fractions put the view's left and top edges half its size before the finger.
            // For example, with a 1000 px screen, rawX 600 and a 200 px view, shiftX =
            // (600-100)/1000 = 0.5.
            float shiftX = (event.getRawX() - (view.getWidth()/2)) / screenWidth;
            float shiftY = (event.getRawY() - (view.getHeight()/2) - contentOffsetTop) / screenHeight;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // ACTION_UP arrives when the last finger lifts, which clears the pinch so that
                    // dragging works again.
                    if (isPinching && event.getPointerCount() == 1)
                        isPinching = false;
                    break;
                case MotionEvent.ACTION_MOVE:


                    int pointerCount = event.getPointerCount();
                    // Dragging sets the top to shiftY and moves left and right together. For
                    // example, left 0.2 and right 0.5 give diff 0.3, so shiftX 0.4 moves them to
                    // 0.4 and 0.7.
                    if (pointerCount == 1 && ! isPinching) {
                        // dragging moves the view and keeps its width
                        String key = viewName + "TopPercentage";
                        ViewUtils.setGuidelinePercent(CustomiseActivity.this, key, shiftY);


                        key = viewName + "LeftPercentage";
                        float leftPerc = ViewUtils.getGuidelinePercent(CustomiseActivity.this, key);
                        key = viewName + "RightPercentage";
                        float rightPerc = ViewUtils.getGuidelinePercent(CustomiseActivity.this, key);
                        float diff = rightPerc - leftPerc;
                        key = viewName + "LeftPercentage";
                        ViewUtils.setGuidelinePercent(CustomiseActivity.this, key, shiftX);
                        key = viewName + "RightPercentage";
                        ViewUtils.setGuidelinePercent(CustomiseActivity.this, key, shiftX + diff);
                    }
                    else if (pointerCount == 2 && event.getHistorySize() > 0) {

                        // At least one historical sample is needed, because each span is compared
                        // with the first sample batched into this event.
                        isPinching = true;
                        // Both spans are taken as fractions of screenWidth, and the pinch changes
                        // are the current span minus the historical span.
                        float hSpanCurrent = Math.abs(
                                event.getX(1)/screenWidth -
                                        event.getX(0)/screenWidth);
                        float hSpanPrior = Math.abs(
                                event.getHistoricalX(1, 0)/screenWidth -
                                        event.getHistoricalX(0, 0)/screenWidth);
                        float pinchDiffX = hSpanCurrent - hSpanPrior;

                        float vSpanCurrent = Math.abs(
                                event.getY(1)/screenWidth -
                                        event.getY(0)/screenWidth);
                        float vSpanPrior = Math.abs(
                                event.getHistoricalY(1, 0)/screenWidth -
                                        event.getHistoricalY(0, 0)/screenWidth);
                        float pinchDiffY = vSpanCurrent - vSpanPrior;

                        // mostly horizontal pinch changes the proportion
                        if (Math.abs(pinchDiffX) > 2 * Math.abs(pinchDiffY)) {
                            // The first number of the "w:h" ratio changes by ten times the
                            // horizontal span change and is held within 0.5 to 6. For example,
                            // "2:1" with pinchDiffX 0.05 becomes "2.5:1". The string must contain
                            // a colon.
                            String dimensionRatio = ViewUtils.getDimensionRatio(CustomiseActivity.this, viewName);

                            Log.d("trinuscontroller", "Current Ratio " + dimensionRatio);
                            String[] splitRatio = dimensionRatio.split(":");
                            float newRatio = Float.parseFloat(splitRatio[0]) + pinchDiffX * 10;
                            newRatio = Math.max(0.5f, newRatio);
                            newRatio = Math.min(6f, newRatio);
                            dimensionRatio = newRatio + ":" + splitRatio[1];
                            ViewUtils.setDimensionRatio(CustomiseActivity.this, viewName, dimensionRatio);

                            String key = viewName + "LeftPercentage";
                            float left = ViewUtils.getGuidelinePercent(CustomiseActivity.this, key);
                            key = viewName + "RightPercentage";
                            float right = ViewUtils.getGuidelinePercent(CustomiseActivity.this, key);

                            // nudge the guidelines back and forth so the layout is refreshed
                            float adjTaperFix = ratioFlipped ? 0.001f : -0.001f;
                            // Because left - adjTaperFix moves by +0.001 and then -0.001 on the
                            // next ratio change, each pair of nudges cancels out and the net
                            // position does not drift.
                            ratioFlipped = ! ratioFlipped;
                            key = viewName + "LeftPercentage";
                            ViewUtils.setGuidelinePercent(CustomiseActivity.this, key, left - adjTaperFix);
                            key = viewName + "RightPercentage";
                            ViewUtils.setGuidelinePercent(CustomiseActivity.this, key, right - adjTaperFix);
                        }
                        else {
                            // other pinches resize, keeping the width within limits
                            String key = viewName + "LeftPercentage";
                            float left = ViewUtils.getGuidelinePercent(CustomiseActivity.this, key);
                            key = viewName + "RightPercentage";
                            float right = ViewUtils.getGuidelinePercent(CustomiseActivity.this, key);


                            // Each side moves out by half of the combined span change, and only if
                            // the new width stays within 0.16 to 0.98. For example, left 0.3 and
                            // right 0.6 with a combined change of 0.1 become 0.25 and 0.65. A
                            // change that would leave this range is dropped entirely.
                            if ((right + (pinchDiffX + pinchDiffY)/2) - (left - (pinchDiffX + pinchDiffY)/2) >= 0.16
                                    && (right + (pinchDiffX + pinchDiffY)/2) - (left - (pinchDiffX + pinchDiffY)/2) <= 0.98) {
                                key = viewName + "LeftPercentage";
                                ViewUtils.setGuidelinePercent(CustomiseActivity.this, key, left - (pinchDiffX + pinchDiffY) / 2);
                                key = viewName + "RightPercentage";
                                ViewUtils.setGuidelinePercent(CustomiseActivity.this, key, right + (pinchDiffX + pinchDiffY) / 2);
                            }
                        }
                    }
                    break;
            }
            // Returning true consumes every event, which keeps the later MOVE and UP events coming
            // to this listener.
            return true;
        }
    }
}
