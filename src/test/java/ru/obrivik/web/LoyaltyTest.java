/*
 * Walks every page of the loyalty mode through VernostActivity, then the call to answer through
 * AnswerActivity. Anna is granted a paid status by Paid.grant and Boris is the other side. Each
 * screen is opened by open, which builds the activity with the profile extras and waits for
 * R.id.content to show. Each action is checked by finished, which waits for the screen to close
 * with RESULT_OK. The mode's state is read straight from my_pms_locked.php as its task field,
 * either default or accept, and answer switches the logged-in user, so the order of logIn calls
 * matters.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dialog.MessageDialog;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.Paid;
import server.SiteServer;

/** Loyalty mode (VernostActivity, my_pms_locked.php) and the call to answer (AnswerActivity, my_pms_answer.php). */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {

    @Test
    public void eachLoyaltyPageActsAndTheCallToAnswerIsSent() throws Exception {
        SiteServer site = SiteServer.start();
        JSONObject anna = Accounts.signUp("Анна", 1, "Казань"), boris = Accounts.signUp("Борис", 0, "Казань");
        // Paid.grant is applied to Anna's e-mail before any proposal is made from her account.
        Paid.grant(site, anna.getString("email"));

        // default page: Anna proposes the mode from Boris's profile
        Accounts.logIn(anna);
        propose(boris);
        assertEquals("Приглашение включить режим отправлено", ShadowToast.getTextOfLatestToast());
        // cancel page: her pending proposal is withdrawn
        VernostActivity screen = open(VernostActivity.class, boris, "profile", 0);
        screen.findViewById(R.id.btn_vernost_cancel).performClick();
        finished(screen);
        // Withdrawing the pending proposal returns the pair's task to "default".
        assertEquals("default", state(anna, boris));

        // show page: Boris declines a proposal, then agrees to the next one
        propose(boris);
        answer(anna, boris, R.id.btn_vernost_negative);
        assertEquals("default", state(anna, boris));
        // answer left Boris logged in, so Anna logs in again before her next proposal.
        Accounts.logIn(anna);
        propose(boris);
        answer(anna, boris, R.id.btn_vernost_pisitive);
        // Agreeing moves the pair's task to "accept".
        assertEquals("accept", state(anna, boris));

        // accept page: leaving the mode asks first, then ends it
        Accounts.logIn(anna);
        screen = open(VernostActivity.class, boris, "profile", 0);
        assertTrue(text(screen, R.id.txt_vernost_accept_text1).contains("Борис"));
        screen.findViewById(R.id.btn_vernost_cancel).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finished(screen);
        assertEquals("default", state(anna, boris));

        // the call to answer is sent once; a second call shows the site's refusal on the page
        AnswerActivity call = open(AnswerActivity.class, boris, "profile", 0);
        call.findViewById(R.id.btn_vernost_send).performClick();
        finished(call);
        // A second AnswerActivity opened after the first call was sent must not finish; it shows
        // the site's refusal in the error block instead.
        AnswerActivity again = open(AnswerActivity.class, boris, "profile", 0);
        again.findViewById(R.id.btn_vernost_send).performClick();
        Wait.until(() -> again.findViewById(R.id.vernost_default_error).getVisibility() == View.VISIBLE);
        assertEquals("Призыв к ответу уже отправлен", text(again, R.id.txt_vernost_default_error));
    }

    /**
     * Opens the other user's screen as whoever is logged in and sends the proposal, with from
     * "profile" and lock id 0.
     */
    private static void propose(JSONObject other) throws Exception {
        VernostActivity screen = open(VernostActivity.class, other, "profile", 0);
        screen.findViewById(R.id.btn_vernost_send).performClick();
        finished(screen);
    }

    /** The other user opens the proposal from its message (with the lock id) and presses a button. */
    private static void answer(JSONObject from, JSONObject user, int button) throws Exception {
        Accounts.logIn(user);
        // The lock id is read from the site as the answering user and passed with from "pm", the
        // way the proposal's message opens the screen.
        int lockId = Accounts.post("my_pms_locked.php", user, "user_id", from.getString("user_id")).getInt("lock_id");
        VernostActivity screen = open(VernostActivity.class, from, "pm", lockId);
        // The check is fixed to "Анна", so from must be Anna's account for the show page to pass.
        assertTrue(text(screen, R.id.txt_vernost_show_text1).contains("Анна"));
        screen.findViewById(button).performClick();
        finished(screen);
    }

    private static String state(JSONObject user, JSONObject other) throws Exception {
        return Accounts.post("my_pms_locked.php", user, "user_id", other.getString("user_id")).getString("task");
    }

    /**
     * Requires RESULT_OK, so a screen that closes after an error fails here.
     */
    private static void finished(Activity screen) {
        Wait.until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /**
     * Builds the screen with other's id, username and gender, an empty photo, the origin from and
     * lockId, then waits for R.id.content to become visible before any button is clicked.
     */
    private static <T extends Activity> T open(Class<T> screen, JSONObject other, String from, int lockId) throws Exception {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), screen)
                .putExtra("profile_id", other.getInt("user_id")).putExtra("profile_username", other.getString("user_username"))
                .putExtra("profile_pol", other.getInt("user_pol")).putExtra("profile_photo", "").putExtra("from_activity", from)
                .putExtra("lock_id", lockId);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Wait.until(() -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
