/*
 * toJson builds a new object on every call: grant_type fixed to refresh_token, then the refresh
 * token from the auth values and the client id and secret from the client values of the
 * WarplyDBHelper singleton. No field holds state, so one instance can be reused across token
 * changes.
 */
package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body that renews the tokens: the stored refresh token and client credentials, read from
 * WarplyDBHelper each time the JSON is built.
 */
public class WarplyRefreshTokenRequest {
    private static final String KEY_GRANT_TYPE = "grant_type";
    private static final String GRANT_TYPE = "refresh_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CLIENT_SECRET = "client_secret";

    public JSONObject toJson() {
        WarplyDBHelper db = WarplyDBHelper.getInstance(Warply.getWarplyContext());
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_GRANT_TYPE, GRANT_TYPE);
            // putOpt drops a null value, so with no stored refresh token the key is absent rather
            // than null.
            json.putOpt(KEY_REFRESH_TOKEN, db.getAuthValue(KEY_REFRESH_TOKEN));
            json.putOpt(KEY_CLIENT_ID, db.getClientValue(KEY_CLIENT_ID));
            json.putOpt(KEY_CLIENT_SECRET, db.getClientValue(KEY_CLIENT_SECRET));
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
