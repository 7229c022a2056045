/*
 * Calls the push service methods directly, as Firebase would, and checks the results in
 * Robolectric's notification manager and the default preferences. A data-only push becomes
 * notification 1 on a channel set by melody_notify and device_vibro_off; tapping it opens
 * MainActivity at a fragment chosen by the push type. While MyApplication holds a chat count (7
 * here), message pushes are not shown but like pushes are. New tokens from either service are
 * stored as push_id.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The push service as Firebase drives it: messages received and new tokens. */
@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {

    private static RemoteMessage push(String type) {
        // A data-only message whose type is the argument, with fixed title, text and sound "1".
        return new RemoteMessage.Builder("42@fcm.googleapis.com")
                .addData("type", type)
                .addData("title", "Новое сообщение")
                .addData("message", "Привет!")
                .addData("sound", "1")
                .build();
    }

    @Test
    public void pushShowsNotificationWithChosenMelodyAndOpensListUnlessChatIsOpen() {
        Context context = ApplicationProvider.getApplicationContext();
        // With these two settings the notification is expected on notify_tat4_novibro, whose sound
        // is raw notify_tat4 and which does not vibrate.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("melody_notify", 2).putInt("device_vibro_off", 1).apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // setupService creates the service before its callbacks are called directly.
        chFirebaseMessagingService service = Robolectric.setupService(chFirebaseMessagingService.class);

        service.onMessageReceived(push("msg"));

        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(notification);
        assertEquals("Новое сообщение", shadowOf(notification).getContentTitle().toString());
        assertEquals("Привет!", shadowOf(notification).getContentText().toString());
        assertEquals("notify_tat4_novibro", notification.getChannelId());
        NotificationChannel channel = manager.getNotificationChannel("notify_tat4_novibro");
        assertEquals(Uri.parse("android.resource://ru.obrivik.web/" + R.raw.notify_tat4), channel.getSound());
        assertFalse(channel.shouldVibrate());
        // The saved intent behind the notification's PendingIntent is what a tap would start.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // A push of type msg opens the MY_MSG fragment.
        assertEquals("MY_MSG", opened.getStringExtra("FRAGMENT_OPEN"));

        // With a chat open, message pushes stay silent; others still show.
        manager.cancelAll();
        ((MyApplication) context).setChatCount(7);
        service.onMessageReceived(push("msg"));
        // The manager was cleared above, so an absent notification 1 means the msg push posted
        // nothing.
        assertNull(shadowOf(manager).getNotification(1));
        service.onMessageReceived(push("likes"));
        Intent likes = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        // A likes push still posts, with FRAGMENT_OPEN set to MY_LIKES.
        assertEquals("MY_LIKES", likes.getStringExtra("FRAGMENT_OPEN"));
    }

    @Test
    public void newPushTokenIsStoredAsPushId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext());

        Robolectric.setupService(chFirebaseMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", prefs.getString("push_id", null));

        Robolectric.setupService(chFirebaseInstanceIDService.class).onNewToken("token-2");
        // The second service writes the same push_id key, replacing token-1.
        assertEquals("token-2", prefs.getString("push_id", null));
    }
}
