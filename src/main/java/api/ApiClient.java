package api;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * The app's one client of the site (over android-async-http). Every request goes to
 * {@link #siteUrl()} + path and carries the stored token; with auth 1 it also carries the stored
 * credentials (user_id, user_email, user_password) so that the site can issue a fresh token. Both
 * travel in the Cookie header, the same cookies the WebView screens set for the site. The
 * response handlers store the token the site answers with.
 */
public class ApiClient {

    private static final AsyncHttpClient client = new AsyncHttpClient();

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
        return System.getProperty("site.url", "http://api.dating.example/");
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
        Header[] headers = {new BasicHeader("Cookie", cookie.toString())};
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).isFinished() || pending.get(i).isCancelled()) {
                pending.remove(i);
            }
        }
        pending.add(client.post(context, url, headers, params == null ? new RequestParams() : params, null, handler));
    }

    /**
     * Cancels this client's pending requests (their handlers get onCancel). A finished one is left
     * alone: cancelling interrupts the worker thread, which may already run another request.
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
