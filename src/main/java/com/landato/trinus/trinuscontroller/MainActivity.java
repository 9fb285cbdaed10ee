/*
 * Turns the phone into a touch-and-motion controller whose state is sent over Bluetooth. A single
 * ControlPacket held in controllerOutput is the shared state: touch listeners and volume-key
 * handlers write buttons, touch positions and trigger levels into it, SensorController is given
 * it, and each PacketSenderThread made on a Bluetooth connection is handed it to transmit.
 * onResume loads AppSettings, rebuilds the control layout, starts a Play Billing check for the
 * "customize_feature" purchase, then creates a fresh packet before starting the Bluetooth listener
 * and sensor client, and onPause stops the listener, sender and sensor client again.
 */
package com.landato.trinus.trinuscontroller;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.landato.trinus.trinuscontroller.connection.BluetoothListenerThread;
import com.landato.trinus.trinuscontroller.connection.ConnectionListener;
import com.landato.trinus.trinuscontroller.connection.ControlPacket;
import com.landato.trinus.trinuscontroller.connection.PacketSenderThread;
import com.landato.trinus.trinuscontroller.sensors.SensorController;

import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ConnectionListener {

    SensorController controllerClient = null;
    BluetoothListenerThread listenerThread = null;
    PacketSenderThread connectedThread = null;
    /**
     * Packet every input path writes into; it is replaced on each resume, and the listeners read
     * this field at event time, so they write to whichever packet is current.
     */
    ControlPacket controllerOutput = null;
    /**
     * Filled from storage by settings.load in onResume; setupControls and the key handlers read
     * it, and the billing callbacks set supportDev on it and save it.
     */
    AppSettings settings = new AppSettings();

    private BillingClient billingClient = null;

    @Override
    public void onConnected(BluetoothSocket socket) {
        showToast(getString(R.string.bt_connected), Toast.LENGTH_SHORT);
        if (connectedThread != null) stopConnectedThread();
        connectedThread = new PacketSenderThread(this, socket, controllerOutput);
        connectedThread.start();
    }

    @Override
    public void onError(ErrorCode errorCode, Exception ex) {
        Log.w("trinuscontroller", "Bluetooth error "+errorCode, ex);
        switch (errorCode) {
            case NO_BLUETOOTH:
                showMessage(getString(R.string.bt_no_access));
                break;
            case CREATE_LISTENER:
                showMessage(getString(R.string.bt_no_init));
                break;
            case CREATE_SOCKET:
                startListening();
                showMessage(getString(R.string.bt_not_accept_connection));
                break;
            case SENDING:
                startListening();
                showMessage(getString(R.string.bt_disconnected));
                break;
        }
    }

    void showMessage(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread, including the
     * connection callbacks.
     */
    void showToast(final String message, final int toastLength) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, toastLength).show();
            }
        });
    }

    /**
     * Installs touch handlers on every control view and applies the saved layout; it runs on each
     * resume after settings are loaded, so re-registering replaces the earlier listeners and picks
     * up changed settings.
     */
    public void setupControls() {
        // Keeps the screen from timing out while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View view = findViewById(R.id.touchpadView);
        view.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // DOWN and MOVE hold the touchpad bit and UP clears it; other actions such as
                // CANCEL leave the bit as it was but still update the position below.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        controllerOutput.setTouchpadBit(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        controllerOutput.setTouchpadBit(false);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        controllerOutput.setTouchpadBit(true);
                        break;
                }
                // Maps the touch to -1..1 with 0 at the centre, x growing right and y growing up:
                // on a 200×400 view a touch at (150, 100) gives x = (0.75-0.5)*2 = 0.5 and y =
                // (0.25-0.5)*-2 = 0.5. Values are not clamped, so a drag past the edge gives
                // magnitudes above 1.
                float x = (event.getX()/v.getWidth())-0.5F;
                x *= 2;
                float y = (event.getY()/v.getHeight())-0.5F;
                y*=-2;
                controllerOutput.setTouchPosition(x, y);
                return true;
            }
        });

        // Second touchpad, visible only in dual-controller mode; same mapping, but it writes the
        // secondary bit and position.
        view = findViewById(R.id.touchpadBView);
        view.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        controllerOutput.setTouchpad2Bit(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        controllerOutput.setTouchpad2Bit(false);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        controllerOutput.setTouchpad2Bit(true);
                        break;
                }
                float x = (event.getX()/v.getWidth())-0.5F;
                x *= 2;
                float y = (event.getY()/v.getHeight())-0.5F;
                y*=-2;
                controllerOutput.setTouch2Position(x, y);
                return true;
            }
        });

        view = findViewById(R.id.triggerView);
        view.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Trigger level from finger height: the clamped y/height is inverted so the bottom
                // edge gives 0 and the top gives 1; at y = 75 on a 300-pixel view, 1 - 0.25 =
                // 0.75.
                float fy = 1 - Math.min(1F, Math.max(0F, (event.getY() / v.getHeight())));

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        controllerOutput.setTriggerActive(fy);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger releases the trigger fully, whatever height it was
                        // last at.
                        fy = 0;
                        controllerOutput.setTriggerActive(fy);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        controllerOutput.setTriggerActive(fy);
                        break;
                }

                return true;
            }
        });
        // Same trigger mapping, written to the secondary controller.
        view = findViewById(R.id.triggerBView);
        view.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float fy = 1 - Math.min(1F, Math.max(0F, (event.getY() / v.getHeight())));

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        controllerOutput.setTrigger2Active(fy);
                        break;
                    case MotionEvent.ACTION_UP:
                        fy = 0;
                        controllerOutput.setTrigger2Active(fy);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        controllerOutput.setTrigger2Active(fy);
                        break;
                }

                return true;
            }
        });
        // Face buttons set their bit on DOWN and clear it on UP through ButtonTouchListener.
        findViewById(R.id.menuView).setOnTouchListener(new ButtonTouchListener(ControlPacket.BUTTON_MENU));
        findViewById(R.id.systemView).setOnTouchListener(new ButtonTouchListener(ControlPacket.BUTTON_SYSTEM));
        findViewById(R.id.gripView).setOnTouchListener(new ButtonTouchListener(ControlPacket.BUTTON_GRIP));
        findViewById(R.id.resetPlusView).setOnTouchListener(new ButtonTouchListener(ControlPacket.BUTTON_RESET));
        // Every event of a touch on this view, including moves and the release, calls recenter on
        // the sensor client.
        findViewById(R.id.resetView).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                controllerClient.recenter();
                return true;
            }
        });

        // Secondary controller buttons use the same ids but write into the second button set.
        findViewById(R.id.menuBView).setOnTouchListener(new SecondaryButtonListener(ControlPacket.BUTTON_MENU));
        findViewById(R.id.systemBView).setOnTouchListener(new SecondaryButtonListener(ControlPacket.BUTTON_SYSTEM));
        findViewById(R.id.gripBView).setOnTouchListener(new SecondaryButtonListener(ControlPacket.BUTTON_GRIP));

        // For each layout entry: with dual mode off, views whose key ends in bViewSuffix are
        // hidden and their guidelines left alone; otherwise the view is shown and each guideline
        // named in its map gets the stored percentage.
        for (String key : settings.percentagesByView.keySet()) {
            if (!settings.dualControllerSwitch && key.endsWith(AppSettings.bViewSuffix)) {
                ViewUtils.findView(this, key).setVisibility(View.GONE);
                continue;
            } else {
                ViewUtils.findView(this, key).setVisibility(View.VISIBLE);
            }
            HashMap<String, Float> hashMap = settings.percentagesByView.get(key);
            for (String key2 : hashMap.keySet()) {
                Float value = hashMap.get(key2);
                // -1 marks a guideline with no stored position, so its value from the layout file
                // stays.
                if (value != -1) {
                    Guideline guideline = (Guideline) ViewUtils.findView(this, key2);
                    // guidePercent places the guideline as a fraction of its parent; setting the
                    // params again makes the layout apply the new value.
                    ConstraintLayout.LayoutParams guidelineParams = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
                    guidelineParams.guidePercent = value;
                    guideline.setLayoutParams(guidelineParams);
                }
            }
        }

        // Applies each stored width:height ratio to the view with that key.
        for (String key : settings.dimensionRatiosByView.keySet()) {
            ViewUtils.setDimensionRatio(this, key, settings.dimensionRatiosByView.get(key));
        }


    }

    /**
     * An earlier sensor client is stopped before a new one is bound to the current packet.
     */
    void startControllerClient() {
        stopControllerClient();

        controllerClient = new SensorController(this, controllerOutput);
        controllerClient.start();
    }

    /**
     * Cancels any earlier listener and creates a new one; it is started only if it reports itself
     * ready, otherwise nothing listens until the next call.
     */
    void startListening() {
        stopListening();
        listenerThread = new BluetoothListenerThread(MainActivity.this);
        if (listenerThread.isListenerReady()) {
            listenerThread.start();
        }
    }

    void stopControllerClient() {
        if (controllerClient != null)
            controllerClient.stop();
    }

    void stopListening() {
        if (listenerThread!=null)
            listenerThread.cancel();
    }

    void stopConnectedThread() {
        if (connectedThread!=null)
            connectedThread.stopSending();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A volume key mapped to a button is consumed: BUTTON_TRIGGER presses the trigger fully
        // and other ids set that button's bit. Unmapped keys (BUTTON_NONE) and all other keys go
        // to the default handler, so for them the volume still changes.
        boolean handled = true;
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (settings.volumeDownButton != ControlPacket.BUTTON_NONE)) {
            // volume down has been pressed and it's mapped to button x
            if (settings.volumeDownButton == ControlPacket.BUTTON_TRIGGER)
                controllerOutput.setTriggerActive(1.0f);
            else
                controllerOutput.setButtonBit(true, settings.volumeDownButton);
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) && (settings.volumeUpButton != ControlPacket.BUTTON_NONE)) {
            // volume up has been pressed and it's mapped to button x
            if (settings.volumeUpButton == ControlPacket.BUTTON_TRIGGER)
                controllerOutput.setTriggerActive(1.0f);
            else
                controllerOutput.setButtonBit(true, settings.volumeUpButton);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Mirror of onKeyDown: releasing a mapped volume key sets the trigger to 0 or clears the
        // button bit.
        boolean handled = true;
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (settings.volumeDownButton != ControlPacket.BUTTON_NONE)) {
            // volume down has been released and it's mapped to button x
            if (settings.volumeDownButton == ControlPacket.BUTTON_TRIGGER)
                controllerOutput.setTriggerActive(0.0f);
            else
                controllerOutput.setButtonBit(false, settings.volumeDownButton);
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) && (settings.volumeUpButton != ControlPacket.BUTTON_NONE)) {
            // volume up has been released and it's mapped to button x
            if (settings.volumeUpButton == ControlPacket.BUTTON_TRIGGER)
                controllerOutput.setTriggerActive(0.0f);
            else
                controllerOutput.setButtonBit(false, settings.volumeUpButton);
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        stopListening();
        stopConnectedThread();
        stopControllerClient();
    }

    @Override
    public void onResume() {
        super.onResume();

        // initiate settings and values


        settings.load(this);

        // Settings must already be loaded here, because visibility and guideline positions come
        // from them; returning from the options screen reruns this and applies any changes.
        setupControls();

        // start purchase client to check if donated yet
        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                // Purchase updates for this client: each purchase with the "customize_feature" SKU
                // sets supportDev and saves it, and a non-OK code or a null list shows the code.
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        // premium access for each purchase
                        if (purchase.getSku().equals("customize_feature")) {
                            settings.supportDev = true;
                            settings.save(MainActivity.this);
                        }
                    }
                } else {
                    // Handle any other error code.
                    Toast.makeText(MainActivity.this, getString(R.string.billing_purchase_check) + responseCode, Toast.LENGTH_LONG).show();
                }
            }
        }).build();

        // The connection result arrives in BillingSetupListener, which then reads purchase
        // history.
        billingClient.startConnection(new BillingSetupListener());


        // Now bluetooth
        stopConnectedThread();
        // New packet for this session, created after the previous sender is told to stop and
        // before the sensor client and later senders are given it.
        controllerOutput = new ControlPacket();

        startListening();

        startControllerClient();
    }

    /**
     * Opens the options screen; no result is read, because onResume reloads settings when this
     * activity comes back.
     */
    public  void optionsClick(View v) {
        Intent intent = new Intent(v.getContext(), OptionsActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Connects billing with up to four retries: retryCount-- >= 0 passes for 3, 2, 1 and 0, and
     * the fifth disconnect shows an error instead.
     */
    class BillingSetupListener implements BillingClientStateListener {
        int retryCount = 3;

        @Override
        public void onBillingServiceDisconnected() {

            if (retryCount-- >= 0) {
                //try again if we haven't got it yet
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                billingClient.startConnection(this);
            } else {
                // give up and show error after repeated failed tries
                Toast.makeText(MainActivity.this, getString(R.string.billing_connect_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onBillingSetupFinished(int responseCode) {
                // Once setup finishes, in-app purchase history is checked; a "customize_feature"
                // entry sets supportDev and saves it, so an earlier purchase unlocks the options
                // again.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases) {
                        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                // premium access for each purchase
                                if (purchase.getSku().equals("customize_feature")) {
                                    settings.supportDev = true;
                                    settings.save(MainActivity.this);
                                }
                            }
                        } else {
                            // Handle any other error code.
                            Toast.makeText(MainActivity.this, getString(R.string.billing_init_error) + responseCode, Toast.LENGTH_LONG).show();
                        }
                    }
                });
        }
    }


    /**
     * Binds a view to one primary button: DOWN sets its bit and UP clears it, MOVE is ignored, and
     * returning true keeps the rest of the gesture coming to this listener.
     */
    class ButtonTouchListener implements OnTouchListener {

        int buttonId;
        public ButtonTouchListener(int buttonId) {
            super();
            this.buttonId = buttonId;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    controllerOutput.setButtonBit(true, buttonId);
                    break;
                case MotionEvent.ACTION_UP:
                    controllerOutput.setButtonBit(false, buttonId);
                    break;
            }

            return true;
        }
    }

    /**
     * Same as ButtonTouchListener, but it writes the secondary controller's button bits.
     */
    class SecondaryButtonListener implements OnTouchListener {
        int buttonId;

        public SecondaryButtonListener (int buttonId) {
            this.buttonId = buttonId;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    controllerOutput.setButton2Bit(true, buttonId);
                    break;
                case MotionEvent.ACTION_UP:
                    controllerOutput.setButton2Bit(false, buttonId);
                    break;
            }

            return true;
        }
    }


}
