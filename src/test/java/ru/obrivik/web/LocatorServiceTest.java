/*
 * Starts LocatorService with a program id, profile id, update interval and data string. The test
 * then checks the foreground notification and the GPS request interval. It also checks the
 * broadcast carrying each position, and that the site places the user so another account finds her
 * nearby. A receiver registered on the app collects the UPDATE_LOCATION_SERVICE intents into a
 * list the test waits on. Finally a second start command with action_stop_listen must make the
 * service stop itself.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import ru.obrivik.web.service.LocatorService;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** The locator: a foreground service that sends the user's positions to the site until stopped. */
@RunWith(RobolectricTestRunner.class)
public class LocatorServiceTest {

    @Test
    public void locatorRunsInForegroundSendsPositionsAndStops() {
        SiteServer.start();
        JSONObject me = Accounts.logIn(Accounts.signUp("Алсу", 1, "Казань"));
        JSONObject other = Accounts.signUp("Марат", 0, "Казань");
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final List<Intent> positions = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                positions.add(intent);
            }
        }, new IntentFilter("ru.obrivik.web.UPDATE_LOCATION_SERVICE"), Context.RECEIVER_NOT_EXPORTED);

        // Started without program_text, with its own update interval.
        Intent start = new Intent(app, LocatorService.class).putExtra("program_id", 3)
                .putExtra("profile_id", me.optInt("user_id")).putExtra("timeUpdateLocation", 60000).putExtra("data", "radius=1");
        ServiceController<LocatorService> controller = Robolectric.buildService(LocatorService.class, start).create().startCommand(0, 1);
        LocatorService service = controller.get();

        // The foreground notification must use id 100; with no program_text the title is plain "Я
        // на месте" and the first action reads "Кто рядом?".
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Я на месте", shadowOf(notification).getContentTitle().toString());
        assertEquals("Кто рядом?", notification.actions[0].title.toString());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<android.location.LocationRequest> requests = shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER);
        // 60000 was passed as timeUpdateLocation but 30000 is expected, so the extra is not copied
        // as-is into the latest GPS request.
        assertEquals(30000, requests.get(requests.size() - 1).getIntervalMillis());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.7903);
        location.setLongitude(49.1347);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        // Waits until the receiver has stored at least one intent, then compares its Latitude
        // extra with the simulated fix to within 1e-6.
        Wait.until(() -> !positions.isEmpty());
        assertEquals(55.7903, positions.get(0).getDoubleExtra("Latitude", 0), 1e-6);
        // The site now places the user: another user nearby finds her.
        Wait.until(() -> Accounts.post("location_people.php", other, "la", "55.79", "lo", "49.13")
                .toString().contains("\"profile_id\":" + me.optInt("user_id")));

        // withIntent swaps the intent the controller delivers, and startId 2 marks a second start
        // on the same service instance.
        controller.withIntent(new Intent(app, LocatorService.class).setAction("action_stop_listen")).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
