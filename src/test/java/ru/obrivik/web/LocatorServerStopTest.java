/*
 * Starts LocatorService with location permission granted and a logged-in account, then deletes
 * that account on the site and feeds one GPS fix. The service's handling of the site's answer must
 * end with it stopping itself. Wait.until polls isStoppedBySelf because the position upload and
 * the site's reply happen after simulateLocation returns.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import ru.obrivik.web.service.LocatorService;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** The site ends the locator: once the account is deleted, its next position is answered with stop_service. */
@RunWith(RobolectricTestRunner.class)
public class LocatorServerStopTest {

    @Test
    public void locatorStopsWhenTheSiteAnswersStopService() {
        SiteServer.start();
        JSONObject me = Accounts.logIn(Accounts.signUp("Динара", 1, "Казань"));
        Application app = ApplicationProvider.getApplicationContext();
        // Permission is granted before the service is created so it can register for GPS updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent start = new Intent(app, LocatorService.class).putExtra("program_id", 21)
                .putExtra("profile_id", me.optInt("user_id")).putExtra("program_text", "в месте «Кофейня у реки»");
        // create followed by startCommand with flags 0 and startId 1 runs the service's lifecycle
        // the way a real start delivers the intent.
        ServiceController<LocatorService> controller = Robolectric.buildService(LocatorService.class, start).create().startCommand(0, 1);
        LocatorService service = controller.get();
        // The service must still be running before the account is deleted; otherwise the final
        // check would prove nothing.
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The account is deleted on the site; its session ends, the service signs in again with the
        // stored credentials and the site answers stop_service.
        Accounts.post("my_account_delete.php", me, "delete_reason", "1");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.79);
        location.setLongitude(49.12);
        location.setTime(System.currentTimeMillis());
        // A single simulated fix is enough to make the service send a position and get the stop
        // answer.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        Wait.until(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
