/*
 * Exposes Google Pay to JavaScript as the "PayPackage" module and reports outcomes as "payment"
 * events with a success flag. initiatePayment builds the request JSON through PayUtils. When the
 * request or the current activity is unavailable, it emits success false at once; otherwise
 * AutoResolveHelper opens the payment sheet under PAY_DATA_REQUEST_CODE. The listener registered
 * in the constructor catches that request code and emits either the token string or a status code
 * and message.
 */
package com.selvevo.ca.ths;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;

import org.json.JSONObject;

public class PayModule extends ReactContextBaseJavaModule {

    /**
     * Must stay distinct from AvenueModule's 102 and 103, because each module's listener sees
     * every result the context forwards and filters only on this code.
     */
    public static final int PAY_DATA_REQUEST_CODE = 101;

    ReactApplicationContext reactContext;

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

            switch (requestCode) {

                // value passed in AutoResolveHelper
                case PAY_DATA_REQUEST_CODE:
                    // Result codes other than OK, CANCELED and the AutoResolveHelper error emit no
                    // event.
                    switch (resultCode) {

                        case Activity.RESULT_OK:
                            // When the intent holds no payment data, handlePaymentSuccess gets
                            // null and the event's data is an empty string.
                            String token = PayUtils.handlePaymentSuccess(PaymentData.getFromIntent(data));
                            WritableMap map = Arguments.createMap();
                            map.putBoolean("success", true);
                            map.putString("data", token);

                            sendEvent(reactContext, "payment", map);

                            break;

                        case Activity.RESULT_CANCELED:
                        case AutoResolveHelper.RESULT_ERROR:
                            // A cancel may carry no Status; then the event reports status 0 and an
                            // empty message.
                            Status status = AutoResolveHelper.getStatusFromIntent(data);
                            WritableMap failureData = Arguments.createMap();
                            // map is declared in the RESULT_OK case; switch cases share one scope,
                            // so the name is visible here but must be assigned anew.
                            map = Arguments.createMap();
                            map.putBoolean("success", false);

                            failureData.putInt("status", status != null ? status.getStatusCode() : 0);
                            failureData.putString("message", status != null ? status.getStatusMessage() : "");

                            // Failure events look like {success: false, data: {status, message}},
                            // while the early failures in initiatePayment omit data.
                            map.putMap("data", failureData);

                            sendEvent(reactContext, "payment", map);

                            break;
                    }

            }

        }

    };

    public PayModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public String getName() {
        return "PayPackage";
    }

    @ReactMethod
    public void initiatePayment(ReadableMap marketDetails, String price) {

        PaymentsClient paymentsClient = PayUtils.createPayClient(this.reactContext);
        JSONObject dataRequest = PayUtils.getPaymentDataRequest(marketDetails, price);

        // Null means PayUtils hit a JSONException while assembling the request.
        if (dataRequest == null) {

            WritableMap map = Arguments.createMap();
            map.putBoolean("success", false);
            sendEvent(this.reactContext, "payment", map);

            return;

        }

        PaymentDataRequest request = PaymentDataRequest.fromJson(dataRequest.toString());
        // resolveTask needs a live activity to launch the sheet from and to receive the result, so
        // a missing or finishing one fails early.
        if (request == null || reactContext.getCurrentActivity() == null || reactContext.getCurrentActivity().isFinishing()) {

            WritableMap map = Arguments.createMap();
            map.putBoolean("success", false);
            sendEvent(this.reactContext, "payment", map);

            return;
        }

        Task<PaymentData> paymentDataTask = paymentsClient.loadPaymentData(request);

        // Shows the payment sheet; the outcome arrives in onActivityResult
        AutoResolveHelper.resolveTask(paymentDataTask, reactContext.getCurrentActivity(), PAY_DATA_REQUEST_CODE);


    }

    @ReactMethod
    public void getActivityName(Callback callback) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            callback.invoke(currentActivity.getClass().getSimpleName());
        }
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
