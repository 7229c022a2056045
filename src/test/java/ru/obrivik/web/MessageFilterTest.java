package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Screen;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** Message filter (FilterMsgActivity, my_filter_pm.php): load, save, take off. */
@RunWith(RobolectricTestRunner.class)
public class MessageFilterTest {

    @Test
    public void savesTheFilterAndTakesItOff() throws Exception {
        SiteServer.start();
        JSONObject me = Accounts.logIn(Accounts.signUp("Мария", 1, "Казань"));

        FilterMsgActivity screen = open();
        assertEquals("Фильтр выключен", ((TextView) screen.findViewById(R.id.txt_filter_status)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_filter_takeoff).getVisibility());
        screen.findViewById(R.id.checkbox_filter_cel_serotn).performClick();
        screen.findViewById(R.id.checkbox_filter_photoonly).performClick();
        screen.findViewById(R.id.btn_filter_save).performClick();
        Wait.until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject saved = Accounts.post("my_filter_pm.php", me);
        assertEquals(1, saved.getInt("filter_active"));
        assertEquals("2", saved.getString("filter_cel"));
        assertEquals(1, saved.getInt("filter_photo_only"));

        // opened again it shows the saved filter; taking it off clears it on the site
        screen = open();
        assertEquals("Фильтр включен", ((TextView) screen.findViewById(R.id.txt_filter_status)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.checkbox_filter_photoonly)).isChecked());
        screen.findViewById(R.id.btn_filter_takeoff).performClick();
        Wait.until(screen::isFinishing);
        assertEquals(0, Accounts.post("my_filter_pm.php", me).getInt("filter_active"));

        // only from my region, only matches: Олег (my region, a match) may write first, Иван (Москва) and Пётр
        // (only in my list) may not
        JSONObject oleg = Accounts.signUp("Олег", 0, "Набережные Челны"), ivan = Accounts.signUp("Иван", 0, "Москва");
        JSONObject petr = Accounts.signUp("Пётр", 0, "Казань");
        for (JSONObject[] pair : new JSONObject[][]{{me, oleg}, {oleg, me}, {me, ivan}, {ivan, me}, {me, petr}}) {
            Accounts.post("ajax/list.php", pair[0], "id", pair[1].getString("user_id"), "type", "0");
        }
        screen = open();
        screen.findViewById(R.id.checkbox_filter_region).performClick();
        screen.findViewById(R.id.radio_filter_listonly2).performClick();
        screen.findViewById(R.id.btn_filter_save).performClick();
        Wait.until(screen::isFinishing);
        assertEquals(0, firstMessage(oleg, me));
        assertEquals(1, firstMessage(ivan, me));
        assertEquals(1, firstMessage(petr, me));
    }

    /** The site's answer (error) to a first message; the chat refuses it where the filter does not let the sender write. */
    private static int firstMessage(JSONObject from, JSONObject to) throws Exception {
        return Accounts.post("im_load.php", from, "task", "im_update_save", "user_id", to.getString("user_id"), "tmp_id", "1",
                "message", "Здравствуйте").getInt("error");
    }

    /** A save that fails for want of network keeps the form; its "Повторить", met by a 401, is resent with the
     *  stored credentials, and the screen closes on the site's reply to it (its fresh token stored). */
    @Test
    public void aFailedSaveStaysOpenAndItsRetryOutlivesA401() throws Exception {
        SiteServer.start();
        JSONObject me = Accounts.logIn(Accounts.signUp("Лейла", 1, "Казань"));
        FilterMsgActivity screen = open();
        screen.findViewById(R.id.checkbox_filter_photoonly).performClick();
        String site = System.getProperty("site.url");
        System.setProperty("site.url", "http://127.0.0.1:1/");
        screen.findViewById(R.id.btn_filter_save).performClick();
        Wait.until(() -> "Отсутствует подключение к сети".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        System.setProperty("site.url", site);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        prefs.edit().putString("token", "stale").apply();
        Screen.click(ShadowDialog.getLatestDialog(), "Повторить");
        Wait.stepUntil(screen::isFinishing);
        assertNotEquals("stale", prefs.getString("token", ""));
        assertEquals(1, Accounts.post("my_filter_pm.php", me).getInt("filter_photo_only"));
    }

    private static FilterMsgActivity open() {
        FilterMsgActivity screen = Robolectric.buildActivity(FilterMsgActivity.class).setup().get();
        Wait.until(() -> screen.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return screen;
    }
}
