/*
 * Exposes the card payment SDK to JavaScript under the module name "AvenueHelper". pay() packs
 * fixed merchant, billing and shipping objects into an intent for AvenuePaymentActivity, which
 * hands them to the SDK's PaymentOptions screen and returns its result under REQ_PAYMENT.
 * confirmAddress() opens AvenueConfirmAddressActivity under REQ_ADDRESS. Results for both come
 * back through the listener registered in the constructor.
 */
package com.selvevo.ca.ths;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import mumbai.dev.sdkdubai.BillingAddress;
import mumbai.dev.sdkdubai.MerchantDetails;
import mumbai.dev.sdkdubai.ShippingAddress;

public class AvenueModule extends ReactContextBaseJavaModule {

    /**
     * Differs from PayModule.PAY_DATA_REQUEST_CODE, so PayModule's listener, which matches only on
     * request code, leaves the card payment's result alone.
     */
    public static final int REQ_PAYMENT = 103;
    /**
     * Request code for the address screen; it too must differ from PayModule.PAY_DATA_REQUEST_CODE
     * (101), since every module's listener sees every forwarded result.
     */
    public static final int REQ_ADDRESS = 102;

    ReactApplicationContext reactContext;

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        // Hears results for REQ_PAYMENT and REQ_ADDRESS as well as any other request code; the
        // body takes no action for any of them.
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {


        }

    };

    public AvenueModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registration makes the context forward activity results to this module for the context's
        // lifetime.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public String getName() {
        return "AvenueHelper";
    }

    /**
     * Takes no arguments from JavaScript, so the amount, currency, order id and customer id are
     * the fixed values below on every call.
     */
    @ReactMethod
    public void pay() {

        // Merchant details
        MerchantDetails merchant = new MerchantDetails();
        merchant.setAccess_code("YOUR_ACCESS_CODE");
        merchant.setMerchant_id("YOUR_MERCHANT_ID");
        merchant.setCurrency("AED");
        merchant.setAmount("100");
        merchant.setRedirect_url("http://www.merchant.example/Redirect.jsp");
        merchant.setCancel_url("http://www.merchant.example/Cancel.jsp");
        merchant.setRsa_url("https://www.merchant.example/RSA.jsp");
        merchant.setOrder_id("123456789");
        merchant.setCustomer_id("67890");
        merchant.setShow_addr(true);
        merchant.setCCAvenue_promo(true);

        // Sample Billing Address
        BillingAddress billingAddress = new BillingAddress();
        billingAddress.setName("Test");
        billingAddress.setAddress("Test 1");
        billingAddress.setCountry("Qatar");
        billingAddress.setState("Doha");
        billingAddress.setCity("Doha");
        billingAddress.setTelephone("1234567890");
        billingAddress.setEmail("test@test.com");

        // Sample Shipping Address
        ShippingAddress shippingAddress = new ShippingAddress();
        shippingAddress.setName("Test");
        shippingAddress.setAddress("Test 1");
        shippingAddress.setCountry("Qatar");
        shippingAddress.setState("Doha");
        shippingAddress.setCity("Doha");
        shippingAddress.setTelephone("1234567890");

        // AvenuePaymentActivity copies all of these extras onto the PaymentOptions intent, so the
        // keys merchant, billing and shipping reach it unchanged.
        Intent intent = new Intent(reactContext, AvenuePaymentActivity.class);
        intent.putExtra("merchant", merchant);
        intent.putExtra("billing", billingAddress);
        intent.putExtra("shipping", shippingAddress);
        // Passes no launch options; the relay returns the PaymentOptions result code and data
        // under REQ_PAYMENT.
        reactContext.startActivityForResult(intent, REQ_PAYMENT, null);
    }

    @ReactMethod
    public void confirmAddress() {
        Intent intent = new Intent(reactContext, AvenueConfirmAddressActivity.class);
        reactContext.startActivityForResult(intent, REQ_ADDRESS, null);
    }

    @ReactMethod
    public void getActivityName(Callback callback) {
        Activity currentActivity = getCurrentActivity();
        // With no current activity the callback is never invoked, so JavaScript gets no answer.
        if (currentActivity != null) {
            callback.invoke(currentActivity.getClass().getSimpleName());
        }
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
