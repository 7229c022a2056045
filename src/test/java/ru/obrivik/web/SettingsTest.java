/*
 * Exercises the settings list hosted in MainActivity: openSettings swaps SettingsFragment into the
 * container and waits for its rows, and tapRow clicks a row by title and returns the latest
 * dialog. One test checks device-only choices kept in preferences and the rows that start other
 * screens. The other checks choices sent to the site and read back through my_account.php, then
 * the logout and how another user sees the account. openSettings sets the main and rows fields
 * that tapRow reads, so it must run first. Preferences, sign-up, login and site calls come from
 * ProfileTestSupport.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import androidx.appcompat.app.AppCompatDelegate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.likes.SettingsFragment;
import dialog.MessageDialog;
import model.SettingItem;
import ru.obrivik.web.testutil.Wait;
import server.Paid;
import server.SiteServer;

/** Settings (SettingsFragment in MainActivity, my_account.php). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ProfileTestSupport {
    MainActivity main;
    ListView rows;

    /** The dark theme switch sets AppCompat's process-wide night mode: give the next test the default. */
    @After
    public void defaultNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** The dark-theme row sets the process-wide night mode; later tests start from the default. */
    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private void openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SettingsFragment.newInstance(0), "fragment_settings").commitNow();
        rows = main.findViewById(R.id.list_settings);
        // The rows fill in later, and a count above 10 is taken as the full list being in.
        Wait.until(() -> rows.getAdapter().getCount() > 10);
    }

    /**
     * Finds the first row whose title matches exactly, clicks it through the list and returns the
     * latest dialog. For rows that start a screen or only flip a preference, callers ignore the
     * result, since it may be an earlier dialog.
     */
    private MessageDialog tapRow(String title) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (title.equals(((SettingItem) rows.getAdapter().getItem(i)).title)) {
                rows.performItemClick(null, i, i);
                return (MessageDialog) ShadowDialog.getLatestDialog();
            }
        // An unknown title fails the test, with the title in the message.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void deviceChoicesAndTheScreensRowsOpen() throws Exception {
        logIn(signUp("Гульнара", 1));
        // Stored coordinates, so turning geolocation off can be seen clearing Latitude to an empty
        // string.
        prefs.edit().putString("Latitude", "55.79").putString("Longtitude", "49.12").commit();
        openSettings();

        // Each of these five rows flips a device preference from its default 0 to 1, checked
        // below.
        tapRow("Вибрация");
        tapRow("Звуки в чате");
        tapRow("Подсказки в разделах");
        tapRow("Татарская клавиатура в чате");
        tapRow("Геолокация для \"Кто рядом\"");
        assertEquals(1, prefs.getInt("device_vibro_off", 0));
        assertEquals(1, prefs.getInt("im_sounds_off", 0));
        assertEquals(1, prefs.getInt("helpless", 0));
        assertEquals(1, prefs.getInt("im_keyb_on", 0));
        assertEquals(1, prefs.getInt("location_off", 0));
        assertEquals("", prefs.getString("Latitude", null));

        MessageDialog melody = tapRow("Мелодия уведомлений");
        // Picks the third melody, and the positive button stores its index, 2.
        shadowOf((ListView) melody.findViewById(android.R.id.list)).performItemClick(2);
        melody.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, prefs.getInt("melody_notify", 0));

        tapRow("О приложении");
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The delete row opens a list of reasons, and picking index 2 starts DeleteAccountActivity
        // with that index as the reason extra.
        MessageDialog reasons = tapRow("Удалить профиль");
        ListView reasonList = reasons.findViewById(android.R.id.list);
        assertEquals("Успешно познакомилась, спасибо проекту ВСТРЕЧА!", reasonList.getAdapter().getItem(0).toString());
        shadowOf((ListView) reasons.findViewById(android.R.id.list)).performItemClick(2);
        Intent delete = shadowOf(main).getNextStartedActivity();
        assertEquals(DeleteAccountActivity.class.getName(), delete.getComponent().getClassName());
        assertEquals(2, delete.getIntExtra("reason", -1));

        // Besides the preference, this row sets AppCompat's night mode, which the @After methods
        // put back.
        tapRow("Темная тема (Ночной режим)");
        assertEquals(1, prefs.getInt("app_night_theme", 0));
    }

    @Test
    public void powersEmailPasswordNotificationsAndLogout() throws Exception {
        JSONObject me = signUp("Зиля", 1);
        logIn(me);
        // Paid status is granted on the site for her address so the power rows take effect, and
        // the stored password is kept to compare after the change.
        Paid.grant(SiteServer.start(), me.getString("email"));
        String storedPassword = prefs.getString("user_password", "");
        openSettings();

        tapRow("Анонимный просмотр профилей");
        // Each power toggle reaches the site through its own request, so my_account.php is polled
        // until power_list carries the expected prefix.
        Wait.until(() -> call("my_account.php", params()).optString("power_list").startsWith("3|"));
        MessageDialog visit = tapRow("Скрывать время входа на сайт");
        shadowOf((ListView) visit.findViewById(android.R.id.list)).performItemClick(1);
        visit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> call("my_account.php", params()).optString("power_list").startsWith("31|"));
        tapRow("Электронная почта");
        assertEquals(EmailVerifyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A wrong old password comes first. The dialog stays open, and after one blocking round
        // trip to the site the stored password must be unchanged.
        MessageDialog password = tapRow("Изменить пароль");
        ((EditText) password.findViewById(R.id.edit_pass_old)).setText("wrong-one");
        ((EditText) password.findViewById(R.id.edit_pass_new)).setText("newsecret");
        ((EditText) password.findViewById(R.id.edit_pass_new2)).setText("newsecret");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        call("my_account.php", params());
        assertEquals(storedPassword, prefs.getString("user_password", ""));
        ((EditText) password.findViewById(R.id.edit_pass_old)).setText("secret12");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> "Установлен новый пароль".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(storedPassword.equals(prefs.getString("user_password", "")));

        MessageDialog notify = tapRow("Уведомления на устройство");
        // Only the second choice stays selected, so the site should end with na_message 1 and
        // na_likes 0.
        notify.setSelectedIndices(new Integer[]{1});
        notify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> {
            JSONObject account = call("my_account.php", params());
            return account.optInt("na_message") == 1 && account.optInt("na_likes") == 0;
        });

        // Confirming the logout starts FirstActivity and removes the session keys from
        // preferences.
        tapRow("Выйти из профиля").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent first = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        assertFalse(prefs.contains("user_id"));
        assertFalse(prefs.contains("token"));

        logIn(signUp("Рустем", 0)); // another user sees her visit time, not "Сейчас на сайте"
        // Her profile is built with her id and name as extras, and the wait ends once the
        // last-active line shows the visit form.
        ProfileActivity hers = Robolectric.buildActivity(ProfileActivity.class, new Intent(context, ProfileActivity.class)
                .putExtra("profile_id", me.getInt("user_id")).putExtra("profile_username", "Зиля")).setup().get();
        TextView lastActive = hers.findViewById(R.id.txt_profile_lastactive);
        Wait.until(() -> lastActive.getText().toString().startsWith("Была "));
    }
}
