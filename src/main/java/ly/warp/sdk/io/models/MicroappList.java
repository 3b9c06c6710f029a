package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The entries of one microapp's answer, json.context.{microapp}.result, with the signature of the
 * request that asked for them.
 */
public abstract class MicroappList extends ArrayList<JSONObject> {
    private static final long serialVersionUID = 4150871230496126397L;
    private static final String JSON_KEY_CONTEXT = "context";
    private static final String JSON_KEY_RESULT = "result";
    private final String mRequestSignature;

    /**
     * A missing level returns early with an empty list, but the signature is kept. json must not
     * be null.
     */
    protected MicroappList(JSONObject json, String signature, String microapp) {
        mRequestSignature = signature;

        JSONObject contextObject = json.optJSONObject(JSON_KEY_CONTEXT);

        // optJSONObject gives null for a missing key and for a non-object value, so both end here.
        if (contextObject == null) return;

        JSONObject mappObject = contextObject.optJSONObject(microapp);

        if (mappObject == null) return;

        JSONArray resultArray = mappObject.optJSONArray(JSON_KEY_RESULT);

        // A result that is absent or not an array also leaves the list empty.
        if (resultArray != null) {

            for (int i = 0, l = resultArray.length(); i < l; i++) {
                // A non-object entry is added as null, as the other lists pass it on.
                add(resultArray.optJSONObject(i));
            }
        }
    }

    /**
     * Returns the signature as given, null included, whether or not any entries were found.
     */
    public String getRequestSignature() {
        return mRequestSignature;
    }
}
