/*
 * Sends a JSON array as a Volley request body and hands the reply to the listener as a JSONObject;
 * a reply that cannot be read as an object goes to the error listener instead.
 */
package ly.warp.sdk.io.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON array (a batch of queued items) and reads the answer as a JSON object.
 */
public class WarplyJsonArrayRequest extends JsonRequest<JSONObject> {

    public WarplyJsonArrayRequest(int method, String url, JSONArray jsonRequest,
                                  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null array sends no body.
        super(method, url, jsonRequest != null ? jsonRequest.toString() : null, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return WarplyJsonObjectRequest.deviceHeaders();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header, falling back to Volley's
            // PROTOCOL_CHARSET when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // A reply that is a JSON array rather than an object throws JSONException here and
            // becomes a ParseError.
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
