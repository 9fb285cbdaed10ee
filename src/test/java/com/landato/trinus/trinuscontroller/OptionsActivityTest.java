/*
 * Drives the options screen through Robolectric to check that the volume and layout buttons are
 * locked without full access, and that once it is bought they cycle through actions and the
 * choices are saved when the activity pauses. Both tests read each button label as the action-name
 * string resource followed by the action name.
 */
package com.landato.trinus.trinuscontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class OptionsActivityTest extends ControllerTestSupport {

    /**
     * Throws a ClassCastException if the id does not belong to a Button; callers compare the
     * result with a string resource plus an action name.
     */
    static String label(OptionsActivity options, int id) {
        return ((Button) options.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutFullAccessTheButtonsShowTheDialogAndChangeNothing() {
        OptionsActivity options = openOptions().get();
        String up = app.getString(R.string.volume_up_action);
        assertEquals(up + "NONE", label(options, R.id.volumeUpActionButton));
        assertEquals(app.getString(R.string.volume_down_action) + "NONE", label(options, R.id.volumeDownActionButton));

        int[] buttons = {R.id.volumeUpActionButton, R.id.volumeDownActionButton, R.id.customiseLayoutButton};
        for (int id : buttons) {
            // The latest dialog is taken before each click, so the check below proves the click
            // opened a new dialog rather than finding the one dismissed in the previous round.
            Dialog before = ShadowDialog.getLatestDialog();
            options.findViewById(id).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotSame(before, dialog);
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.full_access_dialog_desc),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.dismiss();
        }
        assertEquals(up + "NONE", label(options, R.id.volumeUpActionButton));
        // Null shows that the customise button started no activity while access was missing.
        assertNull(shadowOf(options).getNextStartedActivity());
    }

    @Test
    public void withFullAccessTheButtonsCycleAndThePauseSavesThem() {
        buyFullAccess();
        ActivityController<OptionsActivity> controller = openOptions();
        OptionsActivity options = controller.get();
        String up = app.getString(R.string.volume_up_action);
        // Starting from NONE, eight clicks pass through every action once and wrap back to MENU,
        // so this array fixes the order the button must cycle in.
        String[] cycle = {"MENU", "SYSTEM", "GRIP", "TOUCHPAD", "TRIGGER", "RESET", "NONE", "MENU"};
        for (String name : cycle) {
            options.findViewById(R.id.volumeUpActionButton).performClick();
            assertEquals(up + name, label(options, R.id.volumeUpActionButton));
        }
        options.findViewById(R.id.volumeDownActionButton).performClick();
        assertEquals(app.getString(R.string.volume_down_action) + "MENU", label(options, R.id.volumeDownActionButton));
        ((Switch) options.findViewById(R.id.dualControllerSwitch)).setChecked(true);

        options.findViewById(R.id.customiseLayoutButton).performClick();
        startedFrom(options, CustomiseActivity.class);
        controller.pause();
        AppSettings saved = savedSettings();
        assertTrue(saved.dualControllerSwitch);
        // Both buttons were left on MENU, so MENU is expected to be saved as 0.
        assertEquals(0, saved.volumeUpButton);
        assertEquals(0, saved.volumeDownButton);
    }
}
