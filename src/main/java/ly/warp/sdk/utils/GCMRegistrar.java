package ly.warp.sdk.utils;

import android.content.Context;

/**
 * The push registration id: the token the push service gave this device (stored by
 * HMSBaseMessagingService.onNewToken through WarpUtils.setDeviceToken).
 */
public class GCMRegistrar {

    public static String getRegistrationId(Context context) {
        // Empty, not null, until a token has been stored.
        return WarpUtils.getDeviceToken(context);
    }
}
