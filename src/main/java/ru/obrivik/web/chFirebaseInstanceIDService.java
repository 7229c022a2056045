/*
 * Stores each new Firebase Cloud Messaging registration token under "push_id" in the default
 * SharedPreferences. onNewToken logs the token and passes it to saveToken, which writes it with
 * apply.
 */
package ru.obrivik.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.util.AppUtils;

public class chFirebaseInstanceIDService extends FirebaseMessagingService {

    protected Context context;

    private void saveToken(String refreshedToken) {
        Context context = this;
        // context is this, which is never null, so the write always runs.
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("push_id", refreshedToken);
            editor.apply();
        }
    }

    @Override
    public void onNewToken(String p){
        AppUtils.log("MyFirebaseIIDService", "Refreshed token: " + p);
        saveToken(p);
    }
}
