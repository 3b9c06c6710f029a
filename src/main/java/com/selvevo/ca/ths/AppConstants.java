/*
 * Holds constants for the Google Pay request that PayUtils builds (API version 2.0, tokenization
 * type and gateway name), alongside those inherited from WarpConstants.
 */
package com.selvevo.ca.ths;

import ly.warp.sdk.utils.constants.WarpConstants;

public class AppConstants extends WarpConstants {
    public static final String GATEWAY = "tappayments";
    public static final String GATEWAY_MERCHANT_ID = "exampleGatewayMerchantId";
    public static final int PAY_API_VERSION = 2;
    public static final int PAY_MIN_API_VERSION = 0;
    public static final String PAYMENT_GATEWAY = "PAYMENT_GATEWAY";
    public static final String PAYMENT_METHOD = "CARD";

}
