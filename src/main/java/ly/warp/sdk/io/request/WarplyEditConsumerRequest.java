package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body that changes the logged-in user's profile through the "consumer_data" microapp.
 * Fields left unset are not sent and stay as they are.
 */
public class WarplyEditConsumerRequest extends ContextMicroappRequest {
    private static final String ACTION = "update";
    private static final String KEY_FIRSTNAME = "firstname";
    private static final String KEY_LASTNAME = "lastname";

    private String mFirstname;
    private String mLastname;

    public WarplyEditConsumerRequest() {
        // Sent nested under the consumer microapp's name.
        super(WarpConstants.MICROAPP_CONSUMER_DATA, ACTION);
    }

    public WarplyEditConsumerRequest setFirstname(String firstname) {
        mFirstname = firstname;
        return this;
    }

    public WarplyEditConsumerRequest setLastname(String lastname) {
        mLastname = lastname;
        return this;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // A null name is left out, and the one that is set still goes on its own.
        json.putOpt(KEY_FIRSTNAME, mFirstname);
        json.putOpt(KEY_LASTNAME, mLastname);
    }
}
