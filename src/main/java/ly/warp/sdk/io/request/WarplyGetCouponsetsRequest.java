package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "coupon" microapp that asks for the coupon sets, without a session.
 */
public class WarplyGetCouponsetsRequest extends MicroappActionRequest {

    public WarplyGetCouponsetsRequest() {
        // The body is only {"action":"retrieve"} and is not nested.
        super(WarpConstants.MICROAPP_COUPONS, "retrieve");
    }
}
