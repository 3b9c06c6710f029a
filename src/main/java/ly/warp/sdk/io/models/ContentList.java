package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentList extends ArrayList<JSONObject> {
    private static final long serialVersionUID = -188843583823948267L;
    private static final String JSON_KEY_CONTEXT = "context";
    private static final String JSON_KEY_MAPP = "MAPP_CONTENT";
    private static final String JSON_KEY_RESULT = "result";
    private String mRequestSignature;

    public ContentList() {
        mRequestSignature = "";
    }

    private ContentList(String signature) {
        mRequestSignature = signature;
    }

    /**
     * Reads json.context.MAPP_CONTENT.result. A missing level returns early with an empty list,
     * but the signature is kept. json must not be null.
     */
    public ContentList(JSONObject json, String signature) {
        this(signature);

        JSONObject contextObject = json.optJSONObject(JSON_KEY_CONTEXT);

        if (contextObject == null) return;

        JSONObject mappObject = contextObject.optJSONObject(JSON_KEY_MAPP);

        if (mappObject == null) return;

        JSONArray resultArray = mappObject.optJSONArray(JSON_KEY_RESULT);

        if (resultArray != null) {

            for (int i = 0, l = resultArray.length(); i < l; i++) {
                // A non-object entry is added as null, as the other lists pass it on.
                add(resultArray.optJSONObject(i));
            }
        }
    }

    public String getRequestSignature() {
        return mRequestSignature;
    }
}
