/*
 * Checks that a profile visit appears on the notifications screen. One account signs up and logs
 * in, a second account opens the first one's profile through profile.php, and then NotifyActivity
 * is built and polled until its list holds an item from the visitor. The @Before method starts the
 * local site server before each test. The lists helper scans the list's adapter for a NotifyItem
 * whose title starts with the given prefix.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import model.NotifyItem;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** The notifications screen (notify.php), opened from the home screen and the profile. */
@RunWith(RobolectricTestRunner.class)
public class NotifyScreenTest {

    @Before
    public void startSite() {
        SiteServer.start();
    }

    /**
     * Walks the adapter's positions rather than the visible child views, so items scrolled off
     * screen still count. Entries that are not NotifyItem are skipped. An empty adapter returns
     * false, so Wait.until keeps asking.
     */
    private static boolean lists(ListView list, String start) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof NotifyItem && ((NotifyItem) item).title.startsWith(start)) return true;
        }
        return false;
    }

    @Test
    public void notificationsListWhoVisitedTheUser() {
        JSONObject me = Accounts.logIn(Accounts.signUp("Нияз", 0, "Казань"));
        // The second account is passed to Accounts.post, so the profile.php request is made for it
        // rather than for the account logged in above.
        Accounts.post("profile.php", Accounts.signUp("Регина", 1, "Казань"), "user_id", me.optString("user_id"));

        NotifyActivity activity = Robolectric.buildActivity(NotifyActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_notify);
        Wait.until(() -> lists(list, "Регина"));
        // Once the list has filled, the screen's content view must be showing as well.
        assertTrue(activity.findViewById(R.id.content).isShown());
    }
}
