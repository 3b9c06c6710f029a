package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body that asks the "consumer_data" microapp for the logged-in user's profile.
 */
public class WarplyConsumerRequest extends ContextMicroappRequest {
    private static final String ACTION = "get";

    public WarplyConsumerRequest() {
        // Sent nested under the consumer microapp's name, carrying only the action.
        super(WarpConstants.MICROAPP_CONSUMER_DATA, ACTION);
    }
}
