package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "coupon" microapp that asks for the logged-in user's coupons.
 */
public class WarplyUserCouponsRequest extends MicroappActionRequest {

    public WarplyUserCouponsRequest() {
        // Takes no parameters, because the user is the logged-in one.
        super(WarpConstants.MICROAPP_COUPONS, "user_coupons");
    }
}
