/*
 * Holds the tags parsed from one response with the signature of its request. It reads the same
 * context, USER_TAGGING_MA and result path as the category list but builds Tags objects instead.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsList extends ArrayList<Tags> {
    private static final long serialVersionUID = -188843583823948267L;
    private static final String JSON_KEY_CONTEXT = "context";
    private static final String JSON_KEY_MAPP = "USER_TAGGING_MA";
    private static final String JSON_KEY_RESULT = "result";
    private String mRequestSignature;

    public TagsList() {
        mRequestSignature = "";
    }

    private TagsList(String signature) {
        mRequestSignature = signature;
    }

    public TagsList(JSONObject json, String signature) {
        this(signature);

        JSONObject contextObject = json.optJSONObject(JSON_KEY_CONTEXT);

        if (contextObject == null) return;

        JSONObject mappObject = contextObject.optJSONObject(JSON_KEY_MAPP);

        if (mappObject == null) return;

        JSONArray tagsArray = mappObject.optJSONArray(JSON_KEY_RESULT);

        // An absent or empty result array leaves the list empty; otherwise entries are added in
        // array order, and a slot that is not an object arrives at the Tags constructor as null.
        if (tagsArray != null) {

            for (int i = 0, l = tagsArray.length(); i < l; i++) {
                add(new Tags(tagsArray.optJSONObject(i)));
            }
        }
    }

    public String getRequestSignature() {
        return mRequestSignature;
    }
}
