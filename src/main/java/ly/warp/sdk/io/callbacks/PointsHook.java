package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.PointsList;

/**
 * Parses a server response into a PointsList that keeps the request's signature.
 */
public class PointsHook extends ListHook<PointsList> {

    public PointsHook(CallbackReceiver<PointsList> receiver, String requestSignature) {
        // PointsList::new fits the parser that ListHook takes.
        super(receiver, requestSignature, PointsList::new);
    }
}
