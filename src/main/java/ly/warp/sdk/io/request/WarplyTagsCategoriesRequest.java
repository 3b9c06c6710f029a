package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "tags" microapp that asks for the tag categories rather than the tags.
 */
public class WarplyTagsCategoriesRequest extends MicroappActionRequest {

    public WarplyTagsCategoriesRequest() {
        // Same microapp as the tags request. The action picks categories instead.
        super(WarpConstants.MICROAPP_TAGS, "get_tag_categories");
    }
}
