// Stand-in for Google Pay's PaymentDataRequest (play-services-wallet, not served here).
package com.google.android.gms.wallet;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentDataRequest {
    private PaymentDataRequest() {
    }

    /** Null when the text is not a JSON object. */
    public static PaymentDataRequest fromJson(String json) {
        try {
            new JSONObject(json);
            return new PaymentDataRequest();
        } catch (JSONException e) {
            return null;
        }
    }
}
