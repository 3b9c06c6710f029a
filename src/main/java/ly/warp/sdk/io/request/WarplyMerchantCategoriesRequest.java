package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "shops" microapp that asks for the merchant categories rather than the merchants.
 */
public class WarplyMerchantCategoriesRequest extends MicroappActionRequest {

    public WarplyMerchantCategoriesRequest() {
        // Same microapp as the merchants request. Only the action tells them apart.
        super(WarpConstants.MICROAPP_SHOPS, "retrieve_categories");
    }
}
