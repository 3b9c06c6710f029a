package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "shops" microapp that asks for the merchants. A multilingual request gets every
 * translation of the merchants' texts; otherwise the server answers in its default language.
 */
public class WarplyMerchantsRequest {
    private static final String KEY_ACTION = "action";
    private static final String ACTION = "retrieve";
    private static final String ACTION_MULTILINGUAL = "retrieve_multilingual";

    private boolean mIsMultilingual = false;

    public WarplyMerchantsRequest setIsMultilingual(boolean isMultilingual) {
        mIsMultilingual = isMultilingual;
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Only the action is sent, and the multilingual flag picks which one.
            json.put(KEY_ACTION, mIsMultilingual ? ACTION_MULTILINGUAL : ACTION);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }

    /** A stable key of this request: its microapp and the hash of its JSON. */
    public String getSignature() {
        // Equal JSON gives an equal key, and the multilingual and plain requests get different
        // keys. A negative hash puts a minus sign after the microapp name.
        return WarpConstants.MICROAPP_SHOPS + toJson().toString().hashCode();
    }
}
