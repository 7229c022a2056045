/*
 * Fills LoginActivity's e-mail and password fields and presses the login button, against accounts
 * registered on SiteServer. The right password must store the user in the default
 * SharedPreferences and lead from LoginActivity to FirstLoadActivity and then to MainActivity. A
 * wrong one shows the site's error, while empty or malformed input is refused by the form without
 * any request. The lost-password dialog sends the recovery mail and keeps the user on the screen.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Screen;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** Logging in and password recovery on LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;

    /**
     * Starts the server and builds a fresh LoginActivity before each test, so every test begins on
     * an empty form.
     */
    @Before
    public void openLogin() {
        SiteServer.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Screen.click is given the button's visible text, so renaming "Войти" breaks every test that
     * logs in.
     */
    private void logIn(String email, String password) {
        ((EditText) login.findViewById(R.id.txt_email)).setText(email);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        Screen.click(login, "Войти");
    }

    private String error() {
        return ((TextView) login.findViewById(R.id.txt_login_error)).getText().toString();
    }

    @Test
    public void rightPasswordStoresTheUserAndTheSessionReachesMain() throws Exception {
        JSONObject user = Accounts.signUp("Алия", 1, "Казань");
        String email = user.getString("email");
        // "secret1" is the password the test expects Accounts.signUp to have set.
        logIn(email, "secret1");
        Wait.until(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(FirstLoadActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        // user_id defaults to 0, so a value missing from the prefs fails the check.
        assertEquals(user.getInt("user_id"), prefs.getInt("user_id", 0));
        assertEquals("Алия", prefs.getString("user_username", ""));
        assertEquals(email, prefs.getString("user_last_email", ""));

        // FirstLoadActivity is built from the captured intent so any extras LoginActivity put on
        // it carry over; it must in turn finish and start MainActivity.
        FirstLoadActivity load = Robolectric.buildActivity(FirstLoadActivity.class, next).setup().get();
        Wait.until(load::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(load).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheSiteErrorAndTheFormRefusesBadAddresses() throws Exception {
        String email = Accounts.signUp("Марат", 0, "Казань").getString("email");
        logIn(email, "wrong1");
        Wait.until(() -> error().equals("Неверный e-mail или пароль"));
        // A wrong password must leave the login screen open.
        assertTrue(!login.isFinishing());

        // The latest dialog is kept so that, if any of the three bad inputs below sent a request,
        // a new dialog would replace it and the final identity check would fail.
        Dialog before = ShadowDialog.getLatestDialog();
        logIn("", "secret1");
        // The errors are read without waiting, so the form must set them at once: empty e-mail
        // first, then its format, then an empty password.
        assertEquals("Введите свой e-mail", error());
        logIn("marat.example.ru", "secret1");
        assertEquals("Введен некорректный e-mail", error());
        logIn(email, "");
        assertEquals("Введите свой пароль", error());
        assertTrue(before == ShadowDialog.getLatestDialog()); // nothing was sent
    }

    @Test
    public void lostPasswordSendsTheRecoveryMail() throws Exception {
        String email = Accounts.signUp("Дина", 1, "Казань").getString("email");
        Screen.click(login, "Забыли пароль?");
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(android.R.id.input)).setText(email);
        Screen.click(ask, "Отправить");
        Wait.until(() -> Screen.texts(ShadowDialog.getLatestDialog()).contains(
                "Инструкция по восстановлению пароля отправлена на " + email));
        // Sending the recovery mail must not start another activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
