/*
 * Checks how the app starts against the local test site. It covers FirstActivity's three entries,
 * the redirect of a stored user, and FirstLoadActivity's outcome for a good, deleted, stale, busy
 * and unreachable account. A @Before hook starts the site for every test. loggedIn fills the
 * default preferences as an earlier login would, and started reads the class of the next activity
 * that an activity launched. Tests that change the site's busy notice or the site.url system
 * property put them back in finally blocks, so later tests see the normal site.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import api.ApiClient;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Screen;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** The app's start (FirstActivity), the session start (FirstLoadActivity) and the site's pages. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    @Before
    public void site() {
        SiteServer.start();
    }

    /** A device where this user logged in before; with the push token it got then (Firebase is not configured here). */
    static SharedPreferences loggedIn(JSONObject user) {
        Accounts.logIn(user);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("push_id", "test-push-id").commit();
        return prefs;
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An activity that started nothing yields null instead of a NullPointerException, so an
        // assertion fails as a plain mismatch.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void startShowsLoginSignupAndMissionEachOpeningItsScreen() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // containsAll checks only that the three entry labels are present, not their order.
        assertTrue(Screen.texts(first).containsAll(Arrays.asList("Вход", "Регистрация", "Миссия проекта")));

        Screen.click(first, "Вход");
        // Each click's started activity is read right away, before the next click queues another
        // one.
        assertEquals(LoginActivity.class.getName(), started(first));
        Screen.click(first, "Регистрация");
        assertEquals(SignupAgreeActivity.class.getName(), started(first));
        Screen.click(first, "Миссия проекта");
        Intent mission = shadowOf(first).getNextStartedActivity();
        // The mission page is passed as a toolbar_url extra built on ApiClient.siteUrl(), so the
        // check follows whatever site address the setting holds.
        assertEquals(ApiClient.siteUrl() + "mission.php", mission.getStringExtra("toolbar_url"));

        // the page opens in the app's web screen, at the site address from the setting
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, mission).setup().get();
        assertEquals("Миссия ПРОЕКТА", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        WebView web = page.findViewById(R.id.webview);
        assertEquals(ApiClient.siteUrl() + "mission.php", shadowOf(web).getLastLoadedUrl());
        // a link of the site stays in the app; another site opens in the browser
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ApiClient.siteUrl() + "rules.php");
        assertEquals(ApiClient.siteUrl() + "rules.php", shadowOf(web).getLastLoadedUrl());
        assertEquals(null, shadowOf(page).getNextStartedActivity());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://vk.com/example_group");
        // An address outside the site leaves the WebView and is handed on as an ACTION_VIEW
        // intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void storedUserGoesStraightToTheSessionStart() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication());
        // Only a user_id is stored here, with no password or token, and FirstActivity still hands
        // over to FirstLoadActivity and finishes.
        prefs.edit().putInt("user_id", 7).commit();
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertEquals(FirstLoadActivity.class.getName(), started(first));
        assertTrue(first.isFinishing());
    }

    @Test
    public void sessionStartOpensMainForAGoodProfileAndErrorScreenForADeletedOne() throws Exception {
        JSONObject user = Accounts.signUp("Гузель", 1, "Казань");
        loggedIn(user);
        FirstLoadActivity load = Robolectric.buildActivity(FirstLoadActivity.class).setup().get();
        // The session start answers asynchronously, so the test polls isFinishing before reading
        // which activity was opened.
        Wait.until(load::isFinishing);
        assertEquals(MainActivity.class.getName(), started(load));

        // The account is deleted on the site while the device's stored login stays as it was, so
        // the next session start meets a deleted profile.
        Accounts.post("my_account_delete.php", user, "task", "dosend", "delete_reason", "5");
        load = Robolectric.buildActivity(FirstLoadActivity.class).setup().get();
        FirstLoadActivity deleted = load;
        Wait.until(deleted::isFinishing);
        Intent error = shadowOf(load).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertTrue(Screen.texts(screen).containsAll(Arrays.asList("Профиль удален", "Восстановить")));
        // Restoring from the error screen leads on to MainActivity, checked once the screen
        // finishes.
        Screen.click(screen, "Восстановить");
        Wait.until(screen::isFinishing);
        assertEquals(MainActivity.class.getName(), started(screen));
    }

    @Test
    public void staleCredentialsAreClearedAndLoginOpens() throws Exception {
        JSONObject user = Accounts.signUp("Ильдар", 1, "Казань");
        SharedPreferences prefs = loggedIn(user);
        // Changing only the stored password makes the saved login stale. The session start must
        // then remove both user_id and user_password and open LoginActivity.
        prefs.edit().putString("user_password", "changed elsewhere").commit();
        FirstLoadActivity load = Robolectric.buildActivity(FirstLoadActivity.class).setup().get();
        Wait.until(load::isFinishing);
        assertEquals(LoginActivity.class.getName(), started(load));
        assertFalse(prefs.contains("user_id"));
        assertFalse(prefs.contains("user_password"));
    }

    @Test
    public void aStartDuringTechnicalWorksShowsTheSiteNotice() throws Exception {
        loggedIn(Accounts.signUp("Лейла", 1, "Казань"));
        SiteServer site = SiteServer.start();
        // The notice is set on the running site after the login was stored, so only the session
        // start meets it. The finally block clears it for later tests.
        site.busyNotice = "Проводятся технические работы до 12:00";
        try {
            FirstLoadActivity load = Robolectric.buildActivity(FirstLoadActivity.class).setup().get();
            Wait.until(() -> ShadowDialog.getLatestDialog() != null
                    && Screen.texts(ShadowDialog.getLatestDialog()).contains("Проводятся технические работы до 12:00"));
            // With the notice shown, the screen keeps btn_first_load visible and does not finish.
            assertEquals(View.VISIBLE, load.findViewById(R.id.btn_first_load).getVisibility());
            assertFalse(load.isFinishing());
        } finally {
            site.busyNotice = null;
        }
    }

    @Test
    public void noNetworkOffersARetryThatStartsTheSession() throws Exception {
        JSONObject user = Accounts.signUp("Рустем", 1, "Казань");
        loggedIn(user);
        String site = ApiClient.siteUrl();
        // site.url is switched before the activity is built, pointing at a local address where the
        // connection fails, so the session start's request fails.
        System.setProperty("site.url", "http://127.0.0.1:9/");
        FirstLoadActivity load;
        try {
            load = Robolectric.buildActivity(FirstLoadActivity.class).setup().get();
            FirstLoadActivity offline = load;
            Wait.until(() -> offline.findViewById(R.id.btn_first_load).getVisibility() == View.VISIBLE);
        } finally {
            // The real address is restored before the retry, so tapping the retry below reaches
            // the site.
            System.setProperty("site.url", site);
        }
        assertEquals("Не удалось подключиться", ShadowToast.getTextOfLatestToast());
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(retry).contains("Не удалось подключиться"));
        // The retry restarts the session on the same activity, which then finishes and opens
        // MainActivity.
        Screen.click(retry, "Повторить");
        FirstLoadActivity online = load;
        Wait.until(online::isFinishing);
        assertEquals(MainActivity.class.getName(), started(load));
    }
}
