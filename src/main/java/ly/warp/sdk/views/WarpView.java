/*
 * A WebView that shows remote campaign pages and turns certain links into native actions. Each
 * constructor ends in init, which sets up the web settings, installs the two client classes and
 * tries to load a custom link handler by class name. A clicked link goes first to that external
 * handler, then to the caller's internal handler, then to built-in tel, sms, mailto, market and
 * deep-link actions. The built-in actions start activities and log analytics events that carry the
 * sessionUUID stored by the last loadWarpSessionUUID call. When a load fails, the view shows a
 * blank page and clears its history once that page finishes.
 */
package ly.warp.sdk.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.WarplyUrlHandler;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Custom WebView which is used to load remote pages from warply.
 */
public class WarpView extends WebView {

    private static final String URL_ACTION_TEL = "tel";
    private static final String URL_ACTION_RSMS = "rsms";
    private static final String URL_ACTION_MAIL = "mailto";
    /**
     * In shouldOverrideUrlLoading this scheme is matched case-sensitively, while the other schemes
     * are matched ignoring case.
     */
    private static final String URL_ACTION_MARKET = "market";
    private static final String URL_ACTION_SMS = "sms";
    /**
     * Compared with the link's authority whatever its scheme, so an https link to this host also
     * goes to actionMarket.
     */
    private static final String URL_ACTION_MARKET_AUTHORITY = "play.google.com";

    /**
     * Built by reflection in initCustomActionHandler; it stays null if that fails, and when set it
     * is asked before mInternalUrlHandler.
     */
    private WarplyUrlHandler mExternalUrlHandler;
    private WarplyUrlHandler mInternalUrlHandler;

    private ProgressChangeListener mProgressListener;
    /**
     * Set only by loadWarpSessionUUID, and only with a non-empty value. A later loadWarpUrl call
     * leaves it unchanged, so analytics events can carry the session of an earlier page, or no
     * session_uuid key at all while it is null.
     */
    private String sessionUUID;

    public WarpView(Context context) {
        // Passes null attributes to the two-argument constructor, which runs init, so init runs
        // once per new view.
        this(context, null);
    }

    public WarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WarpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setFadingEdgeLength(0);

        WebSettings settings = getSettings();

        // Turns on JavaScript, database and DOM storage for the pages, and uses the default cache
        // rules.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        // The geolocation database goes in the app's cache directory. Each location request from a
        // page then reaches WarplyWebChromeClient.onGeolocationPermissionsShowPrompt.
        settings.setGeolocationDatabasePath(getContext().getCacheDir().getAbsolutePath());
        settings.setGeolocationEnabled(true);
        settings.setBuiltInZoomControls(true);

        // A transparent background lets the host layout show through until the page paints.
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

        setWebViewClient(new WarplyWebViewClient());
        setWebChromeClient(new WarplyWebChromeClient());

        // setWebContentsDebuggingEnabled exists only from KitKat on, and it applies to every
        // WebView in the process. It is turned on only when the app is built debuggable, because
        // the masked flag is non-zero only then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ApplicationInfo applicationInfo = getContext().getApplicationInfo();
            int appFlags = applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE;
            if (appFlags != 0) {
                //enable webview debugging
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Runs last, after both clients are installed; it only assigns the handler field that
        // shouldOverrideUrlLoading reads.
        initCustomActionHandler();
    }

    private void initCustomActionHandler() {
        String activityName = WarplyProperty.getWebActionListenerClassName(getContext());
        if (!TextUtils.isEmpty(activityName)) {

            // A leading dot means the name is relative to the app package: ".MyHandler" in package
            // com.example.app becomes "com.example.app.MyHandler".
            if (activityName.startsWith(".")) {
                activityName = getContext().getPackageName().concat(activityName);
            }

            try {
                // newInstance needs a public no-argument constructor. Each checked failure is only
                // logged and leaves mExternalUrlHandler null, so links fall through to the other
                // handlers.
                mExternalUrlHandler = (WarplyUrlHandler) Class.forName(activityName).newInstance();
            } catch (ClassNotFoundException e) {
                WarpUtils.warn("Warply action handler class was not found", e);
            } catch (ClassCastException e) {
                WarpUtils.warn("Warply action handler does not implement the correct interface", e);
            } catch (InstantiationException e) {
                WarpUtils.warn("Warply action handler could not be instantiated, maybe missing default constructor", e);
            } catch (IllegalAccessException e) {
                WarpUtils.warn("Warply action handler could not be accessed", e);
            }

        }
    }

    private void actionTel(Uri uri) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
            // The analytics event is logged only after startActivity returns, so nothing is logged
            // when no dialer exists.
            Intent contactIntent = new Intent(Intent.ACTION_DIAL).setData(uri);
            getContext().startActivity(contactIntent);
            try {
                JSONObject json = new JSONObject();
                // JSONObject.putOpt skips null values, so the session_uuid key is absent when no
                // session was loaded.
                json.putOpt("session_uuid", sessionUUID);
                json.putOpt("result", new JSONArray("[\"call_clicked\"]"));
                WarplyAnalyticsManager.logUrgentEvent("TEL", "NB_CUSTOM_ACTION", json);
            } catch (JSONException e) {
                if (WarpConstants.DEBUG) {
                    e.printStackTrace();
                }
            }
        } catch (ActivityNotFoundException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    private void actionRSMS(Uri uri) {
        // Only logs the link. shouldOverrideUrlLoading still returns true, so the WebView does not
        // try to open it.
        WarpUtils.log(uri.toString());
    }

    private void actionSMS(Uri uri) {
        // A standard link (sms:123?body=hi) is opaque: its numbers come before the '?'.
        String numbers = uri.isOpaque() ? uri.getSchemeSpecificPart().split("\\?")[0] : uri.getHost();
        if (numbers == null) {
            numbers = "";
        }

        // Example: "sms:123,456?body=hi%20there" gives numbers "123,456" and body "hi there".
        Map<String, String> queryParams = splitQuery(uri);

        String message = queryParams.get("body");
        if (message == null) {
            message = "";
        }

        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // The intent data holds only the numbers, without the query, so the message text
            // travels only in the sms_body extra.
            sendIntent.setData(Uri.parse("sms:" + numbers));
            sendIntent.putExtra("sms_body", message);
            getContext().startActivity(sendIntent);
            try {
                JSONObject json = new JSONObject();
                json.putOpt("session_uuid", sessionUUID);
                json.putOpt("result", new JSONArray("[\"sms_prompt_clicked\"]"));
                WarpUtils.log(json.toString());
                WarplyAnalyticsManager.logUrgentEvent("SMS", "NB_CUSTOM_ACTION", json);
            } catch (JSONException e) {
                WarpUtils.log(e.toString());
            }
        } catch (ActivityNotFoundException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    private void actionMail(Uri uri) {
        // A standard link (mailto:a@b.com?subject=hi) is opaque: its address comes before the '?'.
        String recipient = uri.isOpaque() ? uri.getSchemeSpecificPart().split("\\?")[0] : uri.getAuthority();
        if (recipient == null) {
            recipient = "";
        }

        Map<String, String> queryParams = splitQuery(uri);
        String subject = queryParams.get("subject");
        if (subject == null) {
            subject = "";
        }
        String body = queryParams.get("body");
        if (body == null) {
            body = "";
        }
        try {
            // A mail app's compose screen, addressed by the data; a type would clear the data.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            sendIntent.setData(Uri.parse("mailto:" + recipient));
            getContext().startActivity(sendIntent);
            try {
                JSONObject json = new JSONObject();
                json.putOpt("session_uuid", sessionUUID);
                json.putOpt("result", new JSONArray("[\"mailto_prompt_clicked\"]"));
                WarpUtils.log(json.toString());
                WarplyAnalyticsManager.logUrgentEvent("MAIL_TO", "NB_CUSTOM_ACTION", json);
            } catch (JSONException e) {
                WarpUtils.log(e.toString());
            }
        } catch (ActivityNotFoundException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    private void actionMarket(Uri uri) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            // The link is passed on unchanged, so the system chooses which app opens a market or
            // store URL; the event also records the full URL.
            marketIntent.setData(uri);
            getContext().startActivity(marketIntent);

            try {
                JSONObject json = new JSONObject();
                json.putOpt("result", new JSONArray("[\"PLAYSTORE\"]"));
                json.putOpt("session_uuid", sessionUUID);
                json.putOpt("url", uri.toString());
                WarplyAnalyticsManager.logUrgentEvent("APP_DOWNLOAD", "NB_CUSTOM_ACTION", json);
            } catch (JSONException e) {
                if (WarpConstants.DEBUG) {
                    e.printStackTrace();
                }
            }

        } catch (ActivityNotFoundException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the query parameters in their first-seen order. A repeated key keeps the value of
     * its last occurrence, but stays at the position where it first appeared.
     */
    private Map<String, String> splitQuery(Uri uri) {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        String query = uri.getQuery();
        if (uri.isOpaque()) {
            // An opaque URI keeps its query in the scheme-specific part, after the '?'.
            String part = uri.getEncodedSchemeSpecificPart();
            // The encoded text is split before decoding, so an encoded "%26" inside a value does
            // not start a new pair.
            query = part.contains("?") ? part.substring(part.indexOf('?') + 1) : null;
        }
        if (query == null) {
            return query_pairs;
        }
        String[] pairs = query.split("&");

        for (String pair : pairs) {
            if (TextUtils.isEmpty(pair)) {
                continue;
            }

            // Only the first '=' splits a pair: "k=a=b" maps k to "a=b". A pair with no '=' at
            // all, such as "c", is dropped.
            int idx = pair.indexOf("=");
            if (idx != -1) {
                try {
                    query_pairs.put(
                            URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                            URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
                    );
                } catch (UnsupportedEncodingException e) {
                    if (WarpConstants.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return query_pairs;
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        mProgressListener = listener;
    }

    public void setWarplyUrlHandler(WarplyUrlHandler handler) {
        // Checked after the handler named in the app's properties, so when both accept a URL the
        // external one handles it.
        mInternalUrlHandler = handler;
    }

    /**
     * Load a remote webpage using the session UUID of a campaign.
     *
     * @param sessionUUID The session UUID of the campaign
     */
    public void loadWarpSessionUUID(String sessionUUID) {
        // A null or empty UUID is ignored, and the previous sessionUUID stays in place.
        if (TextUtils.isEmpty(sessionUUID)) {
            return;
        }
        this.sessionUUID = sessionUUID;
        // With UUID abc, the request goes to the configured base URL followed by
        // "/api/session/abc".
        loadWarpUrl(WarplyProperty.getBaseUrl(getContext()) + WarpConstants.BASE_REMOTE_PAGE_URL + sessionUUID);
    }

    /**
     * Load a remote webpage using a url.
     *
     * @param url The URL to load
     */
    public void loadWarpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        WarpUtils.log("URL Loading: " + url);
        WarpUtils.log("Header: " + WarpConstants.HEADER_WEB_ID + ":" + WarpUtils.getWebId(getContext()));

        Map<String, String> headers = new HashMap<>();
        // WebView.loadUrl sends these headers only with this first request. Links the page follows
        // by itself, or that shouldOverrideUrlLoading passes back, load without the web ID header.
        headers.put(WarpConstants.HEADER_WEB_ID, WarpUtils.getWebId(getContext()));

        loadUrl(url, headers);
    }

    public String getLastSessionUUID() {
        return sessionUUID;
    }

    private class WarplyWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Only the campaign pages' own server gets the location, and the grant is not kept.
            Uri page = Uri.parse(origin);
            Uri server = Uri.parse(WarplyProperty.getBaseUrl(getContext()));
            callback.invoke(origin, TextUtils.equals(page.getScheme(), server.getScheme()) && TextUtils.equals(page.getAuthority(), server.getAuthority()), false);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // The listener is optional; progress from 0 to 100 is forwarded only after one is set.
            if (mProgressListener != null) {
                mProgressListener.onProgressChanged(view, newProgress);
            }
        }
    }

    private class WarplyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            WarpUtils.log("Error " + errorCode + " loading url " + failingUrl);
            WarpUtils.log("Error description " + description);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Loading about:blank replaces the WebView's own error page. When it finishes,
                // onPageFinished clears the history, so Back does not return to the failed URL.
                // Before JELLY_BEAN_MR2, clearView is used instead.
                loadUrl("about:blank");
            } else {
                clearView();
            }

            Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            WarpUtils.log("SSL error " + error.getPrimaryError() + " loading url " + error.getUrl());
            // The default implementation cancels the load, so a page with a certificate error does
            // not show; this override adds only the log line.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Matches any URL that contains the text about:blank, not just an exact match.
            if (url.contains("about:blank")) {
                clearHistory();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //Check if any client is interested on Handling this URL
            if (mExternalUrlHandler != null && mExternalUrlHandler.canHandleUrl(url)) {
                mExternalUrlHandler.handleUrl(getContext(), url);
                return true;
            }

            if (mInternalUrlHandler != null && mInternalUrlHandler.canHandleUrl(url)) {
                mInternalUrlHandler.handleUrl(getContext(), url);
                return true;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String authority = uri.getAuthority();
            // A URL without a scheme cannot match any action below, so the WebView loads it
            // normally.
            if (scheme == null) {
                return false;
            }
            if (scheme.equalsIgnoreCase(URL_ACTION_TEL)) {
                actionTel(uri);
                return true;
            }
            if (scheme.equalsIgnoreCase(URL_ACTION_RSMS)) {
                actionRSMS(uri);
                return true;
            }
            if (scheme.equalsIgnoreCase(URL_ACTION_SMS)) {
                actionSMS(uri);
                return true;
            }
            if (scheme.equalsIgnoreCase(URL_ACTION_MAIL)) {
                actionMail(uri);
                return true;
            }
            if (scheme.equals(URL_ACTION_MARKET)) {
                actionMarket(uri);
                return true;
            }

            if (authority != null && authority.equalsIgnoreCase(URL_ACTION_MARKET_AUTHORITY)) {
                actionMarket(uri);
                return true;
            }

            // The deep-link scheme is read from Warply's own context, not this view's context. A
            // match is opened as a plain ACTION_VIEW intent for another activity to handle.
            if (scheme.equals(WarplyProperty.getDlUrlScheme(Warply.getWarplyContext()))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
                return true;
            }
            return false;
        }
    }

    /**
     * Implemented by the host to get page-load progress from 0 to 100; it is registered with
     * setProgressChangeListener.
     */
    public interface ProgressChangeListener {
        void onProgressChanged(WebView view, int progress);
    }
}
