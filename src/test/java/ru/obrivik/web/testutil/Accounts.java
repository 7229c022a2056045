package ru.obrivik.web.testutil;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import api.ApiClient;

/** Test helper: users made on the site stand-in by its own requests (sign-up, then any call as them). */
public final class Accounts {
    private static int counter = 0;

    private Accounts() {
    }

    /** Signs a new user up (pol 0 man, 1 woman) and returns the site's session answer (user_id, token ...). */
    public static JSONObject signUp(String name, int pol, String city) {
        counter++;
        return post("signup.php", null, "task", "step2do", "signup_username", name, "signup_pol", String.valueOf(pol),
                "signup_email", "user" + System.nanoTime() + counter + "@mail.example", "signup_password", "secret1",
                "signup_city", city, "birzday", "1990.5.5");
    }

    /** Stores the session in the app's preferences, as the login screen does. */
    public static JSONObject logIn(JSONObject session) {
        Context context = ApplicationProvider.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("token", session.optString("token")).putInt("user_id", session.optInt("user_id"))
                .putInt("user_pol", session.optInt("user_pol")).putString("user_username", session.optString("user_username"))
                .putString("user_email", session.optString("email")).putString("user_password", session.optString("password"))
                .putInt("helpless", 1).apply();
        return session;
    }

    /** One request to the site as the user of the session; pairs of name and value. */
    public static JSONObject post(String path, JSONObject session, String... form) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(ApiClient.siteUrl() + path).openConnection();
            connection.setDoOutput(true);
            if (session != null) {
                connection.setRequestProperty("Cookie", "token=" + URLEncoder.encode(session.optString("token"), "UTF-8"));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(bytes);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
