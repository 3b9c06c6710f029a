package ly.warp.sdk.io.callbacks;

/**
 * A receiver that takes both outcomes in one place: onResult(result, 0) on success and
 * onResult(null, errorCode) on failure. Subclasses override onResult.
 */
public class SimpleCallbackReceiver<T> implements CallbackReceiver<T> {

    @Override
    public void onSuccess(T result) {
        onResult(result, 0);
    }

    @Override
    public void onFailure(int errorCode) {
        // result is null on failure. Test errorCode rather than result, since a success may also
        // carry null.
        onResult(null, errorCode);
    }

    public void onResult(T result, int errorCode) {
        // Nothing to do here; subclasses take the result.
    }
}
