/*
 * Tests the payment module as JavaScript reaches it through TestHost, with a fresh host and a
 * resumed MainActivity for each test. initiatePayment starts the payment sheet for a result on the
 * foreground screen. runForResult builds that screen and passes its result to the context, which
 * hands it back to the module. The module then emits a "payment" event, and lastPayment reads the
 * newest one. Separate tests feed onActivityResult directly, build the request JSON through
 * PayUtils, and read the foreground screen's name through callbacks.
 */
package com.selvevo.ca.ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentSheetActivity;
import com.google.android.gms.wallet.PaymentsClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayModuleTest {
    private TestHost host;
    private PayModule pay;

    @Before
    public void setUp() {
        // A new host per test keeps events from an earlier test out of lastPayment.
        host = new TestHost(RuntimeEnvironment.getApplication());
        // "PayPackage" is the name JavaScript uses for this module, the key TestHost stored it
        // under.
        pay = host.module("PayPackage");
    }

    /**
     * Only the currency varies between tests; it picks the country and merchant id in the request.
     */
    private static ReadableMap market(String currency) {
        return JavaOnlyMap.of("currency", currency, "admin_name", "Shop");
    }

    /**
     * Asserting the name makes a test fail rather than read some other event as the payment
     * result. The cast holds because ShadowArguments makes every created map a JavaOnlyMap.
     */
    private JavaOnlyMap lastPayment() {
        Object[] event = host.events.get(host.events.size() - 1);
        assertEquals("payment", event[0]);
        return (JavaOnlyMap) event[1];
    }

    @Test
    public void initiatePaymentShowsTheSheetAndReportsItUnpaid() {
        pay.initiatePayment(market("AED"), "10.00");
        // The sheet must come from the foreground screen with the module's request code, since
        // onActivityResult routes results by that code.
        ShadowActivity.IntentForResult sheet = host.nextStarted();
        assertEquals(PaymentSheetActivity.class.getName(), sheet.intent.getComponent().getClassName());
        assertEquals(PayModule.PAY_DATA_REQUEST_CODE, sheet.requestCode);

        // With no paid answer prepared, the sheet's result reaches the module as a failure with
        // status 0.
        host.runForResult(sheet);
        JavaOnlyMap event = lastPayment();
        assertFalse(event.getBoolean("success"));
        assertEquals(0, event.getMap("data").getInt("status"));
    }

    @Test
    public void aPaidSheetGivesTheGatewayTokenOrTheRawPaymentData() {
        // The gateway token is itself a JSON string, escaped inside tokenizationData.
        String paid = "{\"paymentMethodData\":{\"tokenizationData\":{\"token\":\"{\\\"id\\\":\\\"tok_1\\\"}\"}}}";
        PaymentsClient.answerPaidForTest(paid);
        pay.initiatePayment(market("QAR"), "5");
        host.runForResult(host.nextStarted());
        JavaOnlyMap event = lastPayment();
        assertTrue(event.getBoolean("success"));
        // A token that parses as JSON is wrapped under token_data with type googlepay, and the
        // whole thing is sent as a string.
        assertEquals("{\"token_data\":{\"id\":\"tok_1\"},\"type\":\"googlepay\"}", event.getString("data"));

        // A token that is not JSON makes the module pass the whole payment data on unchanged.
        String notJson = "{\"paymentMethodData\":{\"tokenizationData\":{\"token\":\"tok_2\"}}}";
        PaymentsClient.answerPaidForTest(notJson);
        pay.initiatePayment(market("QAR"), "5");
        host.runForResult(host.nextStarted());
        assertEquals(notJson, lastPayment().getString("data"));
    }

    @Test
    public void cancelAndErrorCarryTheStatus() {
        // Cancel and error both read the Status stored in the intent, so each reports code 8 and
        // its message.
        for (int resultCode : new int[]{Activity.RESULT_CANCELED, AutoResolveHelper.RESULT_ERROR}) {
            Intent data = new Intent();
            AutoResolveHelper.putStatusIntoIntent(data, new Status(8, "internal"));
            host.context.onActivityResult(host.activity, PayModule.PAY_DATA_REQUEST_CODE, resultCode, data);
            JavaOnlyMap event = lastPayment();
            assertFalse(event.getBoolean("success"));
            assertEquals(8, event.getMap("data").getInt("status"));
            assertEquals("internal", event.getMap("data").getString("message"));
        }
    }

    @Test
    public void withoutAForegroundScreenThePaymentFailsWithNoData() {
        // After onHostDestroy the context has no foreground screen to start the sheet from.
        host.context.onHostDestroy();
        pay.initiatePayment(market("AED"), "10.00");
        JavaOnlyMap event = lastPayment();
        assertFalse(event.getBoolean("success"));
        // The failure event carries no data key at all, and no screen was started.
        assertFalse(event.hasKey("data"));
        assertNull(host.nextStarted());
    }

    @Test
    public void anUnknownCurrencyHasNoMerchantIdOrCountry() throws Exception {
        // PayUtils builds the request without the module: an unmapped currency leaves both fields
        // empty strings, while AED gives "AE".
        JSONObject request = PayUtils.getPaymentDataRequest(market("EUR"), "1");
        assertEquals("", request.getJSONObject("transactionInfo").getString("countryCode"));
        assertEquals("", request.getJSONArray("allowedPaymentMethods").getJSONObject(0)
                .getJSONObject("tokenizationSpecification").getJSONObject("parameters").getString("gatewayMerchantId"));
        assertEquals("AE", PayUtils.getPaymentDataRequest(market("AED"), "1").getJSONObject("transactionInfo").getString("countryCode"));
    }

    @Test
    public void getActivityNameAnswersTheForegroundScreen() {
        List<Object> names = new ArrayList<>();
        // Both modules answer with the same foreground screen's name, so the list holds it twice.
        pay.getActivityName(TestHost.callback(names));
        ((AvenueModule) host.module("AvenueHelper")).getActivityName(TestHost.callback(names));
        assertEquals(List.of("MainActivity", "MainActivity"), names);
    }
}
