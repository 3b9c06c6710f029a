/*
 * Sends a Volley JSON request whose headers name the sending device. getHeaders ignores the base
 * class's header map and returns deviceHeaders, a fresh HashMap built from the Warply context on
 * every call, so a web id stored after registration appears in the next request without rebuilding
 * anything.
 */
package ly.warp.sdk.io.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONObject;

/**
 * A JSON request to the loyalty server. Every request says which device sends it: its web id
 * (empty before registration) and its unique device id.
 */
public class WarplyJsonObjectRequest extends JsonObjectRequest {

    public WarplyJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return deviceHeaders();
    }

    /**
     * Static and package-visible, so it needs no request instance, and each call reads the values
     * stored at that moment.
     */
    static Map<String, String> deviceHeaders() {
        Context context = Warply.getWarplyContext();
        Map<String, String> headers = new HashMap<>();
        headers.put(WarpConstants.HEADER_ACCEPT, WarpConstants.JSON);
        headers.put(WarpConstants.HEADER_WEB_ID, WarpUtils.getWebId(context));
        headers.put(WarpConstants.HEADER_UNIQUE_DEVICE_ID, new WarplyDeviceInfoCollector(context).getUniqueDeviceId());
        return headers;
    }
}
