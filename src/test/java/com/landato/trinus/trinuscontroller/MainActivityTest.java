/*
 * Exercises MainActivity end to end under Robolectric, with shadows for Bluetooth, sensors and the
 * store. Start must apply the saved layout and register sensor listeners and a Bluetooth listener
 * thread; pause must unregister them and close the server socket. A connection must stream 67-byte
 * packets, and a failed write, failed accept or failed listener creation must be shown, with a new
 * listener where one can be made. Touch views and mapped volume keys must set bits and floats in
 * the control packet, and the store's purchase history must unlock full access. await polls while
 * background threads act.
 */
package com.landato.trinus.trinuscontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.landato.trinus.trinuscontroller.connection.BluetoothListenerThread;
import com.landato.trinus.trinuscontroller.connection.ControlPacket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends ControllerTestSupport {

    static BluetoothServerSocket serverSocket(MainActivity main) {
        // Reads the listener thread's private serverSocket field by reflection, so tests can
        // connect to it or check that it was closed.
        return ReflectionHelpers.getField(main.listenerThread, "serverSocket");
    }

    static void enableBluetooth() {
        // Without an enabled adapter the listener isn't ready and a no-access toast is shown, as
        // the Bluetooth-off test checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void startLaysOutTheSavedLayoutStartsEverythingAndPauseStopsIt() throws Exception {
        AppSettings saved = savedSettings();
        saved.dualControllerSwitch = true;
        // The saved layout is changed before launch so the test can see it applied: top 0.3, ratio
        // 6:1 and the second controller on.
        saved.percentagesByView.get("menuView").put("menuViewTopPercentage", 0.3f);
        saved.dimensionRatiosByView.put("menuView", "6:1");
        saved.save(app);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        enableBluetooth();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.menuBView).getVisibility());
        assertEquals(0.3f, ViewUtils.getGuidelinePercent(main, "menuViewTopPercentage"), 0);
        View menu = main.findViewById(R.id.menuView);
        View content = main.findViewById(android.R.id.content);
        // The top should be 0.3 of the content height, give or take a pixel of rounding.
        assertEquals((int) (0.3f * content.getHeight()), menu.getTop(), 1);
        assertEquals(6f, menu.getWidth() / (float) menu.getHeight(), 0.2f);
        // The ratio is changed on the live layout; idling the main looper lets the layout pass run
        // before the view is measured.
        ViewUtils.setDimensionRatio(main, "menuView", "1:1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, menu.getWidth() / (float) menu.getHeight(), 0.05f);
        assertEquals(2, shadowOf(sensors).getListeners().size());
        // The listener thread runs in the background, so its start is polled rather than assumed.
        await(() -> main.listenerThread.isAlive());

        controller.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        try {
            // Pause should have closed the server socket, so accept is expected to throw
            // IOException; reaching the next line fails the test.
            serverSocket(main).accept();
            throw new AssertionError("still listening");
        } catch (IOException closed) {
            // the server socket was closed
        }
    }

    @Test
    public void startWithoutTheDualSwitchHidesTheSecondController() {
        MainActivity main = launchMain();
        for (String name : AppSettings.viewNames) {
            // Views whose names end in BView belong to the second controller and must be gone when
            // no settings have been saved, as here.
            int visibility = name.endsWith("BView") ? View.GONE : View.VISIBLE;
            assertEquals(name, visibility, ViewUtils.findView(main, name).getVisibility());
        }
    }

    @Test
    public void bluetoothStreamsPacketsAndListensAgainAfterAFailedWrite() throws Exception {
        enableBluetooth();
        MainActivity main = launchMain();
        BluetoothListenerThread firstListener = main.listenerThread;
        // The shadow server socket hands out a socket as if a device had connected, and the test
        // then waits for the activity's connected thread.
        BluetoothSocket socket = shadowOf(serverSocket(main)).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB"));
        long connected = System.nanoTime();
        await(() -> main.connectedThread != null);
        assertToasted(app.getString(R.string.bt_connected));

        main.controllerOutput.setTouchPosition(0.5f, -0.25f);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Each packet is 67 bytes and starts with 1; the inner loop keeps reading until a packet
        // is whole, since one read may return fewer bytes.
        byte[] bytes = new byte[67];
        for (int i = 0; i < 40; i++) {
            int read = 0;
            while (read < 67) read += sink.read(bytes, read, 67 - read);
            assertEquals(1, bytes[0]);
        }
        // Forty packets span 39 gaps, so at one packet about every 15 ms they need more than 585
        // ms after connecting.
        assertTrue("a packet about every 15 ms", System.nanoTime() - connected > 39 * 15_000_000L);
        ByteBuffer last = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0.5f, last.getFloat(TOUCH_X), 0);
        assertEquals(-0.25f, last.getFloat(TOUCH_Y), 0);

        // Closing the sink makes later writes fail; the test expects the connection to drop, a
        // disconnected toast and a new, running listener thread.
        sink.close();
        await(() -> main.listenerThread != firstListener && main.listenerThread.isAlive());
        assertToasted(app.getString(R.string.bt_disconnected));
    }

    @Test
    public void bluetoothOffIsShownAndAFailedAcceptListensAgain() throws Exception {
        MainActivity main = launchMain();
        assertToasted(app.getString(R.string.bt_no_access));
        assertFalse(main.listenerThread.isListenerReady());

        enableBluetooth();
        main = launchMain();
        BluetoothListenerThread first = main.listenerThread;
        await(first::isAlive);
        // Interrupting the waiting listener ends its accept; the activity is expected to replace
        // it with a new thread and show the not-accepting toast.
        first.interrupt();
        // main is reassigned above, so the lambda needs this effectively final copy.
        MainActivity started = main;
        await(() -> started.listenerThread != first && started.listenerThread.isAlive());
        assertToasted(app.getString(R.string.bt_not_accept_connection));
    }

    /** An adapter whose RFCOMM listener can't be created. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowRefusingAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // Every attempt to open the RFCOMM listener fails, so start must reach the no-init
            // toast with the listener not ready.
            throw new IOException("refused");
        }
    }

    @Test
    @Config(shadows = ShadowRefusingAdapter.class)
    public void aListenerThatCantBeCreatedIsShown() {
        enableBluetooth();
        MainActivity main = launchMain();
        assertToasted(app.getString(R.string.bt_no_init));
        assertFalse(main.listenerThread.isListenerReady());
    }

    @Test
    public void touchControlsDriveBothControllers() {
        AppSettings saved = savedSettings();
        saved.dualControllerSwitch = true;
        saved.save(app);
        MainActivity main = launchMain();
        ControlPacket packet = main.controllerOutput;

        View pad = main.findViewById(R.id.touchpadView);
        // Three quarters across and a quarter down maps to (0.5, 0.5), since x = 0.75 * 2 - 1 and
        // y = 1 - 0.25 * 2, with up positive; the touch also sets bit 3.
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.75f, pad.getHeight() * 0.25f);
        assertEquals(0.5f, packet(packet).getFloat(TOUCH_X), 1e-4);
        assertEquals(0.5f, packet(packet).getFloat(TOUCH_Y), 1e-4);
        assertEquals(1 << 3, packet(packet).get(BUTTONS));
        touch(pad, MotionEvent.ACTION_UP, 0, pad.getHeight());
        assertEquals(-1f, packet(packet).getFloat(TOUCH_X), 1e-4);
        assertEquals(-1f, packet(packet).getFloat(TOUCH_Y), 1e-4);
        assertEquals(0, packet(packet).get(BUTTONS));

        View trigger = main.findViewById(R.id.triggerView);
        // A touch a quarter down the trigger gives a value of 1 and bit 4; moving to the bottom
        // gives 0 and clears the bit.
        touch(trigger, MotionEvent.ACTION_DOWN, 1, trigger.getHeight() * 0.25f);
        assertEquals(1f, packet(packet).getFloat(TRIGGER_ACTIVE), 0);
        assertEquals(1 << 4, packet(packet).get(BUTTONS));
        touch(trigger, MotionEvent.ACTION_MOVE, 1, trigger.getHeight());
        assertEquals(0f, packet(packet).getFloat(TRIGGER_ACTIVE), 0);
        assertEquals(0, packet(packet).get(BUTTONS));

        int[] ids = {R.id.menuView, R.id.systemView, R.id.gripView, R.id.resetPlusView};
        // Bits for menu, system, grip and resetPlus are 0, 1, 2 and 5; bits 3 and 4 belong to the
        // pad and the trigger.
        int[] bits = {0, 1, 2, 5};
        for (int i = 0; i < ids.length; i++) {
            touch(main.findViewById(ids[i]), MotionEvent.ACTION_DOWN, 1, 1);
            assertEquals(1 << bits[i], packet(packet).get(BUTTONS));
            touch(main.findViewById(ids[i]), MotionEvent.ACTION_UP, 1, 1);
            assertEquals(0, packet(packet).get(BUTTONS));
        }

        View padB = main.findViewById(R.id.touchpadBView);
        // The second pad's top-right corner maps to (1, 1).
        touch(padB, MotionEvent.ACTION_MOVE, padB.getWidth(), 0);
        assertEquals(1f, packet(packet).getFloat(TOUCH2_X), 1e-4);
        assertEquals(1f, packet(packet).getFloat(TOUCH2_Y), 1e-4);
        View triggerB = main.findViewById(R.id.triggerBView);
        touch(triggerB, MotionEvent.ACTION_DOWN, 1, 0);
        assertEquals(1f, packet(packet).getFloat(TRIGGER2_ACTIVE), 0);
        // The second controller keeps its own buttons byte, with the pad on bit 3 and the trigger
        // on bit 4 as on the first.
        assertEquals((1 << 3) | (1 << 4), packet(packet).get(BUTTONS2));
        touch(padB, MotionEvent.ACTION_UP, 1, 1);
        touch(triggerB, MotionEvent.ACTION_UP, 1, 1);
        int[] idsB = {R.id.menuBView, R.id.systemBView, R.id.gripBView};
        for (int i = 0; i < idsB.length; i++) {
            touch(main.findViewById(idsB[i]), MotionEvent.ACTION_DOWN, 1, 1);
            // The second controller's menu, system and grip buttons take bits 0, 1 and 2, in the
            // order of idsB.
            assertEquals(1 << i, packet(packet).get(BUTTONS2));
            touch(main.findViewById(idsB[i]), MotionEvent.ACTION_UP, 1, 1);
            assertEquals(0, packet(packet).get(BUTTONS2));
        }
        // None of the second controller's touches reached the first controller's buttons byte.
        assertEquals(0, packet(packet).get(BUTTONS));
    }

    static boolean press(MainActivity main, int action, int keyCode) {
        return main.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    @Test
    public void volumeKeysActAsTheButtonsChosenInTheOptions() {
        MainActivity main = launchMain();
        // Before any mapping, the volume key is not consumed and sets no button.
        assertFalse(press(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, packet(main.controllerOutput).get(BUTTONS));

        buyFullAccess();
        ActivityController<OptionsActivity> options = Robolectric.buildActivity(OptionsActivity.class).setup();
        // Five clicks on the volume-up button and two on the volume-down button pick the mappings
        // checked below: up acts as the trigger, setting bit 4 and the trigger float, and down
        // sets bit 1.
        for (int i = 0; i < 5; i++) options.get().findViewById(R.id.volumeUpActionButton).performClick();
        options.get().findViewById(R.id.volumeDownActionButton).performClick();
        options.get().findViewById(R.id.volumeDownActionButton).performClick();
        // Pausing the options screen saves the mappings for the next MainActivity.
        options.pause();

        main = launchMain();
        ControlPacket packet = main.controllerOutput;
        assertTrue(press(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1f, packet(packet).getFloat(TRIGGER_ACTIVE), 0);
        assertEquals(1 << 4, packet(packet).get(BUTTONS));
        assertTrue(press(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0f, packet(packet).getFloat(TRIGGER_ACTIVE), 0);
        assertTrue(press(main, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1 << 1, packet(packet).get(BUTTONS));
        assertTrue(press(main, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, packet(packet).get(BUTTONS));
    }

    @Test
    public void purchaseHistoryUnlocksFullAccessAndItsErrorsAreShown() {
        launchMain();
        assertFalse(savedSettings().supportDev);

        BillingClient.sellForTest(app, "customize_feature");
        // A separate client buys the item outside the app's screens, and supportDev stays false
        // until MainActivity starts again and reads the purchase history.
        BillingClient store = BillingClient.newBuilder(app).setListener((code, purchases) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                store.launchBillingFlow(null, BillingFlowParams.newBuilder().setSku("customize_feature").build());
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        assertFalse(savedSettings().supportDev);
        launchMain();
        assertTrue(savedSettings().supportDev);

        // The setup failure code is appended to the error text in the toast.
        BillingClient.failSetupForTest(app, BillingClient.BillingResponse.BILLING_UNAVAILABLE);
        launchMain();
        assertToasted(app.getString(R.string.billing_init_error) + BillingClient.BillingResponse.BILLING_UNAVAILABLE);
    }
}
