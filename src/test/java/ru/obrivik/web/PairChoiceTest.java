/*
 * Walks the pair-choice screen in MainActivity and its filter screen against the local site. Three
 * women sign up, two of them in one city; a man from that city logs in and opens the screen. The
 * filter is saved in FilterTotoActivity, and its result is handed back by hand with receiveResult.
 * A new candidate is detected only when shownName and photos agree, so a name shown before its
 * photos load does not pass. The test then steps through the like, back, not and next buttons,
 * widens the filter to a region, and turns on notifications.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** Pair choice (toto.php) with its filter (FilterTotoActivity, my_filter.php), opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PairChoiceTest {

    @Before
    public void startSite() {
        SiteServer.start();
    }

    private static String shownName(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_toto_profile_username)).getText().toString();
    }

    /** The photos of the shown candidate: none from a choice until the next candidate came. */
    private static int photos(MainActivity activity) {
        // The number of pages in the photo pager, which is 0 until the candidate's photos have
        // loaded.
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount();
    }

    private static void waitForCandidate(MainActivity activity, String name) {
        // Both conditions must hold at the same time, so a lingering name from the previous
        // candidate cannot satisfy the wait.
        Wait.until(() -> photos(activity) > 0 && shownName(activity).startsWith(name));
    }

    @Test
    public void filterThenLikeBackNotAndNextWalkThroughTheCandidates() {
        Accounts.signUp("Зульфия", 1, "Тетюши");
        Accounts.signUp("Камила", 1, "Тетюши");
        Accounts.signUp("Ралина", 1, "Стерлитамак");
        Accounts.logIn(Accounts.signUp("Ренат", 0, "Тетюши"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until(() -> activity.findViewById(R.id.btn_toto_go) != null && activity.findViewById(R.id.btn_toto_go).isShown());
        activity.findViewById(R.id.btn_toto_go).performClick();
        // Idling the main looper runs the work the click posted before polling for the pair-choice
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        Wait.until(() -> activity.findViewById(R.id.btn_toto_setting) != null && !shownName(activity).isEmpty());

        // The filter: candidates from one city only.
        activity.findViewById(R.id.btn_toto_setting).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        FilterTotoActivity filter = Robolectric.buildActivity(FilterTotoActivity.class, request.intent).setup().get();
        Wait.until(() -> filter.findViewById(R.id.content).isShown());
        ((EditText) filter.findViewById(R.id.autoCompleteCity)).setText("Тетюши");
        // A save met by a 401 (a token the site no longer knows) is resent with the stored credentials; the
        // screen closes on the site's reply to it (its fresh token stored).
        PreferenceManager.getDefaultSharedPreferences(filter).edit().putString("token", "stale").apply();
        shadowOf(filter).clickMenuItem(R.id.save);
        Wait.stepUntil(filter::isFinishing);
        assertNotEquals("stale", PreferenceManager.getDefaultSharedPreferences(filter).getString("token", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // Robolectric does not pass the finished filter's result to MainActivity, so RESULT_OK is
        // delivered by hand.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        Wait.until(() -> photos(activity) > 0
                && (shownName(activity).startsWith("Зульфия") || shownName(activity).startsWith("Камила")));
        // The two candidates from the same city can come in either order, so the first is read off
        // the screen and the second is the other one.
        String first = shownName(activity).startsWith("Зульфия") ? "Зульфия" : "Камила";
        // without a photo of her own, the site's default photo shows
        Wait.until(() -> activity.findViewById(R.id.progressBar_profile_photo).getVisibility() == View.GONE);
        // No toast means that loading the default photo raised no error message.
        assertTrue(ShadowToast.getTextOfLatestToast() == null);
        String second = first.equals("Зульфия") ? "Камила" : "Зульфия";

        // Trace: like moves to the second candidate, back returns to the first, not moves to the
        // second again, and next leaves none, so the empty text shows.
        activity.findViewById(R.id.btn_toto_ok).performClick();
        waitForCandidate(activity, second);
        activity.findViewById(R.id.btn_toto_back).performClick();
        waitForCandidate(activity, first);
        activity.findViewById(R.id.btn_toto_not).performClick();
        waitForCandidate(activity, second);
        activity.findViewById(R.id.btn_toto_next).performClick();
        TextView empty = activity.findViewById(R.id.content_empty);
        Wait.until(() -> empty.isShown());
        assertTrue(empty.getText().toString().startsWith("По вашему фильтру, кандидатов пока нет"));

        // "Искать по региону" widens the city Уфа to its region: the candidate from Стерлитамак shows.
        activity.findViewById(R.id.btn_toto_setting).performClick();
        ShadowActivity.IntentForResult regionRequest = shadowOf(activity).getNextStartedActivityForResult();
        FilterTotoActivity region = Robolectric.buildActivity(FilterTotoActivity.class, regionRequest.intent).setup().get();
        Wait.until(() -> region.findViewById(R.id.content).isShown());
        ((EditText) region.findViewById(R.id.autoCompleteCity)).setText("Уфа");
        // With the region checkbox ticked, the filter covers the whole region of the city entered,
        // not only that city.
        region.findViewById(R.id.checkbox_filter_region).performClick();
        shadowOf(region).clickMenuItem(R.id.save);
        Wait.until(region::isFinishing);
        shadowOf(activity).receiveResult(regionRequest.intent, Activity.RESULT_OK, new Intent());
        waitForCandidate(activity, "Ралина");

        // Notify about new candidates: stored on the device and sent to the site.
        activity.findViewById(R.id.switch_toto_notify).performClick();
        // The switch stores toto_notify as 1 in the default preferences and changes its label at
        // once.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("toto_notify", 0));
        assertEquals("Включено", ((TextView) activity.findViewById(R.id.txt_toto_notify)).getText().toString());
    }
}
