/*
 * Holds transactions parsed from the result array at the top level of a response, with the
 * signature of its request; unlike the context-based lists it needs no wrapping objects.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionsList extends ArrayList<Transaction> {
    private static final long serialVersionUID = -188843583823948267L;
    private static final String JSON_KEY_RESULT = "result";
    private String mRequestSignature;

    public TransactionsList() {
        mRequestSignature = "";
    }

    private TransactionsList(String signature) {
        mRequestSignature = signature;
    }

    public TransactionsList(JSONObject json, String signature) {
        this(signature);

        // A null json yields an empty list instead of an exception.
        if (json == null)
            return;

        JSONArray resultArray = json.optJSONArray(JSON_KEY_RESULT);

        if (resultArray != null) {

            for (int i = 0, l = resultArray.length(); i < l; i++) {
                add(new Transaction(resultArray.optJSONObject(i)));
            }
        }
    }

    public String getRequestSignature() {
        return mRequestSignature;
    }
}
