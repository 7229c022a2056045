package ru.obrivik.web;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * The app's Application: it starts Firebase (settings in values/google_services.xml) and knows which
 * chat is open (the partner's user id, 0 when none).
 */
public class MyApplication extends Application {

    private int chatCount;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    public void setChatCount(int userId) {
        this.chatCount = userId;
    }

    public int getChatCount() {
        return chatCount;
    }
}
