package ly.warp.sdk.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id. It blocks, so it must not run on the main thread; it answers
 * null when Google Play services can't give one.
 */
public class GoogleAdInfoClient {

    /**
     * Any failure, including missing Play services, gives null, so callers must check before
     * reading the id.
     */
    public static GoogleAdInfo getGoogleAdvertisingInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new GoogleAdInfo(info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            WarpUtils.warn("[WARP Trace] Google advertising id not available", e);
            return null;
        }
    }

    public static class GoogleAdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        /**
         * Package-private, so only this client builds one.
         */
        GoogleAdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        /**
         * True when the user has asked to limit ad tracking.
         */
        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
