/*
 * Checks the events, places and programs lists that MainActivity opens from its drawer, against
 * SiteServer. show builds the hub, opens the named section and asserts the toolbar title. rowOf
 * scans the adapter for a ProgramItem with the given title, and waitForRow waits for that row and
 * builds its view through the adapter. Tests click row buttons and inspect the activity started
 * for result or the fragment put into R.id.container. One test reopens the events list after a
 * membership change to check the refreshed items and their section dividers.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.likes.SearchTabsFragment;
import model.ProgramItem;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.EventDay;
import server.SiteServer;

/** The events, places and programs lists (events.php, places.php, programs.php), opened from the hub's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ProgramListsTest {

    @Before
    public void startSite() {
        // Started before every test; the first events test also uses the return value of a second
        // start.
        SiteServer.start();
    }

    /** The hub with the list opened from its drawer, under the section's title. */
    private static MainActivity show(String section) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After the drawer switch, the toolbar title must equal the section name.
        LikesSupport.drawerSection(activity, section);
        assertEquals(section, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        return activity;
    }

    /**
     * Returns -1 when the adapter is null or no ProgramItem has the title; items of other types
     * are skipped.
     */
    private static int rowOf(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ProgramItem && title.equals(((ProgramItem) item).title)) return i;
        }
        return -1;
    }

    /**
     * The row view comes from the adapter's getView, with recycled as the convert view; every
     * caller passes null, so each row is built afresh.
     */
    private static View waitForRow(ListView list, String title, View recycled) {
        Wait.until(() -> rowOf(list, title) >= 0);
        return list.getAdapter().getView(rowOf(list, title), recycled, list);
    }

    @Test
    public void eventRowsOpenTheEventAndWhoIsNearForTheOnesTheUserAttends() throws Exception {
        // Accounts.logIn returns the user object, which the event.php calls below post as.
        JSONObject me = Accounts.logIn(Accounts.signUp("Булат", 0, "Казань"));
        Accounts.post("event.php", me, "task", "add", "program_id", "11");
        Accounts.post("event.php", me, "task", "add", "program_id", "12"); // joined too, but its day is still to come
        // Only event 11 is passed to EventDay.today, so of the two joined events only its row
        // should show the on-time layout.
        EventDay.today(SiteServer.start(), 11);
        MainActivity activity = show("Мероприятия");
        ListView list = activity.findViewById(R.id.list_events);

        View attended = waitForRow(list, "Вечер настольных игр", null);
        assertEquals(View.VISIBLE, attended.findViewById(R.id.layout_event_ontime).getVisibility());
        View other = waitForRow(list, "Лыжная прогулка", null);
        // Лыжная прогулка is event 12 (see the intent check below): joined, but not today, so its
        // on-time layout is GONE.
        assertEquals(View.GONE, other.findViewById(R.id.layout_event_ontime).getVisibility());
        other.findViewById(R.id.btn_event).performClick();
        // The row button starts EventActivity for result with the event's program_id.
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EventActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(12, detail.intent.getIntExtra("program_id", 0));

        // The location button on the attended row swaps the container fragment; idling the looper
        // runs that change before it is read.
        waitForRow(list, "Вечер настольных игр", null).findViewById(R.id.event_btn_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(SearchTabsFragment.class, shown.getClass());
        assertEquals(1, shown.getArguments().getInt("section_number"));
        // The fragment's arguments carry section 1 and a query string naming event 11 alone.
        assertEquals("single=1&opt=1&programs[]=11", shown.getArguments().getString("data"));
    }

    @Test
    public void eventsChangedSinceTheCachedListComeBackWithTheirCityAndRegionSections() {
        JSONObject me = Accounts.logIn(Accounts.signUp("Айдар", 0, "Казань"));
        waitForRow(show("Мероприятия").findViewById(R.id.list_events), "Лыжная прогулка", null); // page 1 cached
        Accounts.post("event.php", me, "task", "add", "program_id", "12"); // joined on the site meanwhile

        // A second hub opens the events list again after the site-side join, so the list has a
        // cached copy to compare against.
        ListView list = show("Мероприятия").findViewById(R.id.list_events);
        // The join is visible only once the refreshed item reports userMember 1; the cached page 1
        // alone would not show it.
        Wait.until(() -> rowOf(list, "Лыжная прогулка") >= 0
                && ((ProgramItem) list.getAdapter().getItem(rowOf(list, "Лыжная прогулка"))).userMember == 1);
        int dividers = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items with viewType 1 are the section dividers, not events.
            if (item instanceof ProgramItem && ((ProgramItem) item).viewType == 1) dividers++;
        }
        assertEquals(3, dividers); // in the city, from the region, other events
        // The event unchanged since the cache still appears beside the refreshed one.
        assertTrue(rowOf(list, "Вечер настольных игр") >= 0);
    }

    @Test
    public void placeAndProgramRowsOpenTheirScreens() {
        Accounts.logIn(Accounts.signUp("Ильгиз", 0, "Казань"));
        MainActivity places = show("Места");
        waitForRow(places.findViewById(R.id.list_places), "Кофейня у реки", null).findViewById(R.id.btn_place).performClick();
        ShadowActivity.IntentForResult place = shadowOf(places).getNextStartedActivityForResult();
        assertEquals(PlaceActivity.class.getName(), place.intent.getComponent().getClassName());
        // Place rows pass their id as program_id too; Кофейня у реки is 21.
        assertEquals(21, place.intent.getIntExtra("program_id", 0));

        MainActivity programs = show("Программы");
        waitForRow(programs.findViewById(R.id.list_programs), "Серьезные отношения", null).findViewById(R.id.btn_program).performClick();
        ShadowActivity.IntentForResult program = shadowOf(programs).getNextStartedActivityForResult();
        assertEquals(ProgramActivity.class.getName(), program.intent.getComponent().getClassName());
        // Серьезные отношения opens ProgramActivity with program_id 2.
        assertEquals(2, program.intent.getIntExtra("program_id", 0));
    }
}
