package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "content" microapp: asks for the content items.
 */
public class WarplyContentRequest extends MicroappActionRequest {

    public WarplyContentRequest() {
        // The body is only {"action":"retrieve"} and is not nested.
        super(WarpConstants.MICROAPP_CONTENT, "retrieve");
    }
}
