package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import ly.warp.sdk.io.models.ProductList;

/**
 * Parses a server response into a ProductList that keeps the request's signature.
 * Failures reach the receiver with their code unchanged.
 */
public class ProductsHook implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<ProductList> mReceiver;
    private final String mRequestSignature;

    public ProductsHook(CallbackReceiver<ProductList> receiver, String requestSignature) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
    }

    @Override
    public void onSuccess(JSONObject result) {
        mReceiver.onSuccess(new ProductList(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
