package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body that asks the server to send a one-time password to a phone number.
 */
public class WarplyRequestOTPRequest {
    private static final String KEY_MSISDN = "msisdn";

    private String mMsisdn;

    public WarplyRequestOTPRequest setMsisdn(String msisdn) {
        mMsisdn = msisdn;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The number is sent as given. A null number gives an empty object.
            json.putOpt(KEY_MSISDN, mMsisdn);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
