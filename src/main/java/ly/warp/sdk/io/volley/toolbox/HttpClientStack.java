/*
 * Turns a Volley request into an Apache HttpClient request and executes it on one client shared by
 * all instances. The first construction or call builds that client through getHttpClient, whose
 * connection manager registers HTTPS on port 443 with a TLS socket factory and plain HTTP on port
 * 80, with 30 second connect and read timeouts. performRequest delegates to createHttpRequest,
 * which merges headers, picks the request class by method, attaches bodies for POST and PUT, and
 * for POST requests tagged with the string "true" adds a bearer token read from the local
 * database.
 */
package ly.warp.sdk.io.volley.toolbox;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.toolbox.HttpStack;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * An HttpStack that performs request over an {@link HttpClient}.
 */
public class HttpClientStack implements HttpStack {
    /**
     * Static, so every instance sends through the same client; it is created by whichever runs
     * first, the constructor or performRequest.
     */
    private static HttpClient mClient;	
    
    private final int CONNECTION_TIMEOUT = 30000;
    
    /**
     * Evaluates to 30000 ms, the read timeout applied alongside the equal connect timeout.
     */
    private final int SOCKET_TIMEOUT = (60000)/2;

    public HttpClientStack()   {    	
    	if(mClient == null)    	
    	{    		
    		mClient = getHttpClient();
    	}    	
	}
    
	@Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
        throws IOException, AuthFailureError {
		// Re-checks the shared client so a request can proceed even when it was not created at
		// construction.
		if(mClient == null)    	
    	{
    		mClient = getHttpClient();
    	}		
		// The raw response is returned with its entity unread; the caller consumes the body.
		return mClient.execute(createHttpRequest(request, additionalHeaders));
    }

    /**
     * Creates the appropriate subclass of HttpUriRequest for passed in request.
     */
    @SuppressWarnings("deprecation")
    private HttpUriRequest createHttpRequest(Request<?> request,
            Map<String, String> additionalHeaders) throws AuthFailureError {
        HttpUriRequest httpRequest = null;

        List<Header> headers = new ArrayList<Header>();

        // Add the request's own headers, then the given additional headers.
        Map<String, String> additional = request.getHeaders();
        if (additional != null) {
        	for (Map.Entry<String, String> entry : additional.entrySet()) {
        		headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
        	}
        }
        // Entries are appended after the request's own, and a name present in both maps is kept
        // twice, as separate header entries.
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> entry : additionalHeaders.entrySet()) {
                headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
            }
        }
        
        switch (request.getMethod()) {
            case Method.GET:
                httpRequest = new HttpGet(request.getUrl());
                // With no headers the request keeps its default empty set, so skipping the call
                // changes nothing.
                if(headers.size() > 0)
                	httpRequest.setHeaders(headers.toArray(new Header[headers.size()]));
                break;
            case Method.POST:            	
                httpRequest = new HttpPost(request.getUrl());
                // The content type goes both into the header list and onto the body entity below.
                headers.add(new BasicHeader(HTTP.CONTENT_TYPE, request.getBodyContentType()));
                
                // getTag returns an Object, so this holds only when the tag is the String "true";
                // the token is fetched from the database on every such request.
                if(request.getTag() != null && request.getTag().equals("true"))
                {
	      	        headers.add(new BasicHeader("Authorization", "Bearer "+WarplyDBHelper.getInstance(Warply.getWarplyContext()).getAuthValue("access_token")));
                }
                			
            	// Set before the body, so the Content-Type and any Authorization header are sent
            	// even when getBody returns null.
            	httpRequest.setHeaders(headers.toArray(new Header[headers.size()]));            
	            byte[] postBody = request.getBody();
	            if (postBody != null) {
	                HttpPost postRequest = (HttpPost) httpRequest;
	                    ByteArrayEntity entity = new ByteArrayEntity(postBody);
	                    entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,                                                                               
	                            request.getBodyContentType()));
	                postRequest.setEntity(entity);
	            }
	            break;        
            case Method.PUT:
                httpRequest = new HttpPut(request.getUrl());
                // PUT adds a Content-Type like POST but never an Authorization header, even for a
                // tagged request.
                headers.add(new BasicHeader(HTTP.CONTENT_TYPE, request.getBodyContentType()));
                httpRequest.setHeaders(headers.toArray(new Header[headers.size()]));
                byte[] putBody = request.getBody();
                if (putBody != null) {
                    HttpPut putRequest = (HttpPut) httpRequest;
                    ByteArrayEntity entity = new ByteArrayEntity(putBody);
                    entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, request.getBodyContentType()));
                    putRequest.setEntity(entity);
                }
                break;
            case Method.DELETE:
                httpRequest = new HttpDelete(request.getUrl());
                if(headers.size() > 0)
                	httpRequest.setHeaders(headers.toArray(new Header[headers.size()]));
                break;
            // Any other Volley method, such as Method.PATCH or Method.HEAD, ends here with an
            // exception.
            default:
                throw new IllegalStateException("Unknown request method.");
        }

        return httpRequest;
    } 
	
	/**
	 * Returns a new client on each call; only the constructor and performRequest store one in the
	 * shared field.
	 */
	public HttpClient getHttpClient() {
	    return new DefaultHttpClient() {            
	        @Override
	        protected ClientConnectionManager createClientConnectionManager() {
	            SchemeRegistry registry = new SchemeRegistry();
	            registry.register(new Scheme(SCHEME_NAME_HTTPS, getHttpsSocketFactory(), SCHEME_PORT_HTTPS));
	            registry.register(new Scheme(SCHEME_NAME_HTTP, PlainSocketFactory.getSocketFactory(), SCHEME_PORT_HTTP));

	            // These are the client's own parameters, so the timeouts set here apply to every
	            // request it executes.
	            final HttpParams params = getParams();
	            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
	            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

	            // A thread-safe pooled manager lets the single shared client serve requests from
	            // several threads at once.
	            return new ThreadSafeClientConnManager(params, registry);
	        }

	        protected SocketFactory getHttpsSocketFactory() {

	            try {
	                SSLSocketFactory socketFactory = new TLSSocketFactory();
	                // This verifier is the one fetched by getHostnameVerifier in
	                // TLSSocketFactory.createSocket.
	                socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

	                return socketFactory;
	            } catch (Exception e) {
	            	if(WarpConstants.DEBUG)
	            		e.printStackTrace();

	                // Any failure while building the TLS factory falls back to the library's
	                // default SSL socket factory; the stack trace prints only when DEBUG is set.
	                return SSLSocketFactory.getSocketFactory();
	            }
	        }
	    };
	}
	
	private static final String SCHEME_NAME_HTTPS = "https";
	
    private static final String SCHEME_NAME_HTTP = "http";	
    
    private static final int SCHEME_PORT_HTTP = 80;
    
    private static final int SCHEME_PORT_HTTPS = 443;    
    
    private class TLSSocketFactory extends SSLSocketFactory {

        /**
         * Initialised before the constructor body runs; getInstance may throw
         * NoSuchAlgorithmException, which is why the constructor declares it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TLSSocketFactory()
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            // The cast selects the truststore overload among the parent's constructors.
            super((java.security.KeyStore) null);

            // Default trust managers validate the server certificate chain.
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket. With autoClose set, closing the TLS
            // socket also closes the underlying one. The host name is checked as on a direct
            // connection.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // verify throws an IOException when the certificate does not match the host, so a
            // mismatched socket is never returned.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket from the same TLS context, so new connections use it
            // rather than the parent's default context.
            return sslContext.getSocketFactory().createSocket();
        }
    }           
}
