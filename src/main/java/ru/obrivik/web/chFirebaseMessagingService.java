/*
 * Turns Firebase Cloud Messaging data messages into one system notification that opens
 * MainActivity on a section chosen by the payload's "type". onMessageReceived filters incoming
 * messages. showNotification picks the target screen, sound and channel from preferences and the
 * payload, and on Android O and later createChannel registers that channel first. Every
 * notification uses the same id, so a new one replaces the previous one, and the launcher badge is
 * set to 1. onNewToken stores tokens under "push_id", the key chFirebaseInstanceIDService also
 * writes.
 */
package ru.obrivik.web;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.util.BadgeCounter;
import app.util.AppUtils;

import java.util.Map;

public class chFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The id is fixed, so each notify call replaces the notification already shown instead of
     * adding another.
     */
    private final int notificationId = 1;
    SharedPreferences prefs;
    private NotificationManager notificationManager;

    @SuppressLint("NewApi")
    private void createChannel(NotificationManager notificationManager, Context context,
                               String channelId_param, Uri soundUri) {

        // Sound and vibration settings apply only when a channel is created. The channel id
        // therefore carries the melody and the nosound/novibro choices, so each combination gets
        // its own channel.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        String name = "Channel Name: " + channelId_param;
        // An existing channel is returned as is, and none of the settings below are applied to it
        // again.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId_param);
        // If the notification channel has been already created don't create it one more time
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(channelId_param, name, importance);
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


            // The id is matched by substring. For example, "notify_nosound_novibro" gets no sound
            // and no vibration, while "notify_tat5" gets soundUri with notification audio
            // attributes and vibration.
            if (!channelId_param.contains("nosound")) {
                AudioAttributes att = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                notificationChannel.setSound(soundUri, att);
            } else {
                notificationChannel.setSound(null, null);
            }
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(!channelId_param.contains("novibro"));
            // The pattern alternates off and on times: wait 1000 ms, vibrate 1000 ms, then wait
            // 1000 ms.
            if (!channelId_param.contains("novibro"))
                notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000});
            notificationManager.createNotificationChannel(notificationChannel);

            AppUtils.log("mChannel", notificationChannel.toString());
        }
    }

    private void showNotification(Map<String, String> data) {

        int current_melody;

        AppUtils.log("showNotify", data.toString());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "melody_notify" defaults to 0, which falls to the default branch of the switch below.
        current_melody = prefs.getInt("melody_notify", 0);

        // A payload without "type" produces no notification at all.
        if (data.get("type") != null) {

            String type = data.get("type");

            if (type != null) {
                // "msg", "guests" and "likes" set the FRAGMENT_OPEN extra and clear the matching
                // cache entry through AppUtils.clearCache. "toto" only sets the extra. Any other
                // type opens MainActivity with no extra.
                Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                if (type.equals("msg")) {
                    notificationIntent.putExtra("FRAGMENT_OPEN", "MY_MSG");
                    AppUtils.clearCache(getApplicationContext(), "fragment_my_msg");
                } else if (type.equals("guests"))
                {
                    notificationIntent.putExtra("FRAGMENT_OPEN", "MY_GUESTS");
                    AppUtils.clearCache(getApplicationContext(), "fragment_my_guests");
                }
                else if (type.equals("likes")) {
                    notificationIntent.putExtra("FRAGMENT_OPEN", "MY_LIKES");
                    AppUtils.clearCache(getApplicationContext(), "fragment_my_likes");
                }
                else if (type.equals("toto")) {
                    notificationIntent.putExtra("FRAGMENT_OPEN", "TOTO");
                }
                // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity is brought to the top
                // and given this intent, and any activities above it are removed.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                int soundId = -1;
                String name_channel_id = "notify_tat3";

                // Values 1 to 8 pick raw sounds notify_tat3 to notify_tat10 on channels of the
                // same name. 9 picks the system sound on "notify_default", and any other value,
                // including 0, picks notify_tat2. For example, 3 gives R.raw.notify_tat5 and
                // "notify_tat5".
                switch (current_melody) {
                    case 1:
                        soundId = R.raw.notify_tat3;
                        name_channel_id = "notify_tat3";
                        break;
                    case 2:
                        soundId = R.raw.notify_tat4;
                        name_channel_id = "notify_tat4";
                        break;
                    case 3:
                        soundId = R.raw.notify_tat5;
                        name_channel_id = "notify_tat5";
                        break;
                    case 4:
                        soundId = R.raw.notify_tat6;
                        name_channel_id = "notify_tat6";
                        break;
                    case 5:
                        soundId = R.raw.notify_tat7;
                        name_channel_id = "notify_tat7";
                        break;
                    case 6:
                        soundId = R.raw.notify_tat8;
                        name_channel_id = "notify_tat8";
                        break;
                    case 7:
                        soundId = R.raw.notify_tat9;
                        name_channel_id = "notify_tat9";
                        break;
                    case 8:
                        soundId = R.raw.notify_tat10;
                        name_channel_id = "notify_tat10";
                        break;
                    case 9:
                        soundId = -1;
                        name_channel_id = "notify_default";
                        break;
                    default:
                        soundId = R.raw.notify_tat2;
                        name_channel_id = "notify_tat2";
                        break;
                }

                Uri sound_uri;
                // -1, set only by case 9, means the system default notification sound. Otherwise
                // the raw resource is addressed through an android.resource URI built from this
                // package and the resource id.
                if (soundId == -1)
                    sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                else
                    sound_uri = Uri.parse("android.resource://ru.obrivik.web/" + soundId);

                PendingIntent pendingIntent;
                // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so
                // the newest extras are used. On R and later the intent is also marked immutable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                            notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                            notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                notificationManager = (NotificationManager)
                        getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification;

                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= Build.VERSION_CODES.O) {

                    // A missing "sound" or "0" replaces the melody channel with "notify_nosound".
                    // "_novibro" is then appended when "device_vibro_off" is 1. For example,
                    // melody 2, sound "1" and vibro off give "notify_tat4_novibro".
                    if (data.get("sound") == null)
                        name_channel_id = "notify_nosound";
                    else if (data.get("sound").equals("0"))
                        name_channel_id = "notify_nosound";

                    if (prefs.getInt("device_vibro_off", 0) == 1)
                        name_channel_id += "_novibro";

                    AppUtils.log("name_channel_id", name_channel_id);

                    // The channel must exist before a notification is posted to it on O and later,
                    // so it is created or looked up here on every message.
                    createChannel(notificationManager, this, name_channel_id, sound_uri);

                    NotificationCompat.Builder b = new NotificationCompat.Builder(this, name_channel_id);
                    b.setContentIntent(pendingIntent)
                            .setSmallIcon(AppUtils.getNotificationIcon())
                            .setLargeIcon(BitmapFactory.decodeResource(this.getApplication().getResources(),
                                    R.mipmap.ic_launcher))
                            .setTicker(data.get("title"))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setChannelId(name_channel_id)
                            .setContentTitle(data.get("title"))
                            .setContentText(data.get("message"));
                    notification = b.build();
                } else {
                    // Below O there are no channels, so vibration and sound are set on the
                    // notification itself. Sound plays only when "sound" is exactly "1".
                    NotificationCompat.Builder b = new NotificationCompat.Builder(this);
                    b.setContentIntent(pendingIntent)
                            .setSmallIcon(AppUtils.getNotificationIcon())
                            .setLargeIcon(BitmapFactory.decodeResource(this.getApplication().getResources(),
                                    R.mipmap.ic_launcher))
                            .setTicker(data.get("title"))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setContentTitle(data.get("title"))
                            .setContentText(data.get("message"));
                    if (prefs.getInt("device_vibro_off", 0) == 0)
                        b.setVibrate(new long[]{1000, 1000, 1000});

                    if ((data.get("sound") != null) && data.get("sound").equals("1"))
                        b.setSound(sound_uri);

                    notification = b.build();
                }
                // The blue LED fields and the show-lights and auto-cancel flags are set on the
                // built notification in both branches.
                notification.ledARGB = Color.BLUE;
                notification.ledOffMS = 0;
                notification.ledOnMS = 1;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(notificationId, notification);
                // The badge is set to 1, not incremented, however many messages have arrived.
                BadgeCounter.setCount(this, 1);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Only the data map can lead to showNotification; a notification payload is only
            // logged further down.
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            // A message push is not shown while a chat is open: the chat shows it itself.
            if (AppUtils.canShowNotifications(this)
                    && !("msg".equals(remoteMessage.getData().get("type"))
                    && ((MyApplication) getApplication()).getChatCount() != 0))
                showNotification(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    @Override
    public void onNewToken(String newToken) {

        AppUtils.log("FirstLoadActivity newToken", newToken);

        // This writes the same "push_id" key as chFirebaseInstanceIDService, so whichever service
        // gets the token, the stored value is the newest one.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("push_id", newToken);
        editor.apply();
    }
}
