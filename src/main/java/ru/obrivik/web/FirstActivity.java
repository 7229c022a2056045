/*
 * Start screen for a user who is not signed in: it applies the saved night mode choice, fetches
 * the Firebase Cloud Messaging token into the push_id preference, and forwards to
 * FirstLoadActivity when a user_id is already stored. GoTo routes its buttons to login, sign-up or
 * the site's mission page.
 */
package ru.obrivik.web;

import api.ApiClient;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.messaging.FirebaseMessaging;

import app.util.AppUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class FirstActivity extends Activity {

    private SharedPreferences prefs;
    String pendingValue = null;

    /**
     * app_night_theme 1 forces dark, 2 (also used when the key is unset) follows the system's
     * night flag, and any other value forces light, e.g. 2 on a dark system gives MODE_NIGHT_YES
     * and 0 gives MODE_NIGHT_NO.
     */
    private void applyNightMode() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //1 тёмная тема, 2 как в системе
        AppUtils.log("mSettings", Integer.toString(prefs.getInt("app_night_theme", 2)));
        if (((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                && prefs.getInt("app_night_theme", 2) == 2)
                || prefs.getInt("app_night_theme", 2) == 1)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

    }

    /**
     * Picks the target from the clicked view's id; any id other than the three buttons returns
     * without starting anything.
     */
    public void GoTo(View v) {
        Intent i;

        int id = v.getId();
        if (id == R.id.btn_login) {
            i = new Intent(this, LoginActivity.class);
        } else if (id == R.id.btn_signup) {
            i = new Intent(this, SignupAgreeActivity.class);
        } else if (id == R.id.btn_mission) {
            i = new Intent(this, WebViewActivity.class);
            i.putExtra("toolbar_title", "Миссия ПРОЕКТА");
            // The mission page opens in WebViewActivity with a title and the site URL plus
            // mission.php.
            i.putExtra("toolbar_url", ApiClient.siteUrl() + "mission.php");
        } else {
            return;
        }

        startActivity(i);
        // Custom enter and exit animations replace the default transition.
        overridePendingTransition(R.anim.first_act, R.anim.first_act2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        applyNightMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        //получение токена FCM
        String errorMsg = "IllegalStateException";
        // The token arrives asynchronously; only exceptions thrown while making the request are
        // caught here, and they are just logged.
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // A failed fetch is logged and leaves any stored push_id as it was.
                    if (!task.isSuccessful()) {
                        AppUtils.log("Fetching FCM registration token failed", String.valueOf(task.getException()));
                        return;
                    }

                    String token = task.getResult();
                    AppUtils.log("FirstLoadActivity newToken", token);
                    //сохраняем токен для пушей
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FirstActivity.this).edit();
                    editor.putString("push_id", token);
                    editor.apply();
                }
            });
        } catch (IllegalArgumentException e) {
            errorMsg = "IllegalArgumentExceptionr";
            AppUtils.log(errorMsg, "FirebaseInstanceId");
        } catch (IllegalStateException e) {
            AppUtils.log(errorMsg, "FirebaseInstanceId");
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //если уже авторизован
        if (prefs.contains("user_id")) {
            startActivity(new Intent(this, FirstLoadActivity.class));
            finish();
        }
    }
}
