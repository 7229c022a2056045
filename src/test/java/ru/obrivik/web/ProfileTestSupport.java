package ru.obrivik.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;

import java.util.concurrent.atomic.AtomicReference;

import api.ApiClient;
import cz.msebera.android.httpclient.Header;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/**
 * Shared steps of the profile tests: the site stand-in, users signed up through the app's own
 * sign-up request, the session the app stores after sign-up, and a request made the way the
 * screens make them.
 */
abstract class ProfileTestSupport {
    Context context;
    SharedPreferences prefs;

    @Before
    public void startSite() {
        SiteServer.start();
        context = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().clear().commit();
    }

    /** Signs a user up with the parameters SignupActivity sends; the reply holds user_id and token. */
    JSONObject signUp(String name, int pol) throws JSONException {
        String email = name.toLowerCase() + System.nanoTime() + "@mail.example";
        RequestParams params = new RequestParams();
        params.put("OS", "Android");
        params.put("task", "step2do");
        params.put("step", "1");
        params.put("signup_timezone", "3");
        params.put("signup_username", name);
        params.put("signup_email", email);
        params.put("signup_password", "secret12");
        params.put("signup_city", "Казань");
        params.put("signup_pol", pol);
        params.put("birzday", "1995.5.17");
        params.put("tatar", 1);
        JSONObject user = send(new ApiClient(context, null), "signup.php", params);
        return user;
    }

    /** Stores the session as SignupActivity.saveUserAndStart does. */
    void logIn(JSONObject user) throws JSONException {
        prefs.edit().putInt("user_id", user.getInt("user_id")).putString("user_email", user.getString("email"))
                .putString("user_password", user.getString("password")).putString("user_username", user.getString("user_username"))
                .putInt("user_pol", user.getInt("user_pol")).putString("user_photo", user.getString("user_photo"))
                .putString("token", user.getString("token")).commit();
    }

    /** One request as the logged-in user; the reply of a 200. */
    JSONObject call(String path, RequestParams params) {
        return send(new ApiClient(context, prefs), path, params);
    }

    private JSONObject send(ApiClient client, String path, RequestParams params) {
        final AtomicReference<JSONObject> reply = new AtomicReference<>();
        client.request(0, path, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                reply.set(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                reply.set(new JSONObject());
            }
        });
        Wait.until(() -> reply.get() != null);
        return reply.get();
    }

    /** The intent as another activity receives it: Android parcels it on the way, Robolectric does not. */
    static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    static RequestParams params(Object... keysAndValues) {
        RequestParams params = new RequestParams();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }
}
