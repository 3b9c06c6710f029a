package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body that uploads the logged-in user's photo (Base64 image data). The image endpoint takes
 * no Authorization header, so the body carries the stored access token, read each time the JSON
 * is built: a retry after a token refresh sends the new one.
 */
public class WarplyUploadConsumerPhotoRequest {
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_IMAGE = "image";

    private String mImage;

    public WarplyUploadConsumerPhotoRequest setImage(String image) {
        mImage = image;
        return this;
    }

    /**
     * Build the JSON just before sending, or an old token goes out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // With no stored token the key is left out and the image is still sent. The image goes
            // as given, with no encoding here.
            json.putOpt(KEY_ACCESS_TOKEN, WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue(KEY_ACCESS_TOKEN));
            json.putOpt(KEY_IMAGE, mImage);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }
}
