/*
 * Checks the place and event screens beyond a simple join. A user who already joined place 21 sees
 * the member view, can open the who-is-near screen and can leave; an unknown event id closes
 * EventActivity. open builds a screen with program_id, and shown tests that a view exists and is
 * visible. member asks place.php, as another user, whether a user's profile id appears in the
 * reply.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** The branches of the place and event screens beside a plain join: a member's view, leaving, a missing item. */
@RunWith(RobolectricTestRunner.class)
public class ProgramMembershipTest {

    @Before
    public void startSite() {
        SiteServer.start();
    }

    private static <T extends Activity> T open(Class<T> screen, int programId) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), screen).putExtra("program_id", programId);
        // setup() runs the whole start-up; the screen's data arrives later, so tests wait on
        // views.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static boolean member(int programId, JSONObject viewer, JSONObject user) {
        // Matches the raw JSON text; the trailing comma keeps user 2 from matching
        // "profile_id":21.
        return Accounts.post("place.php", viewer, "id", String.valueOf(programId))
                .toString().contains("\"profile_id\":" + user.optInt("user_id") + ",");
    }

    @Test
    public void placeMemberOpensWhoIsNearAndLeaves() {
        JSONObject other = Accounts.signUp("Айгуль", 1, "Казань");
        JSONObject me = Accounts.logIn(Accounts.signUp("Ильдар", 0, "Казань"));
        // Joined through the site before the screen opens, so it must start in the member state.
        Accounts.post("place.php", me, "id", "21", "task", "add");
        PlaceActivity place = open(PlaceActivity.class, 21);

        // The remove button appearing marks the member view as loaded.
        Wait.until(() -> shown(place, R.id.btn_place_remove));
        assertEquals("Кофейня у реки", ((TextView) place.findViewById(R.id.place_title)).getText().toString());
        assertTrue(shown(place, R.id.place_user_member));
        assertTrue(shown(place, R.id.layout_place_ontime));

        place.findViewById(R.id.place_btn_location).performClick();
        Intent near = shadowOf(place).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), near.getComponent().getClassName());
        // Who-is-near goes through MainActivity with go_location_program_users 1 and the place's
        // id.
        assertEquals(1, near.getIntExtra("go_location_program_users", 0));
        assertEquals(21, near.getIntExtra("program_id", 0));

        // Checked from the other user's view both before and after leaving.
        assertTrue(member(21, other, me));
        place.findViewById(R.id.btn_place_remove).performClick();
        Wait.until(() -> shown(place, R.id.btn_place_add));
        assertFalse(shown(place, R.id.place_user_member));
        // Leaving sets info_updated 1 in the screen's result intent.
        assertEquals(1, shadowOf(place).getResultIntent().getIntExtra("info_updated", 0));
        assertFalse(member(21, other, me));
    }

    @Test
    public void missingEventClosesTheScreen() {
        Accounts.logIn(Accounts.signUp("Роза", 1, "Казань"));
        // No event 999 is expected on the site; the screen finishing is the only check.
        EventActivity event = open(EventActivity.class, 999);

        Wait.until(event::isFinishing);
    }
}
