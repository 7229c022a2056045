package api;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.BufferedHttpEntity;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The app's one client of the site (over android-async-http). Every request goes to
 * {@link #siteUrl()} + path and carries the stored token; with auth 1 it also carries the stored
 * credentials (user_id, user_email, user_password) so that the site can issue a fresh token. Both
 * travel in the Cookie header, the same cookies the WebView screens set for the site. The
 * response handlers store the token the site answers with.
 */
public class ApiClient {

    /**
     * Each request gets a context of its own: in the one the client shares, requests running at the
     * same time read each other's connection, and a request then fails when another one ends.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest uriRequest,
                                                       String contentType, ResponseHandlerInterface handler, Context context) {
            return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType, handler, context);
        }
    };

    static {
        // An answer is read as soon as it comes, so that its connection goes back to the pool even
        // when the request was cancelled before its handler read it: else each such request keeps a
        // connection, and once the pool is empty every request waits and fails as "no network".
        ((AbstractHttpClient) client.getHttpClient()).addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext context) throws IOException {
                if (response.getEntity() != null) {
                    response.setEntity(new BufferedHttpEntity(response.getEntity()));
                }
            }
        });
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final List<RequestHandle> pending = new ArrayList<>();

    public ApiClient(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    public ApiClient() {
        this(null, null);
    }

    /** The site's base address with a trailing slash: the system property site.url. */
    public static String siteUrl() {
        return System.getProperty("site.url", "https://api.dating.example/");
    }

    public void request(int auth, String path, RequestParams params, ResponseHandlerInterface handler) {
        String url = siteUrl() + (path.startsWith("/") ? path.substring(1) : path);
        StringBuilder cookie = new StringBuilder();
        if (prefs != null) {
            cookie.append("token=").append(encode(prefs.getString("token", "")));
            if (auth == 1) {
                cookie.append("; user_id=").append(prefs.getInt("user_id", 0))
                        .append("; user_email=").append(encode(prefs.getString("user_email", "")))
                        .append("; user_password=").append(encode(prefs.getString("user_password", "")));
            }
        }
        // No connection is used twice: a request cancelled just as it ends can hand its connection
        // back already shut down, and the next request on it would fail.
        Header[] headers = {new BasicHeader("Cookie", cookie.toString()), new BasicHeader("Connection", "close")};
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).isFinished() || pending.get(i).isCancelled()) {
                pending.remove(i);
            }
        }
        pending.add(client.post(context, url, headers, params == null ? new RequestParams() : params, null, handler));
    }

    /**
     * Cancels this client's pending requests (their handlers get onCancel); a finished one is left
     * alone.
     */
    public void cancelRequests() {
        for (RequestHandle handle : pending) {
            if (!handle.isFinished()) {
                handle.cancel(true);
            }
        }
        pending.clear();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
