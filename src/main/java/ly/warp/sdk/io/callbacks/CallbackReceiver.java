package ly.warp.sdk.io.callbacks;

/**
 * Receives the result of an SDK call: the result, or an error code (WarpConstants.RESULT_CODE_*,
 * a server status, or 401 when the server refused the token).
 */
public interface CallbackReceiver<T> {

    /**
     * The hooks here call one of the two methods for each response.
     */
    void onSuccess(T result);

    void onFailure(int errorCode);
}
