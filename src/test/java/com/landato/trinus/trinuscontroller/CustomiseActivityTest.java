/*
 * Drives CustomiseActivity after buying full access, reached through the options screen. It checks
 * that a one-finger drag moves the menu control's guideline percentages and that two-finger
 * pinches resize it and set its width-to-height ratio. It also checks that pausing saves the
 * layout MainActivity then shows, and that the default button restarts the screen with the
 * layout's XML values.
 */
package com.landato.trinus.trinuscontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CustomiseActivityTest extends ControllerTestSupport {
    ActivityController<CustomiseActivity> controller;
    CustomiseActivity customise;
    View menu;

    @Before
    public void openCustomiser() {
        buyFullAccess();
        OptionsActivity options = openOptions().get();
        options.findViewById(R.id.customiseLayoutButton).performClick();
        controller = startedFrom(options, CustomiseActivity.class);
        customise = controller.get();
        menu = customise.findViewById(R.id.menuView);
    }

    float percent(String guideline) {
        return ViewUtils.getGuidelinePercent(customise, guideline);
    }

    static PointerCoords at(float x, float y) {
        PointerCoords coords = new PointerCoords();
        coords.x = x;
        coords.y = y;
        return coords;
    }

    /** Two fingers moving from the first two points to the last two. */
    void pinch(float x0, float y0, float x1, float y1, float toX0, float toY0, float toX1, float toY1) {
        PointerProperties[] fingers = {new PointerProperties(), new PointerProperties()};
        fingers[1].id = 1;
        // One ACTION_MOVE event carries two pointers, ids 0 and 1; addBatch turns the start points
        // into history and makes the end points current, so the view sees the whole pinch in one
        // event.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, fingers,
                new PointerCoords[] {at(x0, y0), at(x1, y1)}, 0, 0, 1, 1, 0, 0, 0, 0);
        event.addBatch(10, new PointerCoords[] {at(toX0, toY0), at(toX1, toY1)}, 0);
        menu.dispatchTouchEvent(event);
    }

    @Test
    public void aDragMovesTheControlAndThePauseSavesTheLayoutThatTheMainScreenShows() {
        float width = percent("menuViewRightPercentage") - percent("menuViewLeftPercentage");
        touch(menu, MotionEvent.ACTION_MOVE, 150, 200);

        // The expected top takes the height above the content view off the touch y and divides by
        // the screen height; the expected left centres the view on x 150 and divides by the screen
        // width.
        int offset = customise.screenHeight - customise.findViewById(android.R.id.content).getHeight();
        float left = (150 - menu.getWidth() / 2) / (float) customise.screenWidth;
        float top = (200 - menu.getHeight() / 2 - offset) / (float) customise.screenHeight;
        assertEquals(left, percent("menuViewLeftPercentage"), 1e-6);
        assertEquals(left + width, percent("menuViewRightPercentage"), 1e-6);
        assertEquals(top, percent("menuViewTopPercentage"), 1e-6);

        controller.pause();
        MainActivity main = launchMain();
        assertEquals(left, ViewUtils.getGuidelinePercent(main, "menuViewLeftPercentage"), 1e-6);
        assertEquals(top, ViewUtils.getGuidelinePercent(main, "menuViewTopPercentage"), 1e-6);
        View content = main.findViewById(android.R.id.content);
        assertEquals(left * content.getWidth(), main.findViewById(R.id.menuView).getLeft(), 1);
    }

    @Test
    public void aPinchResizesAndAMostlyHorizontalPinchChangesTheWidthOfTheRatio() {
        float left = percent("menuViewLeftPercentage");
        float right = percent("menuViewRightPercentage");
        float step = 0.1f * customise.screenWidth;
        // The fingers start 50 px apart vertically and end 50 + step apart, with step a tenth of
        // the screen width; the expected change of 0.05 on each side is that tenth split between
        // left and right.
        pinch(100, 100, 100, 150, 100, 100, 100, 150 + step);
        assertEquals(left - 0.05f, percent("menuViewLeftPercentage"), 1e-4);
        assertEquals(right + 0.05f, percent("menuViewRightPercentage"), 1e-4);

        assertEquals("3:1", ViewUtils.getDimensionRatio(customise, "menuView"));
        // Each horizontal pinch changes the ratio's width term: widening by step / 2 takes 3:1 to
        // 3.5:1, widening by 10 steps gives 6.0:1, and narrowing by 10 steps gives 0.5:1.
        pinch(100, 100, 150, 100, 100, 100, 150 + step / 2, 100);
        assertEquals("3.5:1", ViewUtils.getDimensionRatio(customise, "menuView"));
        pinch(100, 100, 150, 100, 100, 100, 150 + 10 * step, 100);
        assertEquals("6.0:1", ViewUtils.getDimensionRatio(customise, "menuView"));
        pinch(100, 100, 150 + 10 * step, 100, 100, 100, 150, 100);
        assertEquals("0.5:1", ViewUtils.getDimensionRatio(customise, "menuView"));

        controller.pause();
        assertEquals("0.5:1", savedSettings().dimensionRatiosByView.get("menuView"));
        View shown = launchMain().findViewById(R.id.menuView);
        // MainActivity's laid-out view must keep the saved 0.5 ratio, within 0.05.
        assertEquals(0.5f, shown.getWidth() / (float) shown.getHeight(), 0.05f);
    }

    @Test
    public void theDefaultButtonRestartsWithTheXmlLayoutWhichItsPauseSaves() {
        touch(menu, MotionEvent.ACTION_MOVE, 150, 200);
        pinch(100, 100, 150, 100, 100, 100, 200, 100);
        customise.findViewById(R.id.defaultView).performClick();
        assertTrue(customise.isFinishing());
        controller.pause();
        // The drag and pinch moved the view, so the value saved before the restart must differ
        // from the XML left of 0.04.
        assertTrue(savedSettings().percentagesByView.get("menuView").get("menuViewLeftPercentage") != 0.04f);

        // The default button finishes this screen and starts a new CustomiseActivity, which shows
        // the XML values 0.04, 0.52 and 3:1 and saves them on pause.
        ActivityController<CustomiseActivity> restarted = startedFrom(customise, CustomiseActivity.class);
        customise = restarted.get();
        assertEquals(0.04f, percent("menuViewLeftPercentage"), 1e-6);
        restarted.pause();
        AppSettings saved = savedSettings();
        assertEquals(0.04f, saved.percentagesByView.get("menuView").get("menuViewLeftPercentage"), 1e-6);
        assertEquals(0.52f, saved.percentagesByView.get("menuView").get("menuViewTopPercentage"), 1e-6);
        assertEquals("3:1", saved.dimensionRatiosByView.get("menuView"));
    }
}
