/*
 * Builds and posts Android notifications for push campaigns on top of IntentService. The static
 * showCampaignNotification overloads all lead to the four-argument version, whose tap target is a
 * WarpViewActivity session intent. The instance method showNotification runs the same steps with a
 * tap intent, tag and id chosen by the caller, and showDefaultNotification feeds it a PushCampaign
 * built from a push Bundle. Both builders pick an expanded style, apply text, sound, colour and
 * actions, and fetch images through loadDrawable over blocking HTTP. They then register
 * warply_channel on Android 8+ and post under a tag and id, while the getters read fixed keys from
 * the push Bundle.
 */
package ly.warp.sdk.services;

import android.app.IntentService;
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

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.List;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.PushCampaign;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WarpBaseIntentService extends IntentService {

    /**
     * Title and ticker both read the "alert" extra, so getNotificationTitle and
     * getNotificationTicker return the same string.
     */
    private static final String KEY_TICKER = "alert";
    private static final String KEY_TITLE = "alert";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_PAYLOAD = "payload";

    /**
     * The name passed up is the name IntentService gives its worker thread.
     */
    public WarpBaseIntentService() {
        super("WarpBaseIntentService");

    }

    /**
     * Shorthand with no actions and no custom layout.
     */
    public static void showCampaignNotification(Context context, PushCampaign campaign) {
        showCampaignNotification(context, campaign, null);
    }

    /**
     * Shorthand with no custom layout.
     */
    public static void showCampaignNotification(Context context, PushCampaign campaign, List<NotificationCompat.Action> actions) {
        showCampaignNotification(context, campaign, actions, null);
    }

    /**
     * Posts a campaign notification whose tap opens WarpViewActivity for the campaign's session.
     * Images are downloaded inline, so the call lasts as long as the HTTP fetches do.
     */
    public static void showCampaignNotification(Context context, PushCampaign campaign, List<NotificationCompat.Action> actions, RemoteViews contentView) {

        WarpUtils.log("Showing campaign with session UUID: " + campaign.getSessionUUID());
        // A campaign with a session UUID uses id 0 and has the UUID as its notify tag, so a second
        // post for the same session replaces the first. Without a UUID the id is random in 0–999.
        int notificationId = new SecureRandom().nextInt(1000);
        if (!TextUtils.isEmpty(campaign.getSessionUUID())) {
            notificationId = 0;
        }
        Intent sessionIntent = WarpViewActivity.createIntentFromSessionUUID(context, campaign.getSessionUUID(), "from_notification_status");
        // A timestamp action makes each session intent differ under PendingIntent matching. The
        // request code is often 0, and without this a matching earlier intent would be handed back
        // with its old extras.
        sessionIntent.setAction(Long.toString(System.currentTimeMillis()));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");

        // The style is picked by name, ignoring case. big_picture and big_text fall through when
        // their content is empty, and an unknown name keeps the default layout.
        // getNotificationStyle is dereferenced here, so it must not return null.
        if (campaign.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(campaign.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            // A failed download yields a null bitmap here.
            style.bigPicture(loadDrawable(campaign.getBigPictureUrl()));
            if (!TextUtils.isEmpty(campaign.getSubtitle())) {
                style.setSummaryText(campaign.getSubtitle());
            }
            builder.setStyle(style);
        } else if (campaign.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(campaign.getBigText())) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(campaign.getBigText());
            if (!TextUtils.isEmpty(campaign.getSummaryText())) {
                style.setSummaryText(campaign.getSummaryText());
            }
            builder.setStyle(style);
        } else if (campaign.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            // Inbox lines are added in list order. getInboxLines must be non-null, and an empty
            // list adds no lines.
            for (int i = 0; i < campaign.getInboxLines().size(); i++) {
                style.addLine(campaign.getInboxLines().get(i));
            }
            if (!TextUtils.isEmpty(campaign.getSummaryText())) {
                style.setSummaryText(campaign.getSummaryText());
            }
            builder.setStyle(style);
        }

        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setTicker(campaign.getTicker());
        builder.setContentTitle(campaign.getTitle());
        // The subtitle fills the main content text and getContent goes to the smaller sub-text
        // slot.
        builder.setContentText(campaign.getSubtitle());
        builder.setSubText(campaign.getContent());
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setSmallIcon(WarplyProperty.getPushIconResId(context));
        // The large icon is fetched from the campaign image URL. It is null when the URL is empty
        // or the fetch fails.
        builder.setLargeIcon(loadDrawable(campaign.getImageUrl()));

        // A custom RemoteViews layout, when given, replaces the standard content area.
        if (contentView != null) {
            builder.setContent(contentView);
        }

        // With no campaign sound, the device's default notification sound is used.
        if (campaign.getSoundUri(context) == null) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            builder.setSound(campaign.getSoundUri(context));
        }

        // The colour starts as the configured push colour. Only a campaign colour that
        // Color.parseColor accepts, such as "#FF0000", replaces it. Text like "reddish" throws
        // IllegalArgumentException and the default stays.
        int color = WarplyProperty.getPushColor(context);
        if (!TextUtils.isEmpty(campaign.getColor())) {
            try {
                color = Color.parseColor(campaign.getColor());
            } catch (IllegalArgumentException e) {
            }
        }
        builder.setColor(color);

        // Actions are added in list order; a null or empty list adds none.
        if (actions != null && actions.size() > 0) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }

        // The notification id doubles as the PendingIntent request code. From Android 12 a
        // mutability flag is required: mutable is used there and immutable below it. ONE_SHOT lets
        // the intent fire only once.
        builder.setContentIntent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(context, notificationId, sessionIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE) : PendingIntent.getActivity(context, notificationId, sessionIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

        // warply_channel is registered with high importance before posting, as Android 8+
        // requires. Registering the same id again does not reset settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("warply_channel", "notification_channel", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            builder.build().flags = Notification.FLAG_AUTO_CANCEL;
            // The session UUID is the notify tag, so the pair (UUID, id) identifies this
            // notification for later replacement.
            notificationManager.notify(campaign.getSessionUUID(), notificationId, builder.build());
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            builder.build();
            builder.build().flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(campaign.getSessionUUID(), notificationId, builder.build());
        }
    }

    private void getSmallIcon(Context c, PushCampaign campaign) {
    }

    /**
     * Builds a PushCampaign from the push Bundle and posts it with no actions, no layout, a null
     * tag and id 0. showNotification then picks a random id and tags the notification with the
     * campaign's session UUID.
     */
    public void showDefaultNotification(Context context, Bundle bundle) {
        getNotificationTitle(bundle);
        getNotificationTicker(bundle);
        getNotificationMessage(bundle);
        // Tapping opens the app's launcher activity; getLaunchIntentForPackage returns null for a
        // package without one, and the notification is then shown without it.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        showNotification(context, new PushCampaign(bundle), notificationIntent, null, null, null, 0);
    }

    /**
     * Posts a campaign notification with the caller's tap intent, actions, layout, tag and id,
     * using the same styling steps as showCampaignNotification. An id above 0 is kept as given; an
     * id of 0 or below is replaced by a random one in 0–999.
     */
    public void showNotification(Context context, PushCampaign campaign, Intent notificationIntent, List<NotificationCompat.Action> actions, RemoteViews contentView, String tag, int id) {

        int notificationId = new SecureRandom().nextInt(1000);
        if (id > 0) {
            notificationId = id;
        }
        WarpUtils.log("Showing notification with tag: " + tag + " and id: " + notificationId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");

        if (campaign.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(campaign.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(loadDrawable(campaign.getBigPictureUrl()));
            if (!TextUtils.isEmpty(campaign.getSubtitle())) {
                style.setSummaryText(campaign.getSubtitle());
            }
            builder.setStyle(style);
        } else if (campaign.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(campaign.getBigText())) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(campaign.getBigText());
            if (!TextUtils.isEmpty(campaign.getSummaryText())) {
                style.setSummaryText(campaign.getSummaryText());
            }
            builder.setStyle(style);
        } else if (campaign.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (int i = 0; i < campaign.getInboxLines().size(); i++) {
                style.addLine(campaign.getInboxLines().get(i));
            }
            if (!TextUtils.isEmpty(campaign.getSummaryText())) {
                style.setSummaryText(campaign.getSummaryText());
            }
            builder.setStyle(style);
        }

        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setTicker(campaign.getTicker());
        builder.setContentTitle(campaign.getTitle());
        builder.setContentText(campaign.getSubtitle());
        builder.setSubText(campaign.getContent());
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setSmallIcon(WarplyProperty.getPushIconResId(context));
        builder.setLargeIcon(loadDrawable(campaign.getImageUrl()));

        if (contentView != null) {
            builder.setContent(contentView);
        }

        if (campaign.getSoundUri(context) == null) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            builder.setSound(campaign.getSoundUri(context));
        }

        int color = WarplyProperty.getPushColor(context);
        if (!TextUtils.isEmpty(campaign.getColor())) {
            try {
                color = Color.parseColor(campaign.getColor());
            } catch (IllegalArgumentException e) {
            }
        }
        builder.setColor(color);

        if (actions != null && actions.size() > 0) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }

        // Without an intent the notification has no tap action. Setting a timestamp action
        // modifies the caller's Intent object and keeps its PendingIntent distinct from earlier
        // ones under matching.
        if (notificationIntent != null) {
            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

            builder.setContentIntent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE) : PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("warply_channel", "notification_channel", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            builder.build().flags = Notification.FLAG_AUTO_CANCEL;
            // A null tag falls back to the session UUID. For example, tag null and id 42 post the
            // notification as (UUID, 42).
            notificationManager.notify(tag != null ? tag : campaign.getSessionUUID(), notificationId, builder.build());
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            builder.build();
            builder.build().flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(tag != null ? tag : campaign.getSessionUUID(), notificationId, builder.build());
        }
    }

    /**
     * defaults to the "alert" extra
     *
     * @param data
     * @return the notification title
     */
    public String getNotificationTitle(Bundle data) {
        return data.getString(KEY_TITLE);
    }

    /**
     * defaults to the "message" extra
     *
     * @param data
     * @return the notification message
     */
    public String getNotificationMessage(Bundle data) {
        return data.getString(KEY_MESSAGE);
    }

    /**
     * defaults to the "alert" extra
     *
     * @param data
     * @return the ticker message
     */
    public String getNotificationTicker(Bundle data) {
        return data.getString(KEY_TICKER);
    }

    /**
     * defaults to the "subtitle" extra
     *
     * @param data
     * @return the notification subtitle
     */
    public String getNotificationSubtitle(Bundle data) {
        return data.getString(KEY_SUBTITLE);
    }

    /**
     * @return the extras payload for this notification
     */
    public JSONObject getPayload(Bundle data) {
        // A missing payload gives a null string: there is no payload to parse.
        String extrasString = data.getString(KEY_PAYLOAD);
        if (extrasString == null) {
            return null;
        }
        // Text that is not a JSON object, such as "[1,2]", throws JSONException, which is logged.
        try {
            return new JSONObject(extrasString);
        } catch (JSONException e) {
            WarpUtils.log("Error with payload", e);
        }
        // Null means the payload was missing or not valid JSON.
        return null;
    }


    /**
     * Downloads an image with a synchronous HTTP GET and decodes it, blocking the calling thread.
     * Returns null for an empty URL, a status other than 200, a missing entity or stream, an
     * IOException, or data BitmapFactory cannot decode.
     */
    private static Bitmap loadDrawable(final String urlString) {
        if (urlString == null || TextUtils.isEmpty(urlString)) {
            return null;
        }
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlString);

        try {
            HttpResponse response = client.execute(request);

            // Check if response is OK - i.e. 200
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // Response is not ok
                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity == null) {
                // No entity included in response
                return null;
            }

            final InputStream inputStream = entity.getContent();
            if (inputStream == null) {
                // Failed to obtain InputStream from the response entity
                entity.consumeContent();
                return null;
            }

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            // Consuming the entity after reading releases the underlying connection.
            entity.consumeContent();
            WarpUtils.log("Notification Large Icon Loading: success" + urlString);
            return bitmap;

        } catch (IOException e) {
            WarpUtils.log("Notification Large Icon Loading: ", e);
        }
        return null;
    }
}
