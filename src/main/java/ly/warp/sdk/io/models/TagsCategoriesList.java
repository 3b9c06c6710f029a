/*
 * Holds the tag categories parsed from one response along with the signature of its request. It
 * reads context, then USER_TAGGING_MA, then result, and returns an empty list at the first missing
 * level; each array entry becomes one TagCategory, kept in array order.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsCategoriesList extends ArrayList<TagCategory> {
    private static final long serialVersionUID = -188843583823948267L;
    private static final String JSON_KEY_CONTEXT = "context";
    private static final String JSON_KEY_MAPP = "USER_TAGGING_MA";
    private static final String JSON_KEY_RESULT = "result";
    private String mRequestSignature;

    public TagsCategoriesList() {
        mRequestSignature = "";
    }

    /**
     * Private, so a signature is set only through the JSON constructor; the public no-argument one
     * uses an empty string.
     */
    private TagsCategoriesList(String signature) {
        mRequestSignature = signature;
    }

    public TagsCategoriesList(JSONObject json, String signature) {
        this(signature);

        // A null json is not checked and fails here.
        JSONObject contextObject = json.optJSONObject(JSON_KEY_CONTEXT);

        if (contextObject == null) return;

        JSONObject mappObject = contextObject.optJSONObject(JSON_KEY_MAPP);

        if (mappObject == null) return;

        JSONArray resultArray = mappObject.optJSONArray(JSON_KEY_RESULT);

        if (resultArray != null) {

            for (int i = 0, l = resultArray.length(); i < l; i++) {
                add(new TagCategory(resultArray.optJSONObject(i)));
            }
        }
    }

    public String getRequestSignature() {
        return mRequestSignature;
    }
}
