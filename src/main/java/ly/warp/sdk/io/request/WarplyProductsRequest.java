package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "products" microapp: asks for the brand's catalogue of products.
 */
public class WarplyProductsRequest extends MicroappActionRequest {

    public WarplyProductsRequest() {
        // No fields beyond microapp and action, so the whole catalogue is asked for.
        super(WarpConstants.MICROAPP_PRODUCTS, "retrieve");
    }
}
