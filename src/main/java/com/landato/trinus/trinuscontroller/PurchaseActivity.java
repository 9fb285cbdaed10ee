/*
 * Sells the "customize_feature" in-app item through Play Billing. On each resume it loads
 * settings, disables the purchase button and connects a BillingClient; PurchaseBillingListener
 * enables the button once setup reports OK and retries lost connections. purchaseClick starts the
 * billing flow, and the client's purchase listener sets supportDev and saves settings when the
 * item is bought, which the options screen reads when it resumes.
 */
package com.landato.trinus.trinuscontroller;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class PurchaseActivity extends AppCompatActivity {

    AppSettings settings = new AppSettings();

    private BillingClient billingClient = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase);


    }

    @Override
    public void onResume () {
        super.onResume();



        settings.load(this);
        // The button stays disabled until the billing connection succeeds, so it cannot be pressed
        // before the client is ready.
        findViewById(R.id.purchaseButton).setEnabled(false);
        // start purchase client to check if donated yet

        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                // A purchase with the matching SKU sets supportDev and saves it at once; other
                // codes or a null list show the code.
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        // premium access for each purchase
                        if (purchase.getSku().equals("customize_feature")) {
                            settings.supportDev = true;
                            settings.save(PurchaseActivity.this);
                        }
                    }
                } else {
                    // Handle any other error code.
                    Toast.makeText(PurchaseActivity.this, getString(R.string.billing_purchase_check) + responseCode, Toast.LENGTH_LONG).show();
                }
            }
        }).build();

        billingClient.startConnection(new PurchaseBillingListener());
    }

    /**
     * Starts the purchase flow for the in-app item; only a failure to launch is reported here, and
     * the outcome arrives in onPurchasesUpdated.
     */
    public void purchaseClick (View v) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku("customize_feature")
                .setType(BillingClient.SkuType.INAPP)
                .build();
        int responseCode = billingClient.launchBillingFlow(this, flowParams);
        if (responseCode != BillingClient.BillingResponse.OK)
            Toast.makeText(PurchaseActivity.this, getString(R.string.billing_flow_error), Toast.LENGTH_LONG).show();
    }


    /**
     * Enables purchasing when setup succeeds, and retries a lost connection up to four times
     * (retryCount 3, 2, 1 and 0 pass the check) with a 100 ms pause before each, then shows an
     * error.
     */
    class PurchaseBillingListener implements BillingClientStateListener {
        int retryCount = 3;
        @Override
        public void onBillingSetupFinished(int responseCode) {
            if (responseCode == BillingClient.BillingResponse.OK) {
                findViewById(R.id.purchaseButton).setEnabled(true);
            } else {
                Toast.makeText(PurchaseActivity.this, getString(R.string.billing_init_error) + responseCode, Toast.LENGTH_LONG).show();
            }
        }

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
                Toast.makeText(PurchaseActivity.this, getString(R.string.billing_connect_error), Toast.LENGTH_LONG).show();
            }
        }
    }
}
