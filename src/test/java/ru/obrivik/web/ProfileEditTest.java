/*
 * Drives the profile editors in Robolectric against SiteServer. Each test signs up and logs in a
 * new user through ProfileTestSupport, builds an editor activity and edits its fields. It then
 * clicks the save menu item, waits for the activity to finish and reads the stored values back
 * with call. The questionnaire test also checks the empty-name refusal and the birthday picker.
 * The dislike test breaks the save by repointing the site.url property, then retries from the
 * dialog. The interest tests add items from the search suggestions, from a category list and from
 * the dialog shown on back.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.obrivik.web.testutil.Screen;
import ru.obrivik.web.testutil.Wait;

/** Profile editing: questionnaire, looking-for, likes and dislikes, interests. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest extends ProfileTestSupport {

    @Test
    public void questionnaireRefusesAnEmptyNameAndSaves() throws Exception {
        // The sign-up reply goes straight to logIn, which writes user_id, token and the rest into
        // the default preferences; call builds its ApiClient from those preferences, so the editor
        // and the read-backs run as this user.
        logIn(signUp("Ильдар", 0));
        ProfEditActivity editor = Robolectric.buildActivity(ProfEditActivity.class).setup().get();
        // Fields are read only once R.id.content is visible; the check below expects the signed-up
        // name to be in the field by then.
        Wait.until(() -> editor.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        EditText name = editor.findViewById(R.id.profedit_imya);
        assertEquals("Ильдар", name.getText().toString());

        // the birthday picker opens when its field gains focus, not again when focus leaves it
        editor.findViewById(R.id.profedit_birzhday).requestFocus();
        // Giving focus to the birthday field is expected to have shown the spinner date picker as
        // the most recent dialog.
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof com.tsongkha.spinnerdatepicker.DatePickerDialog);
        picker.dismiss();
        name.requestFocus();
        // Compared by identity: if losing focus had opened a second picker, the latest dialog
        // would be a different object.
        assertTrue(ShadowDialog.getLatestDialog() == picker);

        // With the name empty, save must show the toast naming the field and leave the editor
        // open.
        name.setText("");
        shadowOf(editor).clickMenuItem(R.id.save);
        assertEquals("Пожалуйста, заполните поле \"Ваше имя\"", ShadowToast.getTextOfLatestToast());
        assertTrue(!editor.isFinishing());

        // Second save: name changed to Ильнар, height 180 and the kurenie1 option picked.
        name.setText("Ильнар");
        ((EditText) editor.findViewById(R.id.profedit_rost)).setText("180");
        editor.findViewById(R.id.kurenie1).performClick();
        shadowOf(editor).clickMenuItem(R.id.save);
        // The save completes asynchronously, so the test waits for the activity to finish before
        // checking RESULT_OK.
        Wait.until(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // params() with no arguments gives an empty request, so profile.php answers for the
        // logged-in session.
        JSONObject profile = call("profile.php", params()).getJSONObject("profile");
        assertEquals("Ильнар", profile.getString("profile_name"));
        // The kurenie1 choice is expected back as the text "Не курю" in the anketa's zdorovie
        // field.
        assertEquals("Не курю", call("profile.php", params()).getJSONObject("anketa").getString("zdorovie")); // by the editor's title
        // The save also rewrites the stored user_username, which logIn had set to Ильдар.
        assertEquals("Ильнар", prefs.getString("user_username", ""));
    }

    @Test
    public void lookingForIsSaved() throws Exception {
        logIn(signUp("Гузель", 1));
        ProfEditIshActivity editor = Robolectric.buildActivity(ProfEditIshActivity.class).setup().get();
        Wait.until(() -> editor.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        ((CheckBox) editor.findViewById(R.id.profedit_ish_cel2)).performClick();
        ((EditText) editor.findViewById(R.id.profedit_ish_text)).setText("Для семьи");
        shadowOf(editor).clickMenuItem(R.id.save);
        Wait.until(editor::isFinishing);
        // Read back with my_profedit.php, task show_ish; contains rather than equals lets ish_cel
        // carry other goals besides 2.
        JSONObject ish = call("my_profedit.php", params("task", "show_ish")).getJSONObject("anketa");
        assertTrue(ish.getString("ish_cel").contains("2"));
        assertEquals("Для семьи", ish.getString("ish_text"));
    }

    @Test
    public void likesAndDislikesAreSaved() throws Exception {
        logIn(signUp("Руслан", 0));
        ProfEditLikeActivity likes = Robolectric.buildActivity(ProfEditLikeActivity.class).setup().get();
        Wait.until(() -> likes.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        Screen.find(likes.getWindow().getDecorView(), "Верность").performClick(); // by its label, like_sem 1
        shadowOf(likes).clickMenuItem(R.id.save);
        Wait.until(likes::isFinishing);
        // One tick on the like screen leaves like_sem as the string "1" in the list from
        // my_likedislike.php, task like.
        assertEquals("1", call("my_likedislike.php", params("task", "like")).getJSONObject("list").getString("like_sem"));

        // A second editor in the same session; dislikes are saved and read separately from likes.
        ProfEditDislikeActivity dislikes = Robolectric.buildActivity(ProfEditDislikeActivity.class).setup().get();
        Wait.until(() -> dislikes.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        Screen.find(dislikes.getWindow().getDecorView(), "Неуважение к старшим").performClick(); // dislike_cen q
        shadowOf(dislikes).clickMenuItem(R.id.save);
        Wait.until(dislikes::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(dislikes).getResultCode());
        assertEquals("q", call("my_likedislike.php", params("task", "dislike")).getJSONObject("list").getString("dislike_cen"));
    }

    /** A save that fails for want of network keeps the screen and its edits; "Повторить" saves. */
    @Test
    public void aFailedDislikeSaveStaysOpenAndIsRetried() throws Exception {
        logIn(signUp("Рамиль", 0));
        ProfEditDislikeActivity dislikes = Robolectric.buildActivity(ProfEditDislikeActivity.class).setup().get();
        Wait.until(() -> dislikes.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        dislikes.findViewById(R.id.profedit_dislike_har5).performClick();
        // The configured URL is kept so it can be put back before the retry.
        String site = System.getProperty("site.url");
        // A loopback address on port 1, where no server is expected to answer, so the save request
        // fails.
        System.setProperty("site.url", "http://127.0.0.1:1/");
        shadowOf(dislikes).clickMenuItem(R.id.save);
        // The exact no-network toast text marks the failed save.
        Wait.until(() -> "Отсутствует подключение к сети".equals(ShadowToast.getTextOfLatestToast()));
        // Runs pending main-thread work, so a finish queued by the failure would show up before
        // the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dislikes.isFinishing());

        // Restored before pressing the retry button, so the retried request reaches SiteServer
        // again.
        System.setProperty("site.url", site);
        ((dialog.MessageDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(dislikes::isFinishing);
        // The har5 box ticked before the failure survives it and is stored as dislike_har "5".
        assertEquals("5", call("my_likedislike.php", params("task", "dislike")).getJSONObject("list").getString("dislike_har"));
    }

    @Test
    public void interestsAreAddedByNameAndFromACategory() throws Exception {
        logIn(signUp("Айгуль", 1));
        ProfEditInteresActivity editor = Robolectric.buildActivity(ProfEditInteresActivity.class).setup().get();
        AutoCompleteTextView search = editor.findViewById(R.id.autoCompleteinteres);
        search.setText("Йог");
        // Advances main-looper time by one second, so work delayed after the typing runs before
        // the test waits for suggestions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Wait.until(() -> search.getAdapter().getCount() > 0);
        // The suggestion drop-down is never shown, so a new ListView hosts the adapter. The
        // listener is called with position 0, as a tap on the first suggestion would be.
        ListView dropDown = new ListView(editor);
        dropDown.setAdapter(search.getAdapter());
        search.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        // The picked suggestion is stored without the save menu; the profile's list_interes grows
        // to one entry.
        Wait.until(() -> call("profile.php", params()).optJSONArray("list_interes").length() == 1);
        assertEquals("Йога", call("profile.php", params()).getJSONArray("list_interes").getJSONObject(0).getString("interes_title"));

        ListView categories = editor.findViewById(R.id.listview_interes_cats);
        // Taps the first category; idling the main looper lets the click's work run before the
        // interest list is inspected.
        shadowOf(categories).performItemClick(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView interests = editor.findViewById(R.id.listview_interes_list);
        Wait.until(() -> interests.getAdapter() != null && interests.getAdapter().getCount() > 1);
        // populateItems lays out the rows so getChildAt(0) returns a view.
        shadowOf(interests).populateItems();
        CheckBox first = interests.getChildAt(0).findViewById(R.id.interes_list_title);
        // The title is kept so the stored interest can be matched to the ticked box.
        String title = first.getText().toString();
        first.performClick();
        shadowOf(editor).clickMenuItem(R.id.save);
        // The category tick is stored only through the save menu; it becomes the second entry,
        // index 1, after Йога.
        Wait.until(() -> call("profile.php", params()).optJSONArray("list_interes").length() == 2);
        assertEquals(title, call("profile.php", params()).getJSONArray("list_interes").getJSONObject(1).getString("interes_title"));
    }

    /** An interest ticked and left by back is saved by «Сохранить» in the unsaved-changes dialog. */
    @Test
    public void anInterestLeftByBackIsSavedFromTheDialog() throws Exception {
        logIn(signUp("Динара", 1));
        ProfEditInteresActivity editor = Robolectric.buildActivity(ProfEditInteresActivity.class).setup().get();
        // A category is tapped without waiting for R.id.content, unlike the other editors.
        shadowOf((ListView) editor.findViewById(R.id.listview_interes_cats)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView interests = editor.findViewById(R.id.listview_interes_list);
        Wait.until(() -> interests.getAdapter() != null && interests.getAdapter().getCount() > 1);
        shadowOf(interests).populateItems();
        CheckBox first = interests.getChildAt(0).findViewById(R.id.interes_list_title);
        first.performClick();
        // Leaving with an unsaved tick brings up a dialog; Screen.click presses its "Сохранить"
        // button.
        editor.onBackPressed();
        Screen.click(ShadowDialog.getLatestDialog(), "Сохранить");
        Wait.until(() -> call("profile.php", params()).optJSONArray("list_interes").length() == 1);
        // Both the stored interest and the "Интересы добавлены" toast are required.
        Wait.until(() -> "Интересы добавлены".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(first.getText().toString(),
                call("profile.php", params()).getJSONArray("list_interes").getJSONObject(0).getString("interes_title"));
    }
}
