/*
 * Exercises the search's "who is near" page in MainActivity, the ViewPager's second item, for a
 * freshly signed-up, logged-in user. With location permissions granted and a GPS fix fed through
 * the shadow LocationManager, the page lists another user who posted a position to
 * location_people.php, with a distance. With both permissions denied, the negative button of the
 * dialog that follows goes back to the first search page when the page was reached from the
 * search. It goes to HomeFragment when MainActivity was started on the nearby list through intent
 * extras.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.etsy.android.grid.StaggeredGridView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.likes.HomeFragment;
import model.UserItem;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** "Who is near" (location_people.php), the second tab of the search, with a position given to the platform. */
@RunWith(RobolectricTestRunner.class)
public class NearbyScreenTest {

    @Before
    public void startSite() {
        // Each test needs the site running before any account is made.
        SiteServer.start();
    }

    /** Home, then the search, then its "who is near" tab. */
    private static MainActivity openNearbyTab() {
        // Waits until the home content is shown before it presses the search button.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until(() -> activity.findViewById(R.id.content) != null && activity.findViewById(R.id.content).isShown());
        activity.findViewById(R.id.btn_search).performClick();
        // Idles the looper so the search screen with its ViewPager is in place before the page is
        // switched.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Runs the work that follows the page switch, such as the permission request the refusal
        // tests read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String distanceOf(StaggeredGridView grid, String name) {
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The grid's adapter can hold items other than UserItem, which are skipped; returns
            // the distance of the first user with that name, or null.
            Object item = adapter.getItem(i);
            if (item instanceof UserItem && name.equals(((UserItem) item).username)) return ((UserItem) item).distance;
        }
        return null;
    }

    @Test
    public void nearbyShowsPeopleWithDistanceFromTheGivenPosition() {
        JSONObject near = Accounts.signUp("Ляйсан", 1, "Казань");
        // Ляйсан reports a GPS position first, so the list has someone to show to the user logged
        // in next.
        Accounts.post("location_people.php", near, "p", "1", "la", "55.7961", "lo", "49.1064", "ltype", "gps");
        Accounts.logIn(Accounts.signUp("Марат", 0, "Казань"));
        // Both permissions are granted before the page opens, so it can use the location at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MainActivity activity = openNearbyTab();
        // The fix lies about 0.7 km from Ляйсан's reported position (0.0061° of latitude and
        // 0.0036° of longitude at about 55.8° north).
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7900);
        here.setLongitude(49.1100);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);

        StaggeredGridView grid = activity.findViewById(R.id.list_profile_thumb);
        // The grid fills after the fix is used and the site answers, so the test waits for her
        // entry.
        Wait.until(() -> distanceOf(grid, "Ляйсан") != null);
        // The distance text must not be empty; it is also the failure message.
        assertTrue(distanceOf(grid, "Ляйсан"), !distanceOf(grid, "Ляйсан").isEmpty());
    }

    @Test
    public void refusingTheLocationPermissionGoesBackToManualSearch() {
        Accounts.logIn(Accounts.signUp("Ринат", 0, "Казань"));
        MainActivity activity = openNearbyTab();
        // Nothing was granted, so opening the page asked for permissions; the shadow keeps that
        // request for the reply below.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both permissions in the request are denied, one result for each.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // The refusal opens an AlertDialog; its negative button is the one tested.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The pager is back on item 0, the manual search.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void refusingItWhereNearbyOpenedFirstGoesBackToTheHomeScreen() {
        Accounts.logIn(Accounts.signUp("Динар", 0, "Казань"));
        Intent near = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("go_location_program_users", 1).putExtra("program_id", 11);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, near).setup().get();
        // Idling runs the start-up work that shows the list and asks for the permissions.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a search page to fall back on, the container now holds HomeFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }
}
