/*
 * run() walks through the payment modules: PayPackage's payment sheet, both getActivityName
 * answers, and AvenueHelper's pay and confirm-address screens, printing each call with its
 * outcome. warply() starts the SDK against SdkTestServer and feeds it a push token. It then drives
 * WarplyMethods and waits on the requests the server recorded before printing them. Nothing is
 * asserted; the output goes to standard out.
 */
package com.selvevo.ca.ths;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import mumbai.dev.sdkdubai.PaymentOptions;

import ly.warp.sdk.SdkTestServer;
import ly.warp.sdk.services.HMSBaseMessagingService;
import ly.warp.sdk.utils.WarpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app started under Robolectric: the React Native host's part is done by TestHost, and each
 * module method is called as JavaScript would call it. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private TestHost host;

    /**
     * One line per call: the call as JavaScript would write it, an arrow, then the outcome.
     */
    private void print(String call, Object what) {
        System.out.println(call + " -> " + what);
    }

    private void printEvents() {
        for (Object[] event : host.events) {
            print("  event \"" + event[0] + "\"", event[1]);
        }
        // Cleared after printing so that each event is printed under one call only.
        host.events.clear();
    }

    @Test
    public void run() {
        host = new TestHost(RuntimeEnvironment.getApplication());
        // Callback answers pile up in call order, so the printed list holds the two activity names
        // in the order they were asked for.
        List<Object> answers = new ArrayList<>();

        ((PayModule) host.module("PayPackage")).initiatePayment(JavaOnlyMap.of("currency", "AED", "admin_name", "THS Store"), "10.00");
        ShadowActivity.IntentForResult sheet = host.nextStarted();
        print("PayPackage.initiatePayment({currency: AED}, \"10.00\")", "opened " + sheet.intent.getComponent().getShortClassName());
        // Running the sheet to its result is what makes the module emit the events printed next.
        host.runForResult(sheet);
        printEvents();

        ((PayModule) host.module("PayPackage")).getActivityName(TestHost.callback(answers));
        ((AvenueModule) host.module("AvenueHelper")).getActivityName(TestHost.callback(answers));
        print("PayPackage.getActivityName / AvenueHelper.getActivityName", answers);

        ((AvenueModule) host.module("AvenueHelper")).pay();
        Activity relay = host.runForResult(host.nextStarted());
        Intent options = shadowOf(relay).getNextStartedActivity();
        Activity payment = Robolectric.buildActivity(PaymentOptions.class, options).setup().get();
        TextView order = (TextView) ((ViewGroup) payment.findViewById(android.R.id.content)).getChildAt(0);
        print("AvenueHelper.pay()", relay.getClass().getSimpleName() + " opened " + payment.getClass().getSimpleName()
                + " showing \"" + order.getText() + "\"");

        ((AvenueModule) host.module("AvenueHelper")).confirmAddress();
        ShadowActivity.IntentForResult address = host.nextStarted();
        Activity confirm = host.runForResult(address);
        print("AvenueHelper.confirmAddress()", "opened " + confirm.getClass().getSimpleName() + " (request " + address.requestCode + ")");
    }

    /** WarplyMethods, with the loyalty server stand-in running and the SDK started as the app starts it. */
    @Test
    public void warply() throws Exception {
        // Stopped in the finally block, so a failing step does not leave the server running.
        SdkTestServer sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
        try {
            host = new TestHost(RuntimeEnvironment.getApplication());
            WarplyModule warply = host.module("WarplyMethods");
            print("SDK started", "registered with web id " + WarpUtils.getWebId(sdk.app));
            List<String> info = new ArrayList<>();
            // Each info entry is a JSON object, and its first key names the kind of device info
            // sent, so the printed list shows which kinds arrived.
            for (org.json.JSONObject item : sdk.server.devices.info) info.add(item.keys().next());
            print("  server received info", info);
            // Calling onNewToken directly does what the push service does when it gets a new
            // token.
            Robolectric.buildService(HMSBaseMessagingService.class).create().get().onNewToken("tok-1", null); // the push host's part
            SdkTestServer.await(() -> {
                // Reading under the server's lock keeps this check consistent while the SDK's
                // requests are being recorded.
                synchronized (sdk.server) {
                    // The wait ends only once the queue is empty and the token has reached the
                    // server inside device info.
                    return sdk.queued() == 0 && sdk.server.devices.info.toString().contains("\"registration_gcm\":\"tok-1\"");
                }
            });
            print("push token tok-1", "server received device_info with registration_gcm tok-1");
            List<Object> answers = new ArrayList<>();
            warply.getDeviceToken(TestHost.callback(answers));
            warply.getUniqueId(TestHost.callback(answers));
            warply.getAdvertisementId(TestHost.callback(answers));
            warply.hasGooglePlayServices(TestHost.callback(answers));
            print("WarplyMethods.getDeviceToken / getUniqueId / getAdvertisementId / hasGooglePlayServices", answers);

            warply.sendEvent("shop", "open", JavaOnlyMap.of("screen", "home"), false);
            // A non-forced event is only queued, so the counts printed after this pause show
            // whether it was held back.
            SdkTestServer.idle(300);
            print("WarplyMethods.sendEvent(\"shop\", \"open\", {screen: home}, false)", sdk.queued() + " queued, "
                    + sdk.server.devices.analytics.size() + " received (sent at 10 queued or with a forced one)");
            // The forced event sends the whole queue, including the earlier event, so the wait
            // below is for two analytics entries and an empty queue.
            warply.sendEvent("shop", "buy", JavaOnlyMap.of("product", "p1"), true);
            // a wake while a batch is being posted is dropped, so the tags below wait for this answer
            SdkTestServer.await(() -> sdk.server.devices.analytics.size() == 2 && sdk.queued() == 0);
            print("WarplyMethods.sendEvent(\"shop\", \"buy\", {product: p1}, true)", "server received " + sdk.server.devices.analytics);

            warply.addTags(JavaOnlyArray.of("a", "b"));
            // Both tags travel in one microapp data request, so the wait is for a single entry.
            SdkTestServer.await(() -> sdk.server.devices.microappData.size() == 1);
            print("WarplyMethods.addTags([\"a\", \"b\"])", "server received " + sdk.server.devices.microappData);
        } finally {
            sdk.stop();
        }
    }
}
