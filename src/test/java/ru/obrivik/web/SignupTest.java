/*
 * Walks sign-up against the local site started before each test: the two agreement steps, the
 * form's own checks, the site's refusal of a used address, and the terms links. Screens are built
 * with Robolectric, buttons are found by their label through Screen, and Wait idles the main
 * looper until the site's replies have been handled. Each new address is made unique with
 * System.nanoTime, so repeated runs on the same site do not collide.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import api.ApiClient;
import ru.obrivik.web.testutil.Screen;
import ru.obrivik.web.testutil.Wait;
import ru.obrivik.web.view.DelayAutoCompleteTextView;
import server.SiteServer;

/** Sign-up: the agreement steps (SignupAgreeActivity), then the form (SignupActivity). */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    /**
     * Every test here reaches the site, for agreement texts, city suggestions or the sign-up
     * itself.
     */
    @Before
    public void site() {
        SiteServer.start();
    }

    @Test
    public void bothAgreementsLeadToTheForm() {
        SignupAgreeActivity agree = Robolectric.buildActivity(SignupAgreeActivity.class).setup().get();
        View content = agree.findViewById(R.id.content);
        // The content shows only once the agreement text has loaded.
        Wait.until(() -> content.getVisibility() == View.VISIBLE);
        Toolbar toolbar = agree.findViewById(R.id.toolbar);
        assertEquals("Шаг 1 из 3", toolbar.getSubtitle().toString());
        String first = ((TextView) agree.findViewById(R.id.txt_signup_agree)).getText().toString();
        Screen.click(agree, "Принимаю");
        // The same button advances the step, and the subtitle changes on the site's reply, so the
        // test waits for it.
        Wait.until(() -> "Шаг 2 из 3".equals(String.valueOf(toolbar.getSubtitle())));
        String second = ((TextView) agree.findViewById(R.id.txt_signup_agree)).getText().toString();
        // Both texts must be loaded and must differ, so the second step shows a new agreement.
        assertTrue(!first.isEmpty() && !second.isEmpty() && !first.equals(second));
        Screen.click(agree, "Принимаю");
        // Accepting the second agreement leaves this screen for the form.
        assertEquals(SignupActivity.class.getName(), shadowOf(agree).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFormChecksItsFieldsAndCreatesTheUser() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        TextView error = signup.findViewById(R.id.txt_signup_error);
        // With every field empty, all seven checks fail, and their messages are joined by newlines
        // in the form's order.
        Screen.click(signup, "Создать профиль");
        assertEquals("Введите свое имя\nВведен некорректный e-mail\nВведите свой пароль\nВведите дату рождения\n"
                + "Укажите свой пол\nВведите город проживания\nНеобходимо подтвердить условие", error.getText().toString());

        ((EditText) signup.findViewById(R.id.txt_name)).setText("Айгуль");
        // nanoTime keeps the address unused, so the site accepts it.
        String email = "aigul" + System.nanoTime() + "@example.ru";
        ((EditText) signup.findViewById(R.id.txt_email)).setText(email);
        ((EditText) signup.findViewById(R.id.txt_password)).setText("secret1");
        // the birthday comes from the date dialog, which opens at 1990-01-01
        signup.findViewById(R.id.txt_birzhday).performClick();
        AlertDialog date = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK keeps the dialog's starting date.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date reaches the field through a posted task, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        // The field shows year, month and day without zero padding.
        assertEquals("1990.1.1", ((TextView) signup.findViewById(R.id.txt_birzhday)).getText().toString());
        signup.findViewById(R.id.radio_pol_m).performClick();
        // the city is picked from the site's suggestions
        DelayAutoCompleteTextView city = signup.findViewById(R.id.autoCompleteCity);
        // Focus and typed text start the suggestion lookup. Idling for one second runs the tasks
        // due within that time on the paused looper, and then the test waits for the site's list.
        city.requestFocus();
        city.setText("Каз");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Wait.until(() -> city.getAdapter().getCount() > 0);
        assertEquals("Казань", city.getAdapter().getItem(0));
        // The first suggestion's text becomes the city.
        city.setText((String) city.getAdapter().getItem(0));
        signup.findViewById(R.id.checkBox_signup_agrees).performClick();
        Screen.click(signup, "Создать профиль");

        // A successful sign-up closes the form, opens FirstLoadActivity and stores the new user's
        // address, name and a positive id.
        Wait.until(signup::isFinishing);
        Intent next = shadowOf(signup).getNextStartedActivity();
        assertEquals(FirstLoadActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(signup);
        assertEquals(email, prefs.getString("user_email", ""));
        assertEquals("Айгуль", prefs.getString("user_username", ""));
        assertTrue(prefs.getInt("user_id", 0) > 0);
    }

    @Test
    public void theSiteRefusesAUsedAddressAndMarksTheField() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        String email = "used" + System.nanoTime() + "@example.ru";
        // sendSignup is called directly, skipping the form's checks, and this first use of the
        // address succeeds and closes the screen.
        signup.sendSignup("Первый", email, "secret1", "1990.1.1", 1, "Казань", 1);
        Wait.until(signup::isFinishing);
        SignupActivity again = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // A second screen sends the same address, so the site refuses it and the error text is
        // shown.
        again.sendSignup("Второй", email, "secret1", "1990.1.1", 1, "Казань", 1);
        TextView error = again.findViewById(R.id.txt_signup_error);
        Wait.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Этот e-mail уже зарегистрирован", error.getText().toString());
    }

    @Test
    public void theTermsLinksOpenTheSitePages() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        Spanned terms = (Spanned) ((TextView) signup.findViewById(R.id.txt_signup_terms)).getText();
        // The terms text carries one clickable span per page, in the same order as pages.
        ClickableSpan[] links = terms.getSpans(0, terms.length(), ClickableSpan.class);
        String[] pages = {"terms.php", "policy.php", "rules.php", "mission.php"};
        assertEquals(pages.length, links.length);
        for (int i = 0; i < links.length; i++) {
            // Each click starts WebViewActivity with the site's base URL plus the page name in
            // toolbar_url.
            links[i].onClick(signup.findViewById(R.id.txt_signup_terms));
            Intent page = shadowOf(signup).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(ApiClient.siteUrl() + pages[i], page.getStringExtra("toolbar_url"));
        }
    }
}
