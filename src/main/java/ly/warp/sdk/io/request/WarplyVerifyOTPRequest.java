/*
 * Pairs a phone number with the one-time password received on it, set through chained setters.
 * toJson writes them as msisdn and otp into a new object on each call; putOpt drops either one
 * left null.
 */
package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body that checks the one-time password sent to a phone number.
 */
public class WarplyVerifyOTPRequest {
    private static final String KEY_MSISDN = "msisdn";
    private static final String KEY_OTP = "otp";

    private String mMsisdn;
    private String mOtp;

    public WarplyVerifyOTPRequest setMsisdn(String msisdn) {
        mMsisdn = msisdn;
        return this;
    }

    public WarplyVerifyOTPRequest setOtp(String otp) {
        mOtp = otp;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_MSISDN, mMsisdn);
            json.putOpt(KEY_OTP, mOtp);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
