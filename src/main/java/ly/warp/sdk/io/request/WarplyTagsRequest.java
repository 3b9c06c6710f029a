package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "tags" microapp that asks for the tags.
 */
public class WarplyTagsRequest extends MicroappActionRequest {

    public WarplyTagsRequest() {
        // Plain tags. The categories come from WarplyTagsCategoriesRequest.
        super(WarpConstants.MICROAPP_TAGS, "get_tags");
    }
}
