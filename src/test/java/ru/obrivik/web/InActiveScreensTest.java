/*
 * Tests the in-active-search screen against the local site, which a @Before hook starts for each
 * test. The lists helper scans the grid's adapter for a UserItem2 with the given username and
 * skips items of other types. One test places the user's own entry through AddInActiveActivity,
 * started for a result, and feeds the OK result back so the grid's header shows the text. The
 * other cuts the network for one load-more and checks that the next scroll loads the page that
 * failed.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import in.srain.cube.views.GridViewWithHeaderAndFooter;
import model.UserItem2;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** "In active search" (inactive.php): the people in it, and placing one's own entry (AddInActiveActivity). */
@RunWith(RobolectricTestRunner.class)
public class InActiveScreensTest {

    @Before
    public void startSite() {
        SiteServer.start();
    }

    private static boolean lists(GridViewWithHeaderAndFooter grid, String name) {
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof UserItem2 && name.equals(((UserItem2) item).username)) return true;
        }
        return false;
    }

    @Test
    public void listShowsPeopleInActiveSearchAndPlacingOnesEntryShowsIt() {
        JSONObject other = Accounts.signUp("Эльмира", 1, "Казань");
        Accounts.post("inactive.php", other, "task", "add", "inactive_text", "Ищу спутника для прогулок");
        Accounts.logIn(Accounts.signUp("Артур", 0, "Казань"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("helpless", 0).apply();

        InActiveActivity activity = Robolectric.buildActivity(InActiveActivity.class).setup().get();
        GridViewWithHeaderAndFooter grid = activity.findViewById(R.id.list_profile_thumb);
        Wait.until(() -> lists(grid, "Эльмира"));

        shadowOf(activity).clickMenuItem(R.id.add);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(31, request.requestCode);
        AddInActiveActivity add = Robolectric.buildActivity(AddInActiveActivity.class, request.intent).setup().get();
        // Waits until the add screen's info text is filled, meaning its load has answered, before
        // typing the entry.
        Wait.until(() -> ((TextView) add.findViewById(R.id.txt_inactive_info)).length() > 0);
        ((EditText) add.findViewById(R.id.edit_inactive_text)).setText("Ищу друзей по интересам");
        add.findViewById(R.id.btn_inactive_save).performClick();
        Wait.until(add::isFinishing);
        // After a successful save, the add screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // The result is delivered by hand for the same intent. The screen then shows the saved
        // text in the grid's header and relabels the add button.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        TextView header = grid.findViewById(R.id.header_inactive_addinfo);
        Wait.until(() -> header.getText().toString().equals("Ищу друзей по интересам"));
        assertEquals("Изменить", ((TextView) grid.findViewById(R.id.btn_inactive_addnew)).getText().toString());
    }

    /** A load-more that fails for want of network is asked for again by the next one: page 2 shows, not page 3. */
    @Test
    public void aFailedLoadMoreIsRepeatedByTheNextOne() throws Exception {
        // Twenty-one entries, numbered 0 to 20, make the list run past its first page, which the
        // p=2 request below relies on.
        for (int i = 0; i <= 20; i++) {
            Accounts.post("inactive.php", Accounts.signUp("Попутчица " + i, 1, "Казань"), "task", "add", "inactive_text", "Ищу компанию");
        }
        JSONObject me = Accounts.logIn(Accounts.signUp("Тимур", 0, "Казань"));
        // The first name on page 2 is asked from the site directly, as the mark that the screen
        // loaded page 2 rather than page 3.
        String firstOfPage2 = Accounts.post("inactive.php", me, "p", "2").getJSONArray("list").getJSONObject(0)
                .getJSONObject("author").getString("profile_username");
        InActiveActivity activity = Robolectric.buildActivity(InActiveActivity.class).setup().get();
        GridViewWithHeaderAndFooter grid = activity.findViewById(R.id.list_profile_thumb);
        Wait.until(() -> lists(grid, "Попутчица 20"));

        String site = System.getProperty("site.url");
        System.setProperty("site.url", "http://127.0.0.1:1/");
        // onScroll with first visible 0, 20 visible and 20 in total reports the end of the list
        // and asks for the next page, which fails while site.url points where nothing connects.
        activity.onScroll(grid, 0, 20, 20);
        Wait.until(() -> "Отсутствует подключение к сети".equals(ShadowToast.getTextOfLatestToast()));
        // The address is restored before the second scroll, which must ask for page 2 again.
        System.setProperty("site.url", site);
        activity.onScroll(grid, 0, 20, 20);
        Wait.until(() -> lists(grid, firstOfPage2));
    }
}
