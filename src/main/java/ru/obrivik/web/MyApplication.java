package ru.obrivik.web;

import android.app.Application;

/** The app's Application: it knows which chat is open (the partner's user id, 0 when none). */
public class MyApplication extends Application {

    private int chatCount;

    public void setChatCount(int userId) {
        this.chatCount = userId;
    }

    public int getChatCount() {
        return chatCount;
    }
}
