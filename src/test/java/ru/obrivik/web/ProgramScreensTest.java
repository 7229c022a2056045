/*
 * One long test walks through EventActivity, PlaceActivity and ProgramActivity for a new user. It
 * checks the event's title, address and a known member, then joins. It follows the search button
 * into MainActivity and pages through the visitors, then follows the location and member-avatar
 * taps. It then joins place 21 and program 1 and checks the program's search intent and that the
 * join shows to another user. open builds each screen with program_id and waits for its title
 * view.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.likes.SearchFragment;
import model.UserItem2;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** The event, place and program screens, opened with program_id as the lists and profiles open them. */
@RunWith(RobolectricTestRunner.class)
public class ProgramScreensTest {

    /** Opens the screen and waits until its page (holding titleId) is built from the reply. */
    private static <T extends Activity> T open(Class<T> screen, int programId, int titleId) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), screen).putExtra("program_id", programId);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Wait.until(() -> activity.findViewById(titleId) != null);
        return activity;
    }

    @Test
    public void detailShowsItemAndMembersJoinsAndOpensSearchAndMembers() {
        // Started here rather than in a @Before method; this class has a single test.
        SiteServer.start();
        JSONObject alsu = Accounts.signUp("Алсу", 1, "Казань");
        // Алсу joins event 11 before the screen opens, so she should be in the member grid.
        Accounts.post("event.php", alsu, "id", "11", "task", "add");
        for (int i = 0; i < 20; i++) Accounts.post("event.php", Accounts.signUp("Гость", 0, "Казань"), "id", "11", "task", "add"); // a second page
        Accounts.signUp("Ильнур", 0, "Казань"); // not a visitor
        // Logged in last, so the screens run as Марат.
        JSONObject me = Accounts.logIn(Accounts.signUp("Марат", 0, "Казань"));

        EventActivity event = open(EventActivity.class, 11, R.id.event_title);
        assertEquals("Вечер настольных игр", ((TextView) event.findViewById(R.id.event_title)).getText().toString());
        assertEquals("ул. Баумана, 1", ((TextView) event.findViewById(R.id.event_address)).getText().toString());
        GridView members = event.findViewById(R.id.grid_event_users);
        int alsuRow = -1; // other tests may have joined event 11 too
        // Scans the grid adapter for Алсу's profileId; if more than one row matched, the last
        // would be kept.
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            if (((UserItem2) members.getAdapter().getItem(i)).profileId == alsu.optInt("user_id")) alsuRow = i;
        }
        assertTrue(alsuRow >= 0);
        View join = event.findViewById(R.id.btn_event_add);
        assertEquals(View.VISIBLE, join.getVisibility());
        join.performClick();
        // The member view appears after the join reply; the result is RESULT_OK with info_updated
        // 1.
        Wait.until(() -> event.findViewById(R.id.event_user_member).getVisibility() == View.VISIBLE);
        ShadowActivity shadow = shadowOf(event);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(1, shadow.getResultIntent().getIntExtra("info_updated", 0));

        event.findViewById(R.id.event_btn_search).performClick();
        Intent search = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1, search.getIntExtra("go_search_program_users", 0));
        assertEquals(11, search.getIntExtra("program_id", 0));
        // The started intent is handed to a new MainActivity, which opens the visitor search.
        MainActivity visitors = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        LikesSupport.waitText(visitors, SearchFragment.class, "Поиск по посетителям мероприятия");
        SearchFragment found = LikesSupport.find(visitors.getSupportFragmentManager(), SearchFragment.class);
        ListView list = found.getView().findViewById(R.id.list_search);
        // Read after Марат joined, so the count includes him; with the 20 guests and Алсу it is at
        // least 22.
        int visitorCount = Accounts.post("event.php", me, "id", "11").optJSONArray("program_users").length();
        // The first page holds 20 names.
        Wait.until(() -> SearchScreensTest.names(list).size() == 20);
        // With 20 first visible and 5 visible, the last visible index reaches the total of 25.
        found.onScroll(list, 20, 5, 25); // scrolled to the end; page 2 is sent without the event's query
        // After page 2 the list holds every visitor event.php reports.
        Wait.until(() -> SearchScreensTest.names(list).size() == visitorCount);
        event.findViewById(R.id.event_btn_location2).performClick();
        Intent nearby = shadow.getNextStartedActivity();
        assertEquals(1, nearby.getIntExtra("go_location_program_users", 0));
        assertEquals(11, nearby.getIntExtra("program_id", 0));
        // The avatar of Алсу's grid row opens ProfileActivity with her user_id.
        members.getAdapter().getView(alsuRow, null, members).findViewById(R.id.image).performClick();
        Intent profile = shadow.getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(alsu.optInt("user_id"), profile.getIntExtra("profile_id", 0));

        PlaceActivity place = open(PlaceActivity.class, 21, R.id.place_title);
        assertEquals("Кофейня у реки", ((TextView) place.findViewById(R.id.place_title)).getText().toString());
        place.findViewById(R.id.btn_place_add).performClick();
        // Joining place 21 brings up its member view, as with the event.
        Wait.until(() -> place.findViewById(R.id.place_user_member).getVisibility() == View.VISIBLE);

        ProgramActivity program = open(ProgramActivity.class, 1, R.id.program_title);
        assertEquals("Знакомство по интересам", ((TextView) program.findViewById(R.id.program_title)).getText().toString());
        program.findViewById(R.id.btn_program_add).performClick();
        Wait.until(() -> program.findViewById(R.id.program_user_member).getVisibility() == View.VISIBLE);
        // The search menu item starts a screen carrying program_id 1.
        shadowOf(program).clickMenuItem(R.id.search);
        Intent programSearch = shadowOf(program).getNextStartedActivity();
        assertEquals(1, programSearch.getIntExtra("program_id", 0));
        // Read as Алсу, the program's reply includes Марат, so the join is stored on the site.
        assertTrue(Accounts.post("program.php", alsu, "program_id", "1").toString().contains("Марат"));
    }
}
