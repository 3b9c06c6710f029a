package ly.warp.sdk.io.callbacks;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a Volley response into exactly one call of a CallbackReceiver (which may be null): the
 * raw JSON on success, an error code on failure. HTTP 401 comes through as 401; an error answer
 * whose body carries a "status" gives that status; otherwise the code follows the kind of error.
 */
public class VolleyTransformer implements Response.Listener<JSONObject>, Response.ErrorListener {

    private final CallbackReceiver<JSONObject> mReceiver;

    public VolleyTransformer(CallbackReceiver<JSONObject> receiver) {
        mReceiver = receiver;
    }

    @Override
    public void onResponse(JSONObject response) {
        // With a null receiver the response is dropped.
        if (mReceiver != null) mReceiver.onSuccess(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Logged even when no receiver is set.
        WarpUtils.warn("[WARP Trace] Request failed", error);
        if (mReceiver != null) mReceiver.onFailure(toErrorCode(error));
    }

    private static int toErrorCode(VolleyError error) {
        if (error.networkResponse != null) {
            // Checked first, so a refused token always gives 401 whatever the body says.
            // WarplyManager's token refresh depends on that code.
            if (error.networkResponse.statusCode == WarpConstants.RESULT_CODE_UNAUTHORIZED)
                return WarpConstants.RESULT_CODE_UNAUTHORIZED;
            if (error.networkResponse.data != null) {
                try {
                    // The body is read as UTF-8 text. For example, {"status": 5} gives 5.
                    JSONObject body = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                    // getInt throws JSONException when status is not a number, so that case also
                    // falls through to the checks below.
                    if (body.has("status")) return body.getInt("status");
                } catch (JSONException notJson) {
                    // not a server answer with a status; the kind of error decides below
                }
            }
        }
        if (error instanceof TimeoutError) return WarpConstants.RESULT_CODE_TIMEOUT;
        // Must stay before the NetworkError check, since NoConnectionError extends NetworkError
        // and would otherwise map to a server error.
        if (error instanceof NoConnectionError) return WarpConstants.RESULT_CODE_NO_INTERNET;
        if (error instanceof ParseError) return WarpConstants.RESULT_CODE_PARSING_ERROR;
        if (error instanceof ServerError || error instanceof NetworkError) return WarpConstants.RESULT_CODE_SERVER_ERROR;
        return WarpConstants.RESULT_CODE_UNKNOWN;
    }
}
