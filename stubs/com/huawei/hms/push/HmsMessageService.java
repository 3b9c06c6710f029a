// Stand-in for Huawei Mobile Services' push messaging service (HMS Core can't be had here): the
// service the push host delivers new tokens and messages to. A test or the example plays the push
// host by calling onNewToken / onMessageReceived on the app's subclass.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {

    /** The push host delivers by calling the callbacks below; nothing binds to this service. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A new push token; subclasses store it. */
    public void onNewToken(String token, Bundle bundle) {
    }

    /** A push message; subclasses handle it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** An upstream message could not be sent; subclasses may react. */
    public void onSendError(String msgId, Exception exception) {
    }
}
