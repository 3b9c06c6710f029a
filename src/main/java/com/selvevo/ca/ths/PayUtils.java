/*
 * Builds the Google Pay PaymentDataRequest JSON from a market-details map and a price, and turns
 * the payment data that comes back into a token string. getPaymentDataRequest joins the API
 * version base, one CARD method with gateway tokenization, transaction info and merchant info. The
 * map's "currency" entry picks both the gateway merchant id and the country code, and "admin_name"
 * names the merchant. PayModule sends the request through the client from createPayClient and
 * forwards the string from handlePaymentSuccess to JavaScript.
 */
package com.selvevo.ca.ths;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.HashMap;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayUtils {

    public static PaymentsClient createPayClient(Context context) {
        // The environment is fixed to production; callers cannot choose it.
        return Wallet.getPaymentsClient(
                context,
                new Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build()
        );
    }

    /**
     * Defines the base object for Google Pay APIs.
     */
    private static JSONObject getPayBaseRequest() throws JSONException {
        // Yields {"apiVersion": 2, "apiVersionMinor": 0}, the base that the other parts are added
        // to.
        return new JSONObject()
                .putOpt("apiVersion", AppConstants.PAY_API_VERSION)
                .putOpt("apiVersionMinor", AppConstants.PAY_MIN_API_VERSION);
    }

    /**
     * Provide Google Pay API with a payment gateway and tokenization specification.
     */
    private static JSONObject getPayGatewayTokenizationSpecification(ReadableMap marketDetails) throws JSONException {
        final HashMap store_params = marketDetails.toHashMap();

        // Double-brace initialisation: an anonymous JSONObject subclass whose initializer does the
        // puts, so its JSONException propagates to this method. For currency "AED" it yields
        // {"type": "PAYMENT_GATEWAY", "parameters": {"gateway": "tappayments",
        // "gatewayMerchantId": "YOUR_AED_GATEWAY_MERCHANT_ID"}}.
        return new JSONObject() {{            putOpt("type", AppConstants.PAYMENT_GATEWAY);
            putOpt(
                    "parameters",
                    new JSONObject() {{                        putOpt("gateway", AppConstants.GATEWAY);
                        // A missing currency reaches getMerchantId as null, and the String switch
                        // throws NullPointerException, which getPaymentDataRequest does not catch.
                        putOpt("gatewayMerchantId", getMerchantId((String) store_params.get("currency")));
                    }});
        }};
    }

    /**
     * Card networks supported by your app and your gateway
     */
    private static JSONArray getPayAllowedCardNetworks() {
        return new JSONArray()
                .put("AMEX")
                .put("DISCOVER")
                .put("INTERAC")
                .put("JCB")
                .put("MASTERCARD")
                .put("VISA");
    }

    /**
     * Card authentication methods supported by your app and your gateway
     */
    private static JSONArray getPayAllowedCardAuthMethods() {
        return new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS");
    }

    /**
     * Describe your app's support for the CARD payment method
     */
    private static JSONObject getPayBaseCardPaymentMethod() throws JSONException {
        // Holds only the type and the allowed methods and networks; getPayCardPaymentMethod adds
        // the tokenization part that the request uses.
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.putOpt("type", "CARD");

        JSONObject parameters = new JSONObject();
        parameters.putOpt("allowedAuthMethods", getPayAllowedCardAuthMethods());
        parameters.putOpt("allowedCardNetworks", getPayAllowedCardNetworks());
        cardPaymentMethod.putOpt("parameters", parameters);

        return cardPaymentMethod;
    }

    /**
     * Describe your app's support for the CARD payment method, including the tokenization specification
     */
    private static JSONObject getPayCardPaymentMethod(ReadableMap marketDetails) throws JSONException {
        JSONObject cardPaymentMethod = getPayBaseCardPaymentMethod();
        cardPaymentMethod.putOpt("tokenizationSpecification", getPayGatewayTokenizationSpecification(marketDetails));
        return cardPaymentMethod;
    }

    /** Provide Google Pay API with a transaction state */
    private static JSONObject getPayTransactionInfo(ReadableMap marketDetails, String price) throws JSONException {
        // The country code's "currency" read expects a String; a non-string value throws a
        // ClassCastException, which the JSONException catch does not handle.
        final HashMap store_params = marketDetails.toHashMap();

        JSONObject transactionInfo = new JSONObject();
        // price is copied unchanged; no format or range check happens here.
        transactionInfo.putOpt("totalPrice", price);
        transactionInfo.putOpt("totalPriceStatus", "FINAL");
        // For "QAR" this gives "QA"; a currency outside the six mapped ones gives an empty country
        // code.
        transactionInfo.putOpt("countryCode", getMerchantCountryISOCode((String) store_params.get("currency")));
        // The raw map value is used, so the currency code keeps whatever type JavaScript sent.
        transactionInfo.putOpt("currencyCode", store_params.get("currency"));
        transactionInfo.putOpt("checkoutOption", "COMPLETE_IMMEDIATE_PURCHASE");

        return transactionInfo;
    }

    /** Provide information about the merchant requesting payment */
    private static JSONObject getPayMerchantInfo(ReadableMap marketDetails) throws JSONException {
        final HashMap store_params = marketDetails.toHashMap();

        // putOpt skips null values, so without "admin_name" merchantInfo is an empty object.
        return new JSONObject().putOpt("merchantName", store_params.get("admin_name"));
    }

    /**
     * An object describing information requested in a Google Pay payment sheet
     */
    public static JSONObject getPaymentDataRequest(ReadableMap marketDetails, String price) {
        // Only JSONException is turned into null, which PayModule reports as a failed payment;
        // runtime exceptions from the parts escape.
        try {
            JSONObject paymentDataRequest = getPayBaseRequest();
            paymentDataRequest.putOpt(
                    "allowedPaymentMethods", new JSONArray().put(getPayCardPaymentMethod(marketDetails)));
            paymentDataRequest.putOpt("transactionInfo", getPayTransactionInfo(marketDetails, price));
            paymentDataRequest.putOpt("merchantInfo", getPayMerchantInfo(marketDetails));

            return paymentDataRequest;

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Wraps the gateway token of the payment data as {"token_data": ..., "type": "googlepay"};
     * falls back to the raw payment data JSON when the token can't be extracted.
     */
    public static String handlePaymentSuccess(@Nullable PaymentData paymentData) {

        if (paymentData != null){
            String paymentInformation = paymentData.toJson();
            if (TextUtils.isEmpty(paymentInformation)) {
                // Empty payment JSON yields an empty string, the same as null payment data.
                return "";
            }

            JSONObject paymentMethodData;
            try {
                // Without paymentMethodData or tokenizationData, control falls through and the raw
                // payment JSON is returned.
                paymentMethodData = new JSONObject(paymentInformation).optJSONObject("paymentMethodData");
                if (paymentMethodData != null) {

                    JSONObject info = paymentMethodData.optJSONObject("tokenizationData");
                    if (info != null) {
                        // The token is itself JSON text; a missing token becomes "", and new
                        // JSONObject("") throws, sending control to the catch that returns the raw
                        // payment JSON.
                        String tokenUnparsed = info.optString("token", "");
                        JSONObject parsedTokenObject = new JSONObject(tokenUnparsed);
                        // Gives {"token_data": {parsed token}, "type": "googlepay"}; parsing first
                        // keeps token_data a nested object rather than an escaped string.
                        JSONObject tokenObject = new JSONObject().putOpt("token_data", parsedTokenObject).putOpt("type", "googlepay");
                        return tokenObject.toString();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return paymentInformation;
            }

            return paymentInformation;

        }

        return "";

    }

    /**
     * Maps the six Gulf currency codes to ISO 3166 alpha-2 country codes; anything else maps to an
     * empty string.
     */
    private static String getMerchantCountryISOCode(String currency) {
        String countryCode;
        switch (currency) {

            case "AED":
                countryCode = "AE";
                break;
            case "BHD":
                countryCode = "BH";
                break;
            case "SAR":
                countryCode = "SA";
                break;
            case "KWD":
                countryCode = "KW";
                break;
            case "OMR":
                countryCode = "OM";
                break;
            case "QAR":
                countryCode = "QA";
                break;
            default:
                countryCode = "";
                break;

        }
        return countryCode;
    }

    /**
     * Maps the same six currencies to their gateway merchant ids; any other currency gets an empty
     * id.
     */
    private static String getMerchantId(String currency) {
        String merchantId;
        switch (currency) {

            case "AED":
                merchantId = "YOUR_AED_GATEWAY_MERCHANT_ID";
                break;
            case "BHD":
                merchantId = "YOUR_BHD_GATEWAY_MERCHANT_ID";
                break;
            case "SAR":
                merchantId = "YOUR_SAR_GATEWAY_MERCHANT_ID";
                break;
            case "KWD":
                merchantId = "YOUR_KWD_GATEWAY_MERCHANT_ID";
                break;
            case "OMR":
                merchantId = "YOUR_OMR_GATEWAY_MERCHANT_ID";
                break;
            case "QAR":
                merchantId = "YOUR_QAR_GATEWAY_MERCHANT_ID";
                break;
            default:
                merchantId = "";
                break;

        }
        return merchantId;
    }
}
