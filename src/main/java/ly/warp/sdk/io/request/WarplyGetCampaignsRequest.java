package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "campaigns" microapp, for public and personalized campaigns alike.
 */
public class WarplyGetCampaignsRequest extends MicroappActionRequest {

    public WarplyGetCampaignsRequest() {
        // The body is only {"action":"retrieve"} and is not nested.
        super(WarpConstants.MICROAPP_NEW_CAMPAIGNS, "retrieve");
    }
}
