/*
 * Lets the user change controller options, with the volume-key mappings and layout customisation
 * gated behind the supportDev flag. onResume loads settings and refreshes the labels and switch
 * from them, the volume-action clicks change the loaded settings in memory, and onPause writes
 * everything back, including the dual-controller switch state. Without supportDev, the gated
 * actions show a dialog leading to PurchaseActivity.
 */
package com.landato.trinus.trinuscontroller;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.landato.trinus.trinuscontroller.connection.ControlPacket;

public class OptionsActivity extends AppCompatActivity {
    AppSettings settings = new AppSettings();

    /**
     * Opens layout customisation if supportDev is set, otherwise offers the purchase dialog.
     */
    public void customiseLayout (View v) {
        if (settings.supportDev) {
            Intent intent = new Intent(this, CustomiseActivity.class);
            startActivityForResult(intent, 0);
        } else {
            showFullAccessDialog();
        }
    }

    /**
     * Shows each volume key's current mapping by name and sets the switch from settings; called
     * after loading and after each mapping change.
     */
    void refreshLabels() {
        Button button = findViewById(R.id.volumeUpActionButton);
        button.setText(getString(R.string.volume_up_action) + ControlPacket.buttonName(settings.volumeUpButton));

        button = findViewById(R.id.volumeDownActionButton);
        button.setText(getString(R.string.volume_down_action) + ControlPacket.buttonName(settings.volumeDownButton));

        Switch dualControllerSwitchView = findViewById(R.id.dualControllerSwitch);
        dualControllerSwitchView.setChecked(settings.dualControllerSwitch);
    }

    void showFullAccessDialog() {


        // The positive button opens the purchase screen; the negative button is given no listener.
        ViewUtils.showDialog(this, getString(R.string.full_access_dialog_title),
                getString(R.string.full_access_dialog_desc),
                getString(R.string.full_access_dialog_positive),
                getString(R.string.full_access_dialog_negative),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        startPurchaseActivity();

                    }
                },
                null);
    }

    void startPurchaseActivity () {
        Intent intent = new Intent(this, PurchaseActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Cycles the mapping: a value that passes isValidButton is stepped up by one and any other
     * value becomes BUTTON_NONE, so repeated taps walk through the ids and wrap back to none. The
     * change is saved only in onPause.
     */
    public void nextVolumeDownAction(View v) {
        if (settings.supportDev) {
            if (ControlPacket.isValidButton(settings.volumeDownButton))
                settings.volumeDownButton++;
            else
                settings.volumeDownButton = ControlPacket.BUTTON_NONE;
            refreshLabels();
        } else {
            showFullAccessDialog();
        }
    }

    /**
     * Same cycle for the volume-up key.
     */
    public void nextVolumeUpAction(View v) {

        if (settings.supportDev) {
            if (ControlPacket.isValidButton(settings.volumeUpButton))
                settings.volumeUpButton++;
            else
                settings.volumeUpButton = ControlPacket.BUTTON_NONE;
            refreshLabels();
        } else {
            showFullAccessDialog();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options);

    }

    @Override
    public void onPause () {
        super.onPause();
        Switch dualControllerSwitchView = findViewById(R.id.dualControllerSwitch);
        settings.dualControllerSwitch = dualControllerSwitchView.isChecked();
        settings.save(this);
    }

    @Override
    public void onResume () {
        super.onResume();

        // Reloads so that a purchase or layout change made in another screen shows here.
        settings.load(this);

        refreshLabels();
    }
}
