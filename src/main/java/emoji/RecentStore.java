package emoji;

import android.content.Context;
import android.content.SharedPreferences;

import emoji2.Emoji;

import java.util.ArrayList;

/**
 * The recently picked emojis, newest first, kept in the app's preferences (key "emoji_recent")
 * so that they are there on the next start. One store per process.
 */
public class RecentStore extends ArrayList<Emoji> {
    private static final String PREFS = "emoji_recent";
    private static final int MAX = 40;
    private static RecentStore instance;

    private final Context context;

    private RecentStore(Context context) {
        this.context = context.getApplicationContext();
        String saved = prefs().getString("recents", "");
        for (String value : saved.split("~")) {
            if (!value.isEmpty()) {
                add(new Emoji(value));
            }
        }
    }

    public static synchronized RecentStore get(Context context) {
        if (instance == null) {
            instance = new RecentStore(context);
        }
        return instance;
    }

    /** Puts the emoji first, drops the oldest beyond the limit and saves the list. */
    public void push(Emoji emoji) {
        remove(emoji);
        add(0, emoji);
        while (size() > MAX) {
            remove(size() - 1);
        }
        StringBuilder saved = new StringBuilder();
        for (Emoji e : this) {
            if (saved.length() > 0) {
                saved.append('~');
            }
            saved.append(e.getValue());
        }
        prefs().edit().putString("recents", saved.toString()).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
