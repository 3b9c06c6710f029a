package ly.warp.sdk.io.callbacks;

import org.json.JSONObject;

import java.util.function.BiFunction;

/**
 * Parses a server response into the list that a request asked for, keeping the request's
 * signature. Failures reach the receiver with their code unchanged, so a 401 reaches
 * WarplyManager's token refresh.
 */
public abstract class ListHook<T> implements CallbackReceiver<JSONObject> {
    private final CallbackReceiver<T> mReceiver;
    private final String mRequestSignature;
    private final BiFunction<JSONObject, String, T> mParser;

    /**
     * The parser turns the answer and the signature into the list. Subclasses pass a constructor
     * reference.
     */
    protected ListHook(CallbackReceiver<T> receiver, String requestSignature, BiFunction<JSONObject, String, T> parser) {
        mReceiver = receiver;
        mRequestSignature = requestSignature;
        mParser = parser;
    }

    @Override
    public void onSuccess(JSONObject result) {
        // There is no status check and no null check here. The receiver must not be null, and the
        // parser sees every successful answer.
        mReceiver.onSuccess(mParser.apply(result, mRequestSignature));
    }

    @Override
    public void onFailure(int errorCode) {
        mReceiver.onFailure(errorCode);
    }
}
