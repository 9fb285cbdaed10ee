package com.landato.trinus.trinuscontroller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PurchaseActivityTest extends ControllerTestSupport {

    @Test
    public void aReadyStoreEnablesTheButtonAndOnlyASalePaysForFullAccess() {
        View button = openPurchaseScreen().get().findViewById(R.id.purchaseButton);
        assertTrue(button.isEnabled());
        button.performClick();
        assertToasted(app.getString(R.string.billing_purchase_check) + BillingClient.BillingResponse.USER_CANCELED);
        assertFalse(savedSettings().supportDev);

        BillingClient.sellForTest(app, "customize_feature");
        button.performClick();
        assertTrue(savedSettings().supportDev);
    }

    @Test
    public void aFailedSetupIsShownAndItsPurchaseLaunchIsRefused() {
        ActivityController<PurchaseActivity> controller = openPurchaseScreen();
        BillingClient.failSetupForTest(app, BillingClient.BillingResponse.BILLING_UNAVAILABLE);
        // The failure is stored before the pause so that the setup the test expects on resume
        // reads it.
        controller.pause().resume();
        PurchaseActivity purchase = controller.get();
        View button = purchase.findViewById(R.id.purchaseButton);
        assertFalse(button.isEnabled());
        assertToasted(app.getString(R.string.billing_init_error) + BillingClient.BillingResponse.BILLING_UNAVAILABLE);
        // This calls the handler directly instead of clicking the disabled button. After a failed
        // setup, launchBillingFlow returns that failure code and never calls the listener.
        purchase.purchaseClick(button);
        assertToasted(app.getString(R.string.billing_flow_error));
        assertFalse(savedSettings().supportDev);
    }
}
