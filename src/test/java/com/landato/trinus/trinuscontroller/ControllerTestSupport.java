/*
 * Shared base for Robolectric tests that launches MainActivity from the manifest's launcher intent
 * and follows each screen's next started intent into the next screen. It chains these steps into
 * routes: opening options, reaching the purchase screen through the full-access dialog, and buying
 * full access. Other helpers read saved settings, copy a control packet's bytes into a
 * little-endian buffer for offset reads, and send single touches. Two more check toasts after
 * running the main looper and poll a condition while idling the main looper, so that background
 * threads' work can land.
 */
package com.landato.trinus.trinuscontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.landato.trinus.trinuscontroller.connection.ControlPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the screens as Android does and reads what they show and send. */
@RunWith(RobolectricTestRunner.class)
public abstract class ControllerTestSupport {
    // Packet offsets, after the header and 10 motion floats.
    static final int TOUCH_X = 41, TOUCH_Y = 45, TRIGGER_ACTIVE = 49, BUTTONS = 53;
    /**
     * BUTTONS is one byte, so the second controller's block starts at 54; its floats take 4 bytes
     * each, which puts its buttons byte at 66, the last of the 67 bytes the Bluetooth test reads.
     */
    static final int TOUCH2_X = 54, TOUCH2_Y = 58, TRIGGER2_ACTIVE = 62, BUTTONS2 = 66;

    final Context app = RuntimeEnvironment.getApplication();

    /** MainActivity from the manifest's launcher entry, resumed. */
    MainActivity launchMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checking the launcher entry's class ties the test to the manifest, not just to the
        // activity class.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The activity that from started last, started and resumed. */
    static <T extends Activity> ActivityController<T> startedFrom(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    ActivityController<OptionsActivity> openOptions() {
        MainActivity main = launchMain();
        main.findViewById(R.id.optionsView).performClick();
        return startedFrom(main, OptionsActivity.class);
    }

    /** Through the full-access dialog that a mapping button shows without full access. */
    ActivityController<PurchaseActivity> openPurchaseScreen() {
        OptionsActivity options = openOptions().get();
        options.findViewById(R.id.volumeUpActionButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-looper work so the dialog click's effects have happened before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return startedFrom(options, PurchaseActivity.class);
    }

    /** Buys full access through the purchase screen from a store that sells it. */
    void buyFullAccess() {
        // The store is set to sell the item first, and the purchase then has to show up in the
        // saved settings as supportDev.
        BillingClient.sellForTest(app, "customize_feature");
        openPurchaseScreen().get().findViewById(R.id.purchaseButton).performClick();
        assertTrue(savedSettings().supportDev);
    }

    AppSettings savedSettings() {
        AppSettings settings = new AppSettings();
        settings.load(app);
        return settings;
    }

    static ByteBuffer packet(ControlPacket packet) {
        // Works on a copy of the returned bytes, so the buffer holds the packet as it was at this
        // call.
        return ByteBuffer.wrap(packet.toBytes().clone()).order(ByteOrder.LITTLE_ENDIAN);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all zero; only the action and the position vary
        // between callers.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void assertToasted(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text, ShadowToast.showedToast(text));
    }

    /** Waits up to five seconds for a background thread to make it true. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            // Fails once five seconds have passed; each round runs the main looper and then sleeps
            // 10 ms, so that posted work such as toasts can run.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
