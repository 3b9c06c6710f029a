/*
 * Holds the products parsed from one response, together with the signature of the request that
 * produced it. Parsing walks context, then MAPP_PRODUCTS, then its result array, and stops with an
 * empty list at the first level that is missing or not of the expected JSON type.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductList extends ArrayList<Product> {
    private static final long serialVersionUID = -188843583823948267L;
    private static final String JSON_KEY_CONTEXT = "context";
    private static final String JSON_KEY_MAPP = "MAPP_PRODUCTS";
    private static final String JSON_KEY_RESULT = "result";
    private String mRequestSignature;

    public ProductList() {
        mRequestSignature = "";
    }

    private ProductList(String signature) {
        mRequestSignature = signature;
    }

    public ProductList(JSONObject json, String signature) {
        this(signature);

        // json itself must be non-null, since it is dereferenced here without a check.
        JSONObject contextObject = json.optJSONObject(JSON_KEY_CONTEXT);

        if (contextObject == null) return;

        JSONObject mappObject = contextObject.optJSONObject(JSON_KEY_MAPP);

        if (mappObject == null) return;

        JSONArray resultArray = mappObject.optJSONArray(JSON_KEY_RESULT);

        if (resultArray != null) {

            // Each slot goes through optJSONObject, so a slot that holds no object reaches the
            // Product constructor as null.
            for (int i = 0, l = resultArray.length(); i < l; i++) {
                add(new Product(resultArray.optJSONObject(i)));
            }
        }
    }

    public String getRequestSignature() {
        return mRequestSignature;
    }
}
