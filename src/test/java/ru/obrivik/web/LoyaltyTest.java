package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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
import server.SiteServer;

/** Loyalty mode (VernostActivity, my_pms_locked.php) and the call to answer (AnswerActivity, my_pms_answer.php). */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {

    @Test
    public void proposesAcceptsAndLeavesTheModeAndCallsToAnswer() throws Exception {
        SiteServer site = SiteServer.start();
        JSONObject anna = Accounts.signUp("Анна", 1, "Казань"), boris = Accounts.signUp("Борис", 0, "Казань");
        site.setPaid(anna.getString("email"), true);

        // Anna proposes the mode from Boris's profile: the default page sends it
        Accounts.logIn(anna);
        VernostActivity screen = open(VernostActivity.class, boris, "profile");
        screen.findViewById(R.id.btn_vernost_send).performClick();
        Wait.until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Приглашение включить режим отправлено", ShadowToast.getTextOfLatestToast());

        // Boris gets the proposal (from a message, with its lock_id) and agrees
        Accounts.logIn(boris);
        int lockId = Accounts.post("my_pms_locked.php", boris, "user_id", anna.getString("user_id")).getInt("lock_id");
        Intent fromMessage = intent(VernostActivity.class, anna, "pm").putExtra("lock_id", lockId);
        screen = Robolectric.buildActivity(VernostActivity.class, fromMessage).setup().get();
        VernostActivity shown = screen;
        Wait.until(() -> shown.findViewById(R.id.btn_vernost_pisitive) != null);
        assertTrue(text(screen, R.id.txt_vernost_show_text1).contains("Анна"));
        screen.findViewById(R.id.btn_vernost_pisitive).performClick();
        Wait.until(shown::isFinishing);
        assertEquals("accept", Accounts.post("my_pms_locked.php", anna, "user_id", boris.getString("user_id")).getString("task"));

        // with the mode on, Anna sees the accept page; leaving it asks first, then ends the mode
        Accounts.logIn(anna);
        screen = open(VernostActivity.class, boris, "profile");
        screen.findViewById(R.id.btn_vernost_cancel).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(screen::isFinishing);
        assertEquals("default", Accounts.post("my_pms_locked.php", anna, "user_id", boris.getString("user_id")).getString("task"));

        // the call to answer is sent once; a second call shows the site's refusal on the page
        AnswerActivity answer = open(AnswerActivity.class, boris, "profile");
        answer.findViewById(R.id.btn_vernost_send).performClick();
        Wait.until(answer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(answer).getResultCode());
        AnswerActivity again = open(AnswerActivity.class, boris, "profile");
        again.findViewById(R.id.btn_vernost_send).performClick();
        Wait.until(() -> again.findViewById(R.id.vernost_default_error).getVisibility() == View.VISIBLE);
        assertEquals("Призыв к ответу уже отправлен", text(again, R.id.txt_vernost_default_error));
    }

    private static Intent intent(Class<? extends Activity> screen, JSONObject other, String from) throws Exception {
        return new Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), screen)
                .putExtra("profile_id", other.getInt("user_id")).putExtra("profile_username", other.getString("user_username"))
                .putExtra("profile_pol", other.getInt("user_pol")).putExtra("profile_photo", "").putExtra("from_activity", from);
    }

    private static <T extends Activity> T open(Class<T> screen, JSONObject other, String from) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent(screen, other, from)).setup().get();
        Wait.until(() -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
