package ly.warp.sdk.io.models;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message of the loyalty server, read from the push's data (a JSON object) or from a Bundle
 * of the same keys. Push data carries every value as a string, so numbers and the inbox lines (a
 * JSON array) may arrive as text.
 */
public class PushCampaign {

    private static final String JSON_KEY_ACTION = "loyalty-action";
    private static final String JSON_KEY_ACTIONS = "actions";
    private static final String JSON_KEY_SESSION_UUID = "session_uuid";
    private static final String JSON_KEY_TITLE = "alert";
    private static final String JSON_KEY_SUBTITLE = "subtitle";
    private static final String JSON_KEY_CONTENT = "message";
    private static final String JSON_KEY_STYLE = "style";
    private static final String JSON_KEY_BIG_PICTURE_URL = "big_picture_url";
    private static final String JSON_KEY_BIG_TEXT = "big_text";
    private static final String JSON_KEY_SUMMARY_TEXT = "summary_text";
    private static final String JSON_KEY_INBOX_LINES = "inbox_lines";
    private static final String JSON_KEY_IMAGE_URL = "image_url";
    private static final String JSON_KEY_SOUND = "sound";
    private static final String JSON_KEY_COLOR = "color";

    private final int mAction;
    private final boolean mHasActions;
    private final String mSessionUUID;
    private final String mTitle;
    private final String mSubtitle;
    private final String mContent;
    private final String mNotificationStyle;
    private final String mBigPictureUrl;
    private final String mBigText;
    private final String mSummaryText;
    private final List<String> mInboxLines = new ArrayList<>();
    private final String mImageUrl;
    private final String mSound;
    private final String mColor;

    public PushCampaign(Bundle bundle) {
        this(bundleToJson(bundle));
    }

    /**
     * json must not be null. Every string field falls back to "" when its key is missing, so none
     * is null.
     */
    public PushCampaign(JSONObject json) {
        // optInt also parses a number sent as text, so "1" gives 1; a missing or unreadable value
        // gives 0.
        mAction = json.optInt(JSON_KEY_ACTION, 0);
        // Only the count matters here: any non-empty array, whether given as an array or as text,
        // gives true.
        mHasActions = arrayOf(json, JSON_KEY_ACTIONS).length() > 0;
        mSessionUUID = json.optString(JSON_KEY_SESSION_UUID);
        mTitle = json.optString(JSON_KEY_TITLE);
        mSubtitle = json.optString(JSON_KEY_SUBTITLE);
        mContent = json.optString(JSON_KEY_CONTENT);
        mNotificationStyle = json.optString(JSON_KEY_STYLE);
        mBigPictureUrl = json.optString(JSON_KEY_BIG_PICTURE_URL);
        mBigText = json.optString(JSON_KEY_BIG_TEXT);
        mSummaryText = json.optString(JSON_KEY_SUMMARY_TEXT);
        JSONArray lines = arrayOf(json, JSON_KEY_INBOX_LINES);
        for (int i = 0; i < lines.length(); i++) {
            // A line that is not a string is kept as its text.
            mInboxLines.add(lines.optString(i));
        }
        mImageUrl = json.optString(JSON_KEY_IMAGE_URL);
        mSound = json.optString(JSON_KEY_SOUND);
        mColor = json.optString(JSON_KEY_COLOR);
    }

    /**
     * bundle must not be null. Every key is copied, with its value wrapped as JSON.
     */
    private static JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                // A key whose value cannot be put is skipped, and the other keys still go in.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    /**
     * The array under key, given as an array or as its JSON text; empty when absent or not an array.
     */
    private static JSONArray arrayOf(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        if (array != null) return array;
        try {
            // A missing key falls back to "[]", an empty array. Text that is not an array gives an
            // empty array through the catch.
            return new JSONArray(json.optString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * 0 opens the campaign's page; any other action opens the app.
     */
    public int getAction() {
        return mAction;
    }

    public boolean hasActions() {
        return mHasActions;
    }

    public String getSessionUUID() {
        return mSessionUUID;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The ticker shows the title's text ("alert").
     */
    public String getTicker() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getContent() {
        return mContent;
    }

    /**
     * "big_picture", "big_text", "inbox_style" or empty for a plain notification.
     */
    public String getNotificationStyle() {
        return mNotificationStyle;
    }

    public String getBigPictureUrl() {
        return mBigPictureUrl;
    }

    public String getBigText() {
        return mBigText;
    }

    public String getSummaryText() {
        return mSummaryText;
    }

    public List<String> getInboxLines() {
        // The list itself is returned, so a caller's change to it changes this campaign.
        return mInboxLines;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * The sound names a raw resource of the app; null when none is given or the app has no such
     * sound, so the default tone is used.
     */
    public Uri getSoundUri(Context context) {
        if (TextUtils.isEmpty(mSound)) return null;
        int resId = context.getResources().getIdentifier(mSound, "raw", context.getPackageName());
        // getIdentifier gives 0 when the app has no raw resource of that name.
        if (resId == 0) return null;
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId);
    }

    public String getColor() {
        return mColor;
    }
}
