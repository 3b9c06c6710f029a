/*
 * Checks under Robolectric that the "AvenueHelper" module starts the right screens. pay() goes
 * through AvenuePaymentActivity, which forwards billing and shipping to the payment screen and
 * relays that screen's answer back. confirmAddress() opens the address screen. TestHost plays the
 * React Native host's part and records the activities started and the events emitted.
 */
package com.selvevo.ca.ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import mumbai.dev.sdkdubai.PaymentOptions;

@RunWith(RobolectricTestRunner.class)
public class AvenueModuleTest {
    private TestHost host;
    private AvenueModule avenue;

    @Before
    public void setUp() {
        // A fresh host for each test, so started activities and events from one test cannot reach
        // the next.
        host = new TestHost(RuntimeEnvironment.getApplication());
        avenue = host.module("AvenueHelper");
    }

    @Test
    public void payHandsTheOrderOnToThePaymentScreen() {
        avenue.pay();
        ShadowActivity.IntentForResult started = host.nextStarted();
        assertEquals(AvenuePaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code has to match so that the host's onActivityResult routes the answer back
        // to this module.
        assertEquals(AvenueModule.REQ_PAYMENT, started.requestCode);

        ActivityController<AvenuePaymentActivity> relay = Robolectric.buildActivity(AvenuePaymentActivity.class, started.intent).setup();
        Intent options = shadowOf(relay.get()).getNextStartedActivityForResult().intent;
        assertEquals(PaymentOptions.class.getName(), options.getComponent().getClassName());
        assertNotNull(options.getSerializableExtra("billing"));
        assertNotNull(options.getSerializableExtra("shipping"));
        // Building the payment screen from the forwarded intent checks that its extras are enough
        // to render the order text.
        Activity screen = Robolectric.buildActivity(PaymentOptions.class, options).setup().get();
        TextView order = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Order 123456789: 100 AED", order.getText().toString());

        // recreated on rotation, the relay starts no second payment screen
        relay.recreate();
        assertNull(shadowOf(relay.get()).getNextStartedActivityForResult());
        // the screen's unpaid answer goes back through the relay, and the Google Pay module stays silent
        shadowOf(relay.get()).receiveResult(options, shadowOf(screen).getResultCode(), null);
        // The relay finishes as soon as the payment screen's answer arrives.
        assertTrue(relay.get().isFinishing());
        // The relay's result code goes to the module as the host activity would pass it; because
        // the screen closed unpaid, that code is RESULT_CANCELED and no event may be emitted.
        host.context.onActivityResult(host.activity, started.requestCode, shadowOf(relay.get()).getResultCode(), null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(relay.get()).getResultCode());
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void confirmAddressOpensTheConfirmAddressScreen() {
        avenue.confirmAddress();
        ShadowActivity.IntentForResult started = host.nextStarted();
        assertEquals(AvenueConfirmAddressActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(AvenueModule.REQ_ADDRESS, started.requestCode);
        // runForResult launches the started intent and returns the activity, so a content view
        // shows the screen was set up.
        assertNotNull(host.runForResult(started).findViewById(android.R.id.content));
    }
}
