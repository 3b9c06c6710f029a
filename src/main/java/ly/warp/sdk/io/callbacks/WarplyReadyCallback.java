package ly.warp.sdk.io.callbacks;

/**
 * The app's callback for "the SDK is initialized and can be used".
 */
public interface WarplyReadyCallback {

    /**
     * Takes no arguments: the call itself is the signal.
     */
    void onWarplyReady();
}
