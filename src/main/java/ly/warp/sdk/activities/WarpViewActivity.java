package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ly.warp.sdk.views.WarpView;

/**
 * Shows a campaign's page, the server's session page of the campaign, in a WarpView.
 */
public class WarpViewActivity extends Activity {

    private static final String EXTRA_SESSION_UUID = "session_uuid";

    /**
     * @param sessionUUID the campaign's session UUID
     * @param source      where the intent is made (the notifications pass
     *                    "from_notification_status"); the page needs only the session UUID
     */
    public static Intent createIntentFromSessionUUID(Context context, String sessionUUID, String source) {
        // The source argument is not put into the intent.
        return new Intent(context, WarpViewActivity.class).putExtra(EXTRA_SESSION_UUID, sessionUUID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view becomes the content before it loads the page.
        WarpView warpView = new WarpView(this);
        setContentView(warpView);
        // The result is null when the intent lacks the extra, for example when it was not made by
        // createIntentFromSessionUUID.
        warpView.loadWarpSessionUUID(getIntent().getStringExtra(EXTRA_SESSION_UUID));
    }
}
