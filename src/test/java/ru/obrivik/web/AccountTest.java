/*
 * Robolectric tests that drive the account screens against a local SiteServer. Each test starts
 * from a freshly signed-up user whose login EntryTest.loggedIn stores in SharedPreferences. A test
 * clicks buttons by their text through Screen and waits for background replies with Wait. It then
 * checks dialogs, toasts, started intents, stored preferences and the site's own answers. Button,
 * dialog and toast texts are matched literally, so a change in a screen's wording breaks these
 * tests.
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
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import api.ApiClient;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Screen;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** The account screens: e-mail verification, the error screen's actions, About, deleting the profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The sign-up reply; its email, user_id and token are compared with what the app stores and
     * sends.
     */
    private JSONObject user;
    /**
     * The preferences holding the login, checked after screens change or clear it.
     */
    private SharedPreferences prefs;

    @Before
    public void loggedIn() throws Exception {
        // Each test gets a new account, signed up on the local site and logged in on the device.
        SiteServer.start();
        user = Accounts.signUp("Камила", 1, "Казань");
        prefs = EntryTest.loggedIn(user);
    }

    /**
     * True only when the latest dialog is still showing and its texts, joined by newlines, contain
     * the fragment. Used with Wait.until to wait for a server reply shown as a dialog.
     */
    private static boolean dialogSays(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && String.join("\n", Screen.texts(dialog)).contains(text);
    }

    @Test
    public void emailIsConfirmedAndThenChanged() throws Exception {
        // setup takes the activity through create, start and resume, so its first request to the
        // site goes out.
        EmailVerifyActivity verify = Robolectric.buildActivity(EmailVerifyActivity.class).setup().get();
        TextView body = verify.findViewById(R.id.txt_verify_body);
        // The content view becomes visible once the screen's data has arrived, and the body must
        // then mention the current address.
        Wait.until(() -> verify.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        String email = user.getString("email");
        assertTrue(body.getText().toString().contains(email));

        Screen.click(verify, "Отправить письмо");
        Wait.until(() -> dialogSays("Письмо направлено на " + email));
        Screen.click(ShadowDialog.getLatestDialog(), "Проверить");
        // Checking before the link is followed must report the address as not yet confirmed.
        Wait.until(() -> dialogSays("еще не подтвержден"));
        followMailLink(email);
        // The link confirmed the address on the site, so the same check on the screen now
        // succeeds.
        Screen.click(verify, "Проверить");
        Wait.until(() -> dialogSays("Почтовый адрес был успешно подтвержден."));
        Screen.click(ShadowDialog.getLatestDialog(), "Завершить");
        Wait.until(verify::isFinishing);
        // Finishing leaves the confirmed address in preferences.
        assertEquals(email, prefs.getString("user_email", ""));

        EmailVerifyActivity change = Robolectric.buildActivity(EmailVerifyActivity.class).setup().get();
        Wait.until(() -> change.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        Screen.click(change, "Изменить e-mail");
        Dialog ask = ShadowDialog.getLatestDialog();
        // A new address derived from the current one.
        String newEmail = "new." + email;
        ((EditText) ask.findViewById(android.R.id.input)).setText(newEmail);
        Screen.click(ask, "Сохранить");
        Wait.until(() -> dialogSays("Письмо направлено на " + newEmail));
        followMailLink(newEmail);
        Screen.click(ShadowDialog.getLatestDialog(), "Проверить");
        Wait.until(() -> dialogSays("Почтовый адрес был успешно подтвержден."));
        // After the second confirmation, the stored address is the new one.
        assertEquals(newEmail, prefs.getString("user_email", ""));

        // the password opens the account under its new address
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_email)).setText(newEmail);
        ((EditText) login.findViewById(R.id.txt_password)).setText("secret1");
        Screen.click(login, "Войти");
        // The login screen finishing means the site accepted the new address with that password.
        Wait.until(login::isFinishing);
    }

    /** Opens the link of the site's last mail, which must have gone to the address, as a click in the mail would. */
    private static void followMailLink(String address) throws Exception {
        // The link runs from the first "http" to the end of the mail, so anything after it would
        // become part of the URL. The mail is the assertion message, so it is printed when the
        // address is missing.
        String mail = SiteServer.start().lastMail;
        assertTrue(mail, mail.contains(address));
        HttpURLConnection link = (HttpURLConnection) new URL(mail.substring(mail.indexOf("http"))).openConnection();
        // getResponseCode is what sends the request, and 200 shows that the site accepted the
        // link.
        assertEquals(200, link.getResponseCode());
        link.disconnect();
    }

    @Test
    public void errorScreenButtonsBlockAndOpenScreens() throws Exception {
        // A second user who is blocked and complained about.
        JSONObject other = Accounts.signUp("Булат", 0, "Казань");
        // The extras give the header, the message and both button labels, and name the profile the
        // buttons act on.
        Intent blockIt = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("profile_id", other.getInt("user_id")).putExtra("profile_username", "Булат")
                .putExtra("error_header_text", "Пишет слишком часто").putExtra("error_message_text", "Заблокировать его?")
                .putExtra("error_submit_btn", "Заблокировать").putExtra("error_submit_btn2", "Пожаловаться");
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, blockIt).setup().get();
        assertTrue(Screen.texts(error).containsAll(Arrays.asList("Пишет слишком часто", "Заблокировать его?")));
        Screen.click(error, "Заблокировать");
        // The first button closes the screen and opens that profile. The site's my_list.php reply
        // with type 2 must then include the other user's name.
        Wait.until(error::isFinishing);
        Intent profile = shadowOf(error).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(other.getInt("user_id"), profile.getIntExtra("profile_id", 0));
        String blocked = Accounts.post("my_list.php", user, "type", "2").toString();
        assertTrue(blocked, blocked.contains("Булат"));

        // A fresh screen from the same intent, since the first has finished.
        ErrorActivity complain = Robolectric.buildActivity(ErrorActivity.class, blockIt).setup().get();
        Screen.click(complain, "Пожаловаться");
        // The second button opens ComplaintActivity for the same profile; whether this screen
        // finishes is not checked.
        Intent complaint = shadowOf(complain).getNextStartedActivity();
        assertEquals(ComplaintActivity.class.getName(), complaint.getComponent().getClassName());
        assertEquals(other.getInt("user_id"), complaint.getIntExtra("profile_id", 0));
    }

    @Test
    public void powersArePaidOnTheSitePage() throws Exception {
        // Without a profile id, only the header and the first button are given.
        Intent extend = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("error_header_text", "Проверки закончились").putExtra("error_submit_btn", "Продлить возможности");
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, extend).setup().get();
        Screen.click(error, "Продлить возможности");
        Intent powers = shadowOf(error).getNextStartedActivity();
        assertEquals(PowerActivity.class.getName(), powers.getComponent().getClassName());

        // The controller is kept so the payment result can be fed back to this same instance.
        ActivityController<PowerActivity> screen =
                Robolectric.buildActivity(PowerActivity.class, powers).setup();
        Screen.click(screen.get(), "Подключить");
        Intent payment = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("Процесс оплаты", payment.getStringExtra("toolbar_title"));
        // The payment page is the site's power.php, shown under that toolbar title.
        assertEquals(ApiClient.siteUrl() + "power.php", payment.getStringExtra("toolbar_url"));
        // back from the payment page, the caller is told to reload what the site now says
        shadowOf(screen.get()).receiveResult(payment, Activity.RESULT_CANCELED, null);
        assertTrue(screen.get().isFinishing());
        // Even a cancelled payment makes PowerActivity close with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
    }

    @Test
    public void aboutTellsOfANewerVersionAndSendsAReport() throws Exception {
        SiteServer site = SiteServer.start();
        site.appVersionCode = 2; // the release the site offers is newer than this build
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = about.findViewById(R.id.txt_app_version);
        // The version text is filled once the site's answer has arrived.
        Wait.until(() -> version.getText().length() > 0);
        // Set back to 1 once the screen has read the newer code.
        site.appVersionCode = 1;
        assertTrue(version.getText().toString().contains("есть новая версия!"));
        assertEquals(View.VISIBLE, about.findViewById(R.id.btn_update_app).getVisibility());

        Screen.click(about, "Написать отзыв");
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(android.R.id.input)).setText("Спасибо за приложение");
        // met by a 401 (a token the site no longer knows), the report is resent; the screen closes on its reply
        prefs.edit().putString("token", "stale").apply();
        Screen.click(ask, "Отправить");
        Wait.stepUntil(about::isFinishing);
        // This toast shows that the resent report got through.
        assertEquals("Ваш отзыв отправлен, спасибо!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingAsksForTheCommentThenLogsOut() throws Exception {
        // "Меня обидели" deletes nothing: the user stays logged in and the session starts as before
        Intent hurt = new Intent(RuntimeEnvironment.getApplication(), DeleteAccountActivity.class).putExtra("reason", 2);
        DeleteAccountActivity report = Robolectric.buildActivity(DeleteAccountActivity.class, hurt).setup().get();
        ((EditText) report.findViewById(R.id.edit_delete_comment)).setText("Грубили в переписке");
        Screen.click(report, "Отправить");
        Wait.until(report::isFinishing);
        // FirstLoadActivity finishing and starting MainActivity shows that the session still
        // starts.
        FirstLoadActivity start = Robolectric.buildActivity(FirstLoadActivity.class).setup().get();
        Wait.until(start::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        Intent reason = new Intent(RuntimeEnvironment.getApplication(), DeleteAccountActivity.class).putExtra("reason", 5);
        DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class, reason).setup().get();
        // This reason shows a prompt asking what was wrong, and the comment is then required.
        assertTrue(Screen.texts(delete).contains("Мы постоянно работаем над улучшением сайта и будем благодарны если сообщите, что Вас не устроило: "));
        Screen.click(delete, "Удалить");
        // With an empty comment, a toast asks for it and the screen stays open.
        assertEquals("Пожалуйста, заполните тестовое поле", ShadowToast.getTextOfLatestToast());
        assertFalse(delete.isFinishing());

        ((EditText) delete.findViewById(R.id.edit_delete_comment)).setText("Мало людей");
        Screen.click(delete, "Удалить");
        Wait.until(delete::isFinishing);
        // Deleting shows a toast and opens FirstActivity, and user_id and token are removed from
        // preferences.
        assertEquals("Профиль удален", ShadowToast.getTextOfLatestToast());
        assertEquals(FirstActivity.class.getName(), shadowOf(delete).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains("user_id"));
        assertFalse(prefs.contains("token"));
        // the site now answers the session start with its "deleted" page
        prefs = EntryTest.loggedIn(user);
        FirstLoadActivity load = Robolectric.buildActivity(FirstLoadActivity.class).setup().get();
        Wait.until(load::isFinishing);
        // The session start then leads to ErrorActivity instead of the main screen.
        assertEquals(ErrorActivity.class.getName(), shadowOf(load).getNextStartedActivity().getComponent().getClassName());
    }

    /** Deleting without network closes the progress, says so and keeps the screen and the login. */
    @Test
    public void deletingWithoutNetworkKeepsTheLogin() throws Exception {
        Intent reason = new Intent(RuntimeEnvironment.getApplication(), DeleteAccountActivity.class).putExtra("reason", 5);
        DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class, reason).setup().get();
        ((EditText) delete.findViewById(R.id.edit_delete_comment)).setText("Мало людей");
        String site = ApiClient.siteUrl();
        // Nothing listens on port 1 of the loopback address, so the request cannot connect. The
        // finally block restores the site URL so later requests reach SiteServer again.
        System.setProperty("site.url", "http://127.0.0.1:1/");
        try {
            Screen.click(delete, "Удалить");
            Wait.until(() -> "Отсутствует подключение к сети".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("site.url", site);
        }
        // The progress dialog is closed and the screen stays open, and the stored id and token are
        // unchanged.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(delete.isFinishing());
        assertEquals(user.getInt("user_id"), prefs.getInt("user_id", 0));
        assertEquals(user.getString("token"), prefs.getString("token", ""));
    }
}
