/*
 * Receives HMS push messages and turns only those whose data carries a "loyalty-action" key into
 * Android notifications. A new token is stored and the SDK is initialised again. For each accepted
 * message, receipt is logged to analytics and a network-bound PushEventsWorkerService run is
 * scheduled after a random delay. The message then goes one of two ways: a campaign notification
 * that opens WarpViewActivity, or a default notification built from the data flattened into a
 * Bundle that opens the app's launch intent. Both builders share the same style choice, the same
 * blocking image downloads through URLThread, and posting on "warply_channel", which is created on
 * Android O and later before each post.
 */
package ly.warp.sdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.Warply;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.PushCampaign;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HMSBaseMessagingService extends HmsMessageService {

    /**
     * Keys read from the flattened data Bundle by the getNotification* and getPayload accessors.
     */
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TICKER = "alert";
    private static final String KEY_TITLE = "alert";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_PAYLOAD = "payload";

    private String mSenderId;

    /**
     * The Android system instantiates services through this public no-argument constructor.
     */
    public HMSBaseMessagingService() {
    }

    public HMSBaseMessagingService(String senderId) {

        mSenderId = senderId;

    }

    @Override
    public void onNewToken(String token, Bundle bundle) {
        super.onNewToken(token, bundle);
        // Must run before init() below so that the device info it sends already holds the new
        // token.
        WarpUtils.setDeviceToken(this, token);
        // init() runs check(), which sends the device info that now carries the token
        Warply.getInitializer(this).init();
        Warply.INSTANCE.onGCMRegistrationSuccess();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Copies the message's string data map into a JSONObject so that PushCampaign and
        // jsonToBundle can both read it.
        JSONObject jsonObject = new JSONObject(remoteMessage.getDataOfMap());

        // Messages without this key are dropped before anything happens: no analytics, no
        // scheduled work and no notification.
        if (!jsonObject.has("loyalty-action")) {
            return;
        }

        PushCampaign pushCampaign = new PushCampaign(jsonObject);

        // Analytics and the deferred events work are set up before the display branch, so they
        // happen on both notification paths.
        setUpPushEvents(pushCampaign);

        WarpUtils.log("Received push with action: " + pushCampaign.getAction());

        // A campaign with action 0 and no action list shows as a campaign notification keyed by
        // its session UUID. Any other action value, or any actions at all, takes the default path,
        // which rebuilds the campaign from a Bundle.
        if (pushCampaign.getAction() == 0 && !pushCampaign.hasActions()) {

            showCampaignNotification(this, pushCampaign);

        } else {

            Bundle bundle = null;

            try {

                // On a JSONException the stack trace is printed and the still-null bundle is
                // passed on below.
                bundle = jsonToBundle(jsonObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            showDefaultNotification(this, bundle);
        }
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
    }

    private void setUpPushEvents(PushCampaign pushCampaign) {

        // init() runs for every accepted message, ahead of the analytics call.
        Warply.getInitializer(this).init();

        WarplyAnalyticsManager.logUserReceivedPush(pushCampaign);

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        // Each accepted message enqueues its own one-time request. It waits for the 20 to 60
        // minute delay and for a connected network, so two pushes give two separate worker runs.
        OneTimeWorkRequest pushEvents = new OneTimeWorkRequest.Builder(PushEventsWorkerService.class).setConstraints(constraints).setInitialDelay(defineRandomStart(), TimeUnit.MINUTES).build();

        WorkManager.getInstance(this).enqueue(pushEvents);
    }

    // Random delay in minutes, between 20 and 60 inclusive
    private int defineRandomStart() {

        // ThreadLocalRandom.nextInt(origin, bound) excludes the bound, so 61 yields at most 60.
        // The pre-Lollipop branch adds 0..40 to 20, giving the same range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            return ThreadLocalRandom.current().nextInt(20, 61);

        } else {

            return 20 + new SecureRandom().nextInt(41);

        }

    }

    /**
     * Shortcut for a campaign notification with no action buttons and no custom layout.
     */
    public static void showCampaignNotification(Context context, PushCampaign pushCampaign) {

        showCampaignNotification(context, pushCampaign, null);

    }

    /**
     * Adds action buttons and delegates with no custom RemoteViews.
     */
    public static void showCampaignNotification(Context context, PushCampaign pushCampaign, List<NotificationCompat.Action> actions) {

        showCampaignNotification(context, pushCampaign, actions, null);

    }

    public static void showCampaignNotification(Context context, PushCampaign pushCampaign, List<NotificationCompat.Action> actions, RemoteViews rv) {

        WarpUtils.log("Showing campaign with session UUID: " + pushCampaign.getSessionUUID());

        // A random id in 0..999 is kept only when the session UUID is empty. With a UUID, the id
        // is 0 and the UUID is the tag, so a second push for the same session replaces the first
        // notification instead of stacking beside it.
        int requestID = (new SecureRandom().nextInt(1000));

        if (!TextUtils.isEmpty(pushCampaign.getSessionUUID())) {

            requestID = 0;
        }

        Intent intent = WarpViewActivity.createIntentFromSessionUUID(context, pushCampaign.getSessionUUID(), "from_notification_status");

        // A unique action makes this Intent differ under Intent.filterEquals.
        // PendingIntent.getActivity then creates a fresh PendingIntent even with request code 0,
        // instead of reusing an earlier one with stale extras.
        intent.setAction(Long.toString(System.currentTimeMillis()));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");

        // Styles are matched case-insensitively. big_picture and big_text need a non-empty URL or
        // text, otherwise the plain layout is used. inbox_style has no such check, so an empty
        // line list gives an inbox with no lines.
        if (pushCampaign.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(pushCampaign.getBigPictureUrl())) {

            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

            // Blocks until the download ends. A failed download passes null as the picture.
            bigPictureStyle.bigPicture(loadDrawable(pushCampaign.getBigPictureUrl()));

            if (!TextUtils.isEmpty(pushCampaign.getSubtitle())) {

                bigPictureStyle.setSummaryText(pushCampaign.getSubtitle());

            }

            builder.setStyle(bigPictureStyle);

        } else if (pushCampaign.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(pushCampaign.getBigText())) {

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

            bigTextStyle.bigText(pushCampaign.getBigText());

            if (!TextUtils.isEmpty(pushCampaign.getSummaryText())) {

                bigTextStyle.setSummaryText(pushCampaign.getSummaryText());

            }

            builder.setStyle(bigTextStyle);

        } else if (pushCampaign.getNotificationStyle().equalsIgnoreCase("inbox_style")) {

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            for (int i = 0; i < pushCampaign.getInboxLines().size(); i++) {

                inboxStyle.addLine(pushCampaign.getInboxLines().get(i));

            }

            if (!TextUtils.isEmpty(pushCampaign.getSummaryText())) {

                inboxStyle.setSummaryText(pushCampaign.getSummaryText());

            }

            builder.setStyle(inboxStyle);

        }

        int notificationDefaults = NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND;

        // Defaults make the system supply lights, vibration and sound.
        builder.setDefaults(notificationDefaults);
        builder.setTicker(pushCampaign.getTicker());
        builder.setChannelId("warply_channel");
        builder.setContentTitle(pushCampaign.getTitle());
        builder.setContentText(pushCampaign.getSubtitle());
        builder.setSubText(pushCampaign.getContent());
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setSmallIcon(WarplyProperty.getPushIconResId(context));
        // A second blocking download. An empty image URL returns null at once, leaving no large
        // icon.
        builder.setLargeIcon(loadDrawable(pushCampaign.getImageUrl()));

        if (rv != null) {

            // A custom RemoteViews replaces the standard collapsed content layout.
            builder.setContent(rv);

        }

        // When the campaign gives no sound URI, the device's default notification sound is used.
        if (pushCampaign.getSoundUri(context) == null) {

            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        } else {

            builder.setSound(pushCampaign.getSoundUri(context));

        }

        // Starts from the configured color. A campaign string overrides it only if
        // Color.parseColor accepts it, e.g. "#FF0000". A value like "reddish" throws
        // IllegalArgumentException and the configured color stays.
        int notificationColor = WarplyProperty.getPushColor(context);
        String SOUND_CHANNEL_ID_NAME = "notification_channel";

        if (!TextUtils.isEmpty(pushCampaign.getColor())) {
            try {

                notificationColor = Color.parseColor(pushCampaign.getColor());

            } catch (IllegalArgumentException ignored) {

            }
        }

        builder.setColor(notificationColor);

        if (actions != null && actions.size() > 0) {
            for (NotificationCompat.Action a : actions) {
                builder.addAction(a);
            }
        }

        PendingIntent pIntent;

        // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is given
        // there and FLAG_IMMUTABLE below it. FLAG_ONE_SHOT lets the intent be sent only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            pIntent = PendingIntent.getActivity(
                    context,
                    requestID,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT |
                            PendingIntent.FLAG_MUTABLE);

        } else {

            pIntent = PendingIntent.getActivity(
                    context,
                    requestID,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT |
                            PendingIntent.FLAG_IMMUTABLE);

        }


        builder.setContentIntent(pIntent);

        // From Android O a notification needs a channel. Creating one whose id already exists does
        // not add a second channel, so this can run on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("warply_channel", SOUND_CHANNEL_ID_NAME, importance);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = builder.setChannelId("warply_channel").build();

            // Assigning flags replaces every flag the builder set with FLAG_AUTO_CANCEL alone.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // Tag and id together identify this notification; posting again with the same pair
            // replaces it.
            notificationManager.notify(pushCampaign.getSessionUUID(), requestID, notification);

        } else {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = builder.build();

            notification.flags = Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(pushCampaign.getSessionUUID(), requestID, notification);

        }

    }

    /**
     * Rebuilds the campaign from the flattened Bundle and shows it with the package launch intent,
     * no actions, no custom layout, the session UUID as tag and a random id, since requestID 0 is
     * passed.
     */
    public void showDefaultNotification(Context context, Bundle bundle) {

        String title = getNotificationTitle(bundle);
        String ticker = getNotificationTicker(bundle);
        String message = getNotificationMessage(bundle);

        PushCampaign pushCampaign = new PushCampaign(bundle);

        // The launch intent is null if the package has no launcher activity; the notification is
        // then shown without one.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        showNotification(context, pushCampaign, notificationIntent, null, null, null, 0);

    }

    /**
     * A requestID of 0 or less picks a random id in 0..999; a null tag gives the campaign session
     * UUID as the notification tag.
     */
    public void showNotification(
            Context context,
            PushCampaign pushCampaign,
            Intent intent,
            List<NotificationCompat.Action> actions,
            RemoteViews rv,
            String tag,
            int requestID) {

        // Unlike the campaign path, the id stays random even when a session UUID exists. Repeated
        // notifications for one session therefore stack unless the caller passes a positive
        // requestID.
        int notificationId = (new SecureRandom().nextInt(1000));

        if (requestID > 0) {

            notificationId = requestID;

        }

        WarpUtils.log("Showing notification with tag: " + tag + " and id: " + notificationId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");

        if (pushCampaign.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(pushCampaign.getBigPictureUrl())) {

            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

            bigPictureStyle.bigPicture(loadDrawable(pushCampaign.getBigPictureUrl()));

            if (!TextUtils.isEmpty(pushCampaign.getSubtitle())) {

                bigPictureStyle.setSummaryText(pushCampaign.getSubtitle());

            }

            builder.setStyle(bigPictureStyle);

        } else if (pushCampaign.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(pushCampaign.getBigText())) {

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

            bigTextStyle.bigText(pushCampaign.getBigText());

            if (!TextUtils.isEmpty(pushCampaign.getSummaryText())) {

                bigTextStyle.setSummaryText(pushCampaign.getSummaryText());

            }

            builder.setStyle(bigTextStyle);

        } else if (pushCampaign.getNotificationStyle().equalsIgnoreCase("inbox_style")) {

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            for (int i = 0; i < pushCampaign.getInboxLines().size(); i++) {

                inboxStyle.addLine(pushCampaign.getInboxLines().get(i));

            }

            if (!TextUtils.isEmpty(pushCampaign.getSummaryText())) {

                inboxStyle.setSummaryText(pushCampaign.getSummaryText());

            }

            builder.setStyle(inboxStyle);

        }

        int notificationDefaults = NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND;

        builder.setDefaults(notificationDefaults);
        builder.setTicker(pushCampaign.getTicker());
        builder.setChannelId("warply_channel");
        builder.setContentTitle(pushCampaign.getTitle());
        builder.setContentText(pushCampaign.getSubtitle());
        builder.setSubText(pushCampaign.getContent());
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setSmallIcon(WarplyProperty.getPushIconResId(context));
        builder.setLargeIcon(loadDrawable(pushCampaign.getImageUrl()));

        if (rv != null) {

            builder.setContent(rv);

        }

        if (pushCampaign.getSoundUri(context) == null) {

            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        } else {

            builder.setSound(pushCampaign.getSoundUri(context));

        }

        int notificationColor = WarplyProperty.getPushColor(context);
        String SOUND_CHANNEL_ID_NAME = "notification_channel";

        if (!TextUtils.isEmpty(pushCampaign.getColor())) {
            try {

                notificationColor = Color.parseColor(pushCampaign.getColor());

            } catch (IllegalArgumentException ignored) {

            }
        }

        builder.setColor(notificationColor);

        if (actions != null && actions.size() > 0) {
            for (NotificationCompat.Action a : actions) {
                builder.addAction(a);
            }
        }

        // With a null intent no content intent is set. Otherwise the caller's own Intent object
        // gets the timestamp action, and the notification id doubles as the PendingIntent request
        // code.
        if (intent != null) {

            intent.setAction(Long.toString(System.currentTimeMillis()));

            PendingIntent pIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                // Same mutability and one-shot rule as in showCampaignNotification.
                pIntent = PendingIntent.getActivity(
                        context,
                        notificationId,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT |
                                PendingIntent.FLAG_MUTABLE);

            } else {

                pIntent = PendingIntent.getActivity(
                        context,
                        notificationId,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT |
                                PendingIntent.FLAG_IMMUTABLE);

            }


            builder.setContentIntent(pIntent);

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("warply_channel", SOUND_CHANNEL_ID_NAME, importance);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = builder.setChannelId("warply_channel").build();

            notification.flags = Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(tag != null ? tag : pushCampaign.getSessionUUID(), notificationId, notification);

        } else {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = builder.build();

            notification.flags = Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(tag != null ? tag : pushCampaign.getSessionUUID(), notificationId, notification);

        }

    }

    /**
     * Parses the payload extra as JSON. Returns null when the key is absent or the text is not
     * valid JSON; the parse error is logged.
     */
    public JSONObject getPayload(Bundle bundle) {
        String jsonPayload = bundle.getString(KEY_PAYLOAD);
        if (jsonPayload == null) {
            return null;
        }

        try {
            return new JSONObject(jsonPayload);
        } catch (JSONException e) {
            WarpUtils.log("Error with payload", e);
        }

        return null;
    }

    /**
     * Reads the "alert" key, the same key getNotificationTicker reads, so both return the same
     * value.
     */
    public String getNotificationTitle(Bundle bundle) {
        return bundle.getString(KEY_TITLE);
    }

    public String getNotificationMessage(Bundle bundle) {
        return bundle.getString(KEY_MESSAGE);
    }

    public String getNotificationTicker(Bundle bundle) {
        return bundle.getString(KEY_TICKER);
    }

    public String getNotificationSubtitle(Bundle bundle) {
        return bundle.getString(KEY_SUBTITLE);
    }

    // Downloads the image on a separate thread and waits for it to finish
    private static Bitmap loadDrawable(String stringUrl) {

        // Null or empty URLs return null without starting a thread.
        if (stringUrl == null || TextUtils.isEmpty(stringUrl)) {

            return null;

        }

        // Blocks the caller until the download ends; an interrupt while waiting returns whatever
        // this download's bitmap already holds.
        URLThread thread = new URLThread(stringUrl);

        try {

            // The network request runs on its own thread, so no I/O happens on the caller's
            // thread. This matters on the main thread, where Android rejects network calls.
            thread.start();
            thread.join();

        } catch (InterruptedException e) {
        }

        return thread.bitmap;

    }

    /**
     * One-shot downloader: run() fetches one URL and leaves the decoded Bitmap, or null, in
     * bitmap, which the joining thread reads after join().
     */
    public static class URLThread extends Thread {

        private String urlString;

        /** This download's image, so notifications built at once each get their own. */
        private Bitmap bitmap = null;

        public URLThread(String urlString) {

            this.urlString = urlString;

        }

        public void run() {

            try {

                URL url = new URL(urlString);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // getResponseCode sends the request; any status other than 200 leaves bitmap null.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                    bitmap = null;
                    return;

                }

                InputStream imageStream = urlConnection.getInputStream();

                if (imageStream == null) {

                    urlConnection.disconnect();
                    bitmap = null;
                    return;

                }

                // decodeStream returns null for bytes it cannot decode, such as an HTML body
                // served with status 200.
                bitmap = BitmapFactory.decodeStream(imageStream);

                imageStream.close();
                urlConnection.disconnect();

            } catch (Exception e) {

                // Any failure, including a malformed URL or an I/O error, leaves bitmap null, so
                // callers just get no image.
                bitmap = null;

                e.printStackTrace();

            }

        }

    }

    private void getSmallIcon(Context context, PushCampaign pushCampaign) {

    }

    /**
     * Copies each top-level key into a string extra. Android's JSONObject.getString turns numbers,
     * booleans and nested objects into text, e.g. {"loyalty-action":2} becomes the extra "2".
     */
    public static Bundle jsonToBundle(JSONObject json) throws JSONException {

        Bundle pushBundle = new Bundle();

        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {

            String key = keys.next();
            pushBundle.putString(key, json.getString(key));

        }

        return pushBundle;

    }

}
