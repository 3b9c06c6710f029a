/*
 * Push handler: onPushReceived shows the default notification for the push extras, while
 * onHandleIntent throws AbstractMethodError when called.
 */
package ly.warp.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WarpIntentService extends WarpBaseIntentService {

    public void onPushReceived(Context context, int status, Bundle extras) {

        showDefaultNotification(context, extras);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        throw new AbstractMethodError();

    }

}
