package ly.warp.sdk.utils;

import android.content.Context;

/**
 * The app's handler for URLs that a campaign page opens (meta-data warply_custom_action_handler).
 */
public interface WarplyUrlHandler {

    /**
     * The implementing class is named in meta-data. WarplyProperty.getWebActionListenerClassName
     * reads that name.
     */
    boolean canHandleUrl(String url);

    void handleUrl(Context context, String url);
}
