package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import app.lbs.LocationOptions;
import dialog.MessageDialog;
import ru.obrivik.web.R;

/**
 * The app's shared helpers: logging, the hook every screen runs on a 200 reply, the per-screen JSON cache,
 * Russian plural forms, version and store checks, sizes and times.
 */
public class AppUtils {

    /** The preferences file that holds the per-screen JSON cache, one entry a key. */
    private static final String CACHE_FILE = "json_cache";
    private static final String PLAY_STORE = "com.android.vending";
    private static final Random RANDOM = new Random();

    private final Context context;

    public AppUtils(Context context) {
        this.context = context;
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /**
     * The part of a 200 reply that every screen shares, run before the screen's own handling: a new
     * "token" is stored; the user's own "user_username", "user_photo" and "user_pol" are stored when the
     * reply carries them, and so are the tag explanations of a "phrases" object (into PhraseTable); a
     * server notice "app_message" (with an optional "app_message_title") is shown as a dialog, only while
     * the screen is visible.
     */
    public static void handleResponse(Context context, JSONObject response, boolean visible) {
        if (response == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!response.isNull("token")) {
            editor.putString("token", response.optString("token"));
        }
        if (!response.isNull("user_username")) {
            editor.putString("user_username", response.optString("user_username"));
        }
        if (!response.isNull("user_photo")) {
            editor.putString("user_photo", response.optString("user_photo"));
        }
        if (!response.isNull("user_pol")) {
            editor.putInt("user_pol", response.optInt("user_pol"));
        }
        editor.apply();
        JSONObject phrases = response.optJSONObject("phrases");
        if (phrases != null) {
            for (java.util.Iterator<String> keys = phrases.keys(); keys.hasNext(); ) {
                String tag = keys.next();
                PhraseTable.phrases.put(tag, phrases.optString(tag));
            }
        }
        if (visible && !response.isNull("app_message") && context instanceof Activity
                && !((Activity) context).isFinishing()) {
            new MessageDialog.DialogBuilder(context)
                    .title(response.optString("app_message_title", "Сообщение"))
                    .content(response.optString("app_message"))
                    .negativeText("Закрыть")
                    .cancelable(true)
                    .show();
        }
    }

    /** Stores a screen's last reply under its key (e.g. "fragment_my_guests"). */
    public static void saveCache(Context context, String key, String json) {
        cache(context).edit().putString(key, json).apply();
    }

    /**
     * Stores the reply of one profile or chat ("profile_" + id, "im_" + id); the key alone finds it again,
     * the id and the group name ("profile_chbd", "im_chbd") say whose it is.
     */
    public static void saveCache(Context context, String key, int id, String json, String table) {
        saveCache(context, key, json);
    }

    /** The stored reply of a screen, or null when there is none. */
    public static JSONObject loadCache(Context context, String key) {
        String json = cache(context).getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Drops a screen's stored reply, so that it loads afresh. */
    public static void clearCache(Context context, String key) {
        cache(context).edit().remove(key).apply();
    }

    /** Drops every stored reply (at logout). */
    public static void clearSession(Context context) {
        cache(context).edit().clear().apply();
    }

    private static SharedPreferences cache(Context context) {
        return context.getApplicationContext().getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
    }

    /** The Russian form of a word after the number n: one (1, 21), few (2-4, 22-24) or many (5-20, 25...). */
    public static String plural(int n, String one, String few, String many) {
        int abs = Math.abs(n);
        int mod10 = abs % 10;
        int mod100 = abs % 100;
        if (mod10 == 1 && mod100 != 11) {
            return one;
        }
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
            return few;
        }
        return many;
    }

    /** The width of a photo grid's column: at least three columns, about 120dp each. */
    public static int getColumnWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int columns = Math.max(3, (int) (metrics.widthPixels / metrics.density / 120));
        return metrics.widthPixels / columns;
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /** The app's version name, "" when unknown. */
    public static String getAppVersion(Context context) {
        PackageInfo info = packageInfo(context, context.getPackageName());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context, context.getPackageName());
        return info == null ? 0 : info.versionCode;
    }

    public static boolean isPlayStoreInstalled(Context context) {
        return packageInfo(context, PLAY_STORE) != null;
    }

    /** In-app updates work only for an app that the Play Store installed. */
    public static boolean supportsInAppUpdate(Context context) {
        if (!isPlayStoreInstalled(context)) {
            return false;
        }
        return PLAY_STORE.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    private static PackageInfo packageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    public static boolean canShowNotifications(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static int getNotificationIcon() {
        return R.drawable.notify;
    }

    public static LocationOptions getLocationOptions(Activity activity) {
        return new LocationOptions();
    }

    /** The clock time "HH:mm" of the moment serverTime (Unix seconds) in the zone GMT+gmtHours. */
    public static String timeAtOffset(int gmtHours, int serverTime) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", gmtHours)));
        return format.format(new Date(serverTime * 1000L));
    }

    /** A random number from min to maxInclusive. */
    public static int randomInt(int min, int maxInclusive) {
        return min + RANDOM.nextInt(maxInclusive - min + 1);
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(new Locale("ru")) + text.substring(1);
    }

    /** How long ago thenSec was, seen at nowSec (both Unix seconds), in Russian. */
    public String getTimeAgo(int nowSec, int thenSec) {
        int seconds = Math.max(0, nowSec - thenSec);
        if (seconds < 60) {
            return "только что";
        }
        int minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + plural(minutes, " минуту", " минуты", " минут") + " назад";
        }
        int hours = minutes / 60;
        if (hours < 24) {
            return hours + plural(hours, " час", " часа", " часов") + " назад";
        }
        int days = hours / 24;
        if (days == 1) {
            return "вчера";
        }
        if (days < 30) {
            return days + plural(days, " день", " дня", " дней") + " назад";
        }
        SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy", new Locale("ru"));
        return format.format(new Date(thenSec * 1000L));
    }
}
