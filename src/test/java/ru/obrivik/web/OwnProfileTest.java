/*
 * Exercises the user's own profile, ProfileFragment placed in MainActivity's container, against
 * the local site. Data is first saved through the inherited call helper while logged in. The
 * fragment is then committed synchronously and polled until its views fill. The first test covers
 * the questionnaire text, dislike and interest chips, reloading after the editor returns, and the
 * photo button. The second covers the paid panel that refreshes the visit time. findText and
 * findTextContaining are depth-first view searches that OtherProfileTest also uses.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.likes.ProfileFragment;
import dialog.MessageDialog;
import ru.obrivik.web.testutil.Wait;
import server.Paid;
import server.SiteServer;

/** Own profile (ProfileFragment in MainActivity, profile.php). */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest extends ProfileTestSupport {

    @Test
    public void showsProfileDeletesInterestAndReloadsAfterAnEdit() throws Exception {
        JSONObject me = signUp("Алия", 1);
        logIn(me);
        call("js/ajax/interes_add.php", params("interes_text", "Футбол"));
        // Saves the search questionnaire that txt_anketa_ishtext must show below.
        call("my_profedit.php", params("task", "dosave_ish", "ish_cel", "2", "ish_pol", 0, "ish_text", "Ищу серьезного человека"));
        // The dislike saved here is the one whose chip is clicked below.
        call("my_likedislike.php", params("task", "dosave_dislike", "dislike_har", "", "dislike_cen", "1"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, ProfileFragment.newInstance(0), "fragment_my_profile").commitNow();
        TextView name = main.findViewById(R.id.txt_profile_name);
        // The header begins with the name, a comma and a space, followed by more text.
        Wait.until(() -> name.getText().toString().startsWith("Алия, "));
        assertEquals("Казань", ((TextView) main.findViewById(R.id.txt_profile_nacver)).getText().toString());
        assertEquals("Ищу серьезного человека", ((TextView) main.findViewById(R.id.txt_anketa_ishtext)).getText().toString());
        // a saved dislike shows as a chip that explains itself
        findText(main.findViewById(R.id.flow_likedislike_dislike), "Курение").performClick();
        assertEquals("Табак и сигареты в любом виде.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // an interest chip asks, then deletes the interest on the site
        TextView chip = findText(main.findViewById(R.id.flow_profile_itneres), "Футбол");
        chip.performClick();
        MessageDialog confirm = (MessageDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chip hides as soon as the deletion is confirmed. The site's copy is then polled
        // until its interest list is empty.
        assertEquals(View.GONE, chip.getVisibility());
        Wait.until(() -> call("profile.php", params()).optJSONArray("list_interes").length() == 0);

        // the questionnaire button opens its editor; a saved edit shows when it returns
        main.findViewById(R.id.btn_edit_obomne).performClick();
        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ProfEditActivity.class.getName(), editor.getComponent().getClassName());
        // The programs section is hidden while the account has no program.
        assertEquals(View.GONE, main.findViewById(R.id.layout_profile_programs).getVisibility());
        // While the editor is nominally open, the name and a program are changed on the site
        // directly. Delivering RESULT_OK then makes the fragment reload, so both changes appear.
        call("my_profedit.php", params("task", "dosave", "imya", "Алина", "city", "Казань", "birzday", "1995.5.17", "pol", 1));
        call("program.php", params("program_id", 1, "task", "add"));
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, new Intent());
        Wait.until(() -> name.getText().toString().startsWith("Алина, "));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_profile_programs).getVisibility());
        assertTrue(findText(main.findViewById(R.id.flow_profile_programs), "Знакомство по интересам") != null);

        main.findViewById(R.id.btn_add_photo).performClick();
        assertEquals(UploadPhotoActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void powerPanelUpdatesTheVisitTime() throws Exception {
        JSONObject me = signUp("Наиля", 1);
        logIn(me);
        // The power panel is only tested with paid access, granted before the online setting is
        // saved.
        Paid.grant(SiteServer.start(), me.getString("email"));
        call("my_account.php", params("task", "save_power", "type", "online", "do", "1"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, ProfileFragment.newInstance(0), "fragment_my_profile").commitNow();
        // Waits for the refresh button to appear in the power panel. Because the online setting
        // was saved above, the status line says that the visit time is not recorded.
        Wait.until(() -> findTextContaining(main.findViewById(R.id.layout_btn_user_power), "ОБНОВИТЬ ВРЕМЯ ПОСЕЩЕНИЯ") != null);
        assertEquals("-Время вашего посещения сайта не записывается", ((TextView) main.findViewById(R.id.txt_profile_power)).getText().toString());

        assertTrue(findTextContaining(main.findViewById(R.id.layout_btn_user_power), "ОБНОВИТЬ ВРЕМЯ ПОСЕЩЕНИЯ").isEnabled());
        findTextContaining(main.findViewById(R.id.layout_btn_user_power), "ОБНОВИТЬ ВРЕМЯ ПОСЕЩЕНИЯ").performClick();
        TextView lastActive = main.findViewById(R.id.txt_profile_lastactive);
        // The toast shows first; by then the last-active line reads as currently on the site.
        Wait.until(() -> "Время посещения обновлено".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Сейчас на сайте", lastActive.getText().toString());
    }

    /**
     * Depth-first, in child order. It returns the first TextView whose whole text equals the given
     * text, and returns null when none matches. Buttons count because they are TextViews.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Same search order as findText, but it matches a substring, for labels whose full text is not
     * fixed by the test.
     */
    static TextView findTextContaining(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findTextContaining(((ViewGroup) view).getChildAt(i), part);
                if (found != null) return found;
            }
        return null;
    }
}
