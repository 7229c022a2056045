/*
 * Drives the people search and its filter screen under Robolectric against the local site, with
 * accounts made through Accounts before any screen opens. Each test builds its screen, then calls
 * Wait so the paused main looper runs the HTTP callbacks until the list, the screen or the stored
 * filter reaches the expected state. The first test goes from the home screen to the search list,
 * to the filter screen through a started-for-result intent, back to the list and then into a row.
 * The other tests open FilterSearchActivity alone and read back what the site stored through
 * search_filter.php.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.adapter.SearchResultAdapter;
import model.SearchProfile;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** Manual search (search_people.php) with its filter screen, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {

    /**
     * Runs before every test, because the accounts below are posted straight to the site, so it
     * must be up before the first signUp.
     */
    @Before
    public void startSite() {
        SiteServer.start();
    }

    /**
     * Builds MainActivity through its full lifecycle, then idles the looper until the content view
     * is shown, which the tests take as the home screen having loaded.
     */
    private static MainActivity openHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until(() -> activity.findViewById(R.id.content) != null && activity.findViewById(R.id.content).isShown());
        return activity;
    }

    /**
     * Reads the usernames from the adapter rather than from drawn rows, so off-screen results
     * count too. The list carries a header (the filter entry), so its adapter is a
     * HeaderViewListAdapter wrapping the SearchResultAdapter, and the cast depends on that header
     * being there.
     */
    static List<String> names(ListView list) {
        SearchResultAdapter adapter = (SearchResultAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((SearchProfile) adapter.getItem(i)).username);
        }
        return names;
    }

    @Test
    public void searchShowsPeopleTheFilterNarrowsThemAndARowOpensTheProfile() {
        // Six accounts: a woman in Kazan, a Kazan man, a woman in Naberezhnye Chelny with ish_cel
        // set to 1, a woman in Moscow, a Kazan woman seeking ages 18 to 30, and the searcher, a
        // Kazan man logged in last so the stored token is his.
        Accounts.signUp("Гузель", 1, "Казань");
        Accounts.signUp("Ильнур", 0, "Казань");
        Accounts.post("my_profedit.php", Accounts.signUp("Миляуша", 1, "Набережные Челны"), "task", "dosave_ish", "ish_cel", "1");
        Accounts.signUp("Снежана", 1, "Москва");
        Accounts.post("my_profedit.php", Accounts.signUp("Эвелина", 1, "Казань"), "task", "dosave_ish", "ish_vozrastot", "18", "ish_vozrastdo", "30");
        Accounts.logIn(Accounts.signUp("Айдар", 0, "Казань"));
        MainActivity activity = openHome();
        activity.findViewById(R.id.btn_search).performClick();
        // Idles once so the click's work runs before the list view is looked up; the results
        // themselves arrive later and are waited for.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list_search);
        // Without a filter, every other account is expected, the man included.
        Wait.until(() -> names(list).contains("Гузель"));
        assertTrue(names(list).containsAll(Arrays.asList("Ильнур", "Снежана", "Эвелина")));

        // The filter from the list header: women of my region who seek my age (36), goals ticked 2 then 1, saved.
        list.findViewById(R.id.txt_search_filter).performClick();
        // The header's filter entry starts FilterSearchActivity for a result, and Robolectric only
        // records that start, so the test builds the screen itself from the recorded intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilterSearchActivity.class.getName(), request.intent.getComponent().getClassName());
        FilterSearchActivity filter = Robolectric.buildActivity(FilterSearchActivity.class, request.intent).setup().get();
        Wait.until(() -> filter.findViewById(R.id.content).isShown());
        filter.findViewById(R.id.checkbox_filter_pol_female).performClick();
        filter.findViewById(R.id.checkbox_filter_region).performClick();
        filter.findViewById(R.id.checkbox_filter_ageonly).performClick();
        filter.findViewById(R.id.checkbox_filter_cel_serotn).performClick();
        filter.findViewById(R.id.checkbox_filter_cel_obshen).performClick();
        // Save sends the ticked choices to the site, and the screen closes only after that, so the
        // test waits for it to finish and then checks RESULT_OK.
        shadowOf(filter).clickMenuItem(R.id.save);
        Wait.until(filter::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());

        // Hands the result back to MainActivity as Android would, which makes the list reload
        // under the saved filter.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        // Waiting for the man to vanish marks the filtered reload. The man fails the sex check,
        // the Moscow woman fails the region check and the woman seeking 18 to 30 fails the age
        // check. The Chelny woman stays, so the site counts her city in the searcher's region, and
        // the Kazan woman without a goal of her own stays as well.
        Wait.until(() -> !names(list).contains("Ильнур"));
        assertTrue(names(list).containsAll(Arrays.asList("Гузель", "Миляуша")));
        assertFalse(names(list).contains("Снежана") || names(list).contains("Эвелина"));

        SearchResultAdapter adapter = (SearchResultAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // getView with no recycled view inflates a fresh row bound to that position's profile, so
        // the tap reaches the row's click handler without the list laying it out.
        View row = adapter.getView(names(list).indexOf("Гузель"), null, list);
        row.findViewById(R.id.search_card).performClick();
        // The card starts ProfileActivity with the username as an extra, and the list must still
        // hold its results afterwards.
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Гузель", profile.getStringExtra("profile_username"));
        assertFalse(names(list).isEmpty());
    }

    /** The load and then the save, each met by a 401 (a token the site no longer knows), are each resent with the
     *  stored credentials, and the screen closes on the site's reply to the save (its fresh token stored). */
    @Test
    public void aSaveMetByA401AfterAResentLoadIsResentBeforeTheScreenCloses() throws Exception {
        // The returned session is kept so the stored filter can be read back as this user at the
        // end.
        JSONObject me = Accounts.logIn(Accounts.signUp("Булат", 0, "Казань"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The site does not know this token, so the screen's first load gets a 401 and is resent
        // with the stored credentials, which stores a fresh token.
        prefs.edit().putString("token", "stale").apply();
        FilterSearchActivity filter = Robolectric.buildActivity(FilterSearchActivity.class).setup().get();
        Wait.until(() -> filter.findViewById(R.id.content).isShown());
        // The token is spoiled again after the load, so the save also meets a 401 and must be
        // resent too.
        prefs.edit().putString("token", "stale").apply();
        filter.findViewById(R.id.checkbox_filter_pol_female).performClick();
        shadowOf(filter).clickMenuItem(R.id.save);
        // Runs one looper task at a time, so the screen is seen finishing right after the task
        // that closed it, and the token check below shows the close came on the reply to the
        // resent save, not on the 401.
        Wait.stepUntil(filter::isFinishing);
        assertNotEquals("stale", prefs.getString("token", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // The female box ticked above, as the site stores it.
        assertEquals("1", Accounts.post("search_filter.php", me).getString("filter_pol"));
    }

    /** A height typed too long for a number is not taken; the screen goes on and saves the other field. */
    @Test
    public void aNumberTooLongForTheHeightFieldStillLetsTheFilterBeSaved() throws Exception {
        JSONObject me = Accounts.logIn(Accounts.signUp("Ринат", 0, "Казань"));
        // Seeds a stored filter entry through setfltr, which the screen then shows as the pair of
        // inputs found below.
        Accounts.post("search_people.php", me, "setfltr", "1", "filter_full0[]", "Рост", "filter_full0[]", "0|0");
        FilterSearchActivity filter = Robolectric.buildActivity(FilterSearchActivity.class).setup().get();
        Wait.until(() -> filter.findViewById(R.id.content).isShown());
        ViewGroup height = filter.findViewById(R.id.layout_filter_full1_desc);
        ((EditText) height.getChildAt(0)).setText("12345678901"); // "от"
        ((EditText) height.getChildAt(1)).setText("190"); // "до"
        // Eleven digits exceed int's maximum of 2147483647, so the first field cannot be read as
        // an int.
        shadowOf(filter).clickMenuItem(R.id.save);
        Wait.until(filter::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        JSONObject saved = Accounts.post("search_filter.php", me).getJSONObject("filter_full0");
        // The second desc entry holds the upper bound, saved as 190.
        assertEquals(190, saved.getJSONArray("desc").getJSONObject(1).getInt("value"));
    }

    @Test
    public void theFilterTakesAtMostTenInterests() {
        Accounts.logIn(Accounts.signUp("Азат", 0, "Казань"));
        FilterSearchActivity filter = Robolectric.buildActivity(FilterSearchActivity.class).setup().get();
        Wait.until(() -> filter.findViewById(R.id.content).isShown());
        AutoCompleteTextView input = filter.findViewById(R.id.autoCompleteInteres);
        // A detached list holding 11 titles is passed to the listener as the parent, in place of
        // the drop-down.
        ListView suggestions = new ListView(filter);
        List<String> titles = new ArrayList<>();
        for (int i = 1; i <= 11; i++) titles.add("Интерес " + i);
        suggestions.setAdapter(new ArrayAdapter<>(filter, android.R.layout.simple_list_item_1, titles));

        // Calls the field's item-click listener directly for positions 0 to 10. The first ten each
        // add a chip to flow_search_interes, and the eleventh is refused with a toast.
        for (int i = 0; i < 11; i++) input.getOnItemClickListener().onItemClick(suggestions, null, i, i);
        assertEquals(10, ((ViewGroup) filter.findViewById(R.id.flow_search_interes)).getChildCount());
        assertEquals("Можно искать до 10 интересов", ShadowToast.getTextOfLatestToast());
    }
}
