/*
 * Drives ProfileActivity as another user sees it, against the local site. openHerProfile gives a
 * woman's account an interest and a like tag, logs in as a man and opens her profile. It stores
 * her account and the activity controller in fields that the tests reuse. The tests then click
 * through likes, the list, the first step, messaging, adopting her interest and tag, the complaint
 * form, the trust check and blocking. Each outcome is read back from profile.php through
 * herProfile. Order matters: whichever account logged in last is the one that the screens and call
 * act for.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import api.ApiClient;
import dialog.MessageDialog;
import ru.obrivik.web.testutil.Wait;
import server.Paid;
import server.SiteServer;

/** Another user's profile (ProfileActivity) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class OtherProfileTest extends ProfileTestSupport {
    /**
     * Set by openHerProfile. herProfile reads her user_id from it, so every test calls
     * openHerProfile first.
     */
    JSONObject her;
    /**
     * Kept so that complaintTrustCheckAndBlock can pause this same activity after clicking block.
     */
    ActivityController<ProfileActivity> controller;

    /** She has an interest and a like tag; he opens her profile as the lists do. */
    private ProfileActivity openHerProfile() throws Exception {
        her = signUp("Эльмира", 1);
        // The interest and tag are added while logged in as her. Logging in as him afterwards
        // switches the account that the screen uses.
        logIn(her);
        call("js/ajax/interes_add.php", params("interes_text", "Театр"));
        call("js/ajax/lidedislike_add.php", params("title", "Юмор"));
        JSONObject him = signUp("Марат", 0);
        logIn(him);
        // The same extras the lists pass: her id, an age and the name shown in the header.
        Intent intent = new Intent(context, ProfileActivity.class).putExtra("profile_id", her.getInt("user_id"))
                .putExtra("profile_age", 31).putExtra("profile_username", "Эльмира");
        controller = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        ProfileActivity profile = controller.get();
        TextView name = profile.findViewById(R.id.txt_profile_name);
        // The header text only begins with the name and continues after it, so the check uses a
        // prefix.
        Wait.until(() -> name.getText().toString().startsWith("Эльмира"));
        return profile;
    }

    private JSONObject herProfile() {
        // profile.php with a user_id returns her profile as the logged-in user sees it, including
        // user_act, which holds his actions toward her.
        return call("profile.php", params("user_id", her.optInt("user_id")));
    }

    @Test
    public void likeListFirstStepAndMessage() throws Exception {
        ProfileActivity profile = openHerProfile();

        profile.findViewById(R.id.btn_profile_likes).performClick();
        profile.findViewById(R.id.btn_list_add_white).performClick();
        profile.findViewById(R.id.btn_profile_first_step).performClick();
        // The three clicks each send a request without waiting. Polling continues until user_act
        // shows liked 1, in_list 1 and first_step -1; only then is the likes button checked.
        Wait.until(() -> {
            JSONObject act = herProfile().optJSONObject("user_act");
            return act.optInt("liked") == 1 && act.optInt("in_list") == 1 && act.optInt("first_step") == -1;
        });
        assertEquals(View.GONE, profile.findViewById(R.id.btn_profile_likes).getVisibility());

        profile.findViewById(R.id.btn_profile_send_msg).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(MessengerActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(her.getInt("user_id"), chat.getIntExtra("profile_id", 0));
        // from_activity tells MessengerActivity that it was opened from a profile.
        assertEquals("profile", chat.getStringExtra("from_activity"));

        // on his profile she reads that he likes her and made her the first step
        Intent his = new Intent(context, ProfileActivity.class).putExtra("profile_id", prefs.getInt("user_id", 0)).putExtra("profile_username", "Марат");
        // Switching the login to her before building his profile makes the info block describe his
        // actions toward her.
        logIn(her);
        ProfileActivity hisProfile = Robolectric.buildActivity(ProfileActivity.class, his).setup().get();
        LinearLayout info = hisProfile.findViewById(R.id.layout_profile_infouser);
        Wait.until(() -> OwnProfileTest.findText(info, "Он сказал, что Вы ему нравитесь") != null);
        assertTrue(OwnProfileTest.findText(info, "Делал к Вам первый шаг") != null);
        assertEquals("Казань", ((TextView) hisProfile.findViewById(R.id.txt_profile_nacver)).getText().toString()); // nothing else set
    }

    @Test
    public void herInterestAndTagBecomeMineAndSearchOpens() throws Exception {
        ProfileActivity profile = openHerProfile();

        // Clicking her interest chip shows a MessageDialog. Its positive button adds the interest
        // to the viewer's own profile, and the toast appears immediately.
        OwnProfileTest.findText(profile.findViewById(R.id.flow_profile_itneres), "Театр").performClick();
        MessageDialog interest = (MessageDialog) ShadowDialog.getLatestDialog();
        interest.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Интерес добавлен", ShadowToast.getTextOfLatestToast());

        OwnProfileTest.findText(profile.findViewById(R.id.flow_likedislike_like), "Юмор").performClick();
        // The like-tag chip's dialog explains the tag; its positive button adopts the tag.
        assertEquals("Умение шутить и смеяться над собой.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both adoptions reach the site asynchronously, so the own profile (profile.php without
        // user_id) is polled until it holds one interest and the adopted like.
        Wait.until(() -> {
            JSONObject mine = call("profile.php", params());
            return mine.optJSONArray("list_interes").length() == 1 && mine.optJSONObject("likedislike").optString("like").equals("Юмор");
        });

        // The interest dialog was kept in a variable because the tag dialog has since become the
        // latest one. Its neutral button opens MainActivity with go_search_interes_users set to 1.
        interest.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent search = shadowOf(profile).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(1, search.getIntExtra("go_search_interes_users", 0));
    }

    @Test
    public void complaintTrustCheckAndBlock() throws Exception {
        ProfileActivity profile = openHerProfile();

        shadowOf(profile).clickMenuItem(R.id.action_profile_complaint);
        Intent complaint = shadowOf(profile).getNextStartedActivityForResult().intent;
        ComplaintActivity form = Robolectric.buildActivity(ComplaintActivity.class, complaint).setup().get();
        form.findViewById(R.id.complaint_2).performClick();
        // This send carries a reason but no comment, and the form stays open.
        form.findViewById(R.id.complaint_send).performClick();
        assertTrue(!form.isFinishing());
        ((EditText) form.findViewById(R.id.complaint_comment)).setText("Чужие фотографии");
        form.findViewById(R.id.checkbox_add_inblack).performClick();
        form.findViewById(R.id.complaint_send).performClick();
        Wait.until(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The result carries add_inblack 1 because the checkbox was ticked before the second send.
        assertEquals(1, shadowOf(form).getResultIntent().getIntExtra("add_inblack", 0));

        // Paid access is granted to the logged-in account, found by the e-mail stored in prefs,
        // before the trust check is opened.
        Paid.grant(SiteServer.start(), prefs.getString("user_email", ""));
        Intent trust = new Intent(context, TrustCheckActivity.class).putExtra("profile_id", her.getInt("user_id"))
                .putExtra("profile_pol", 1).putExtra("profile_username", "Эльмира").putExtra("profile_photo", "");
        TrustCheckActivity check = Robolectric.buildActivity(TrustCheckActivity.class, trust).setup().get();
        TextView left = check.findViewById(R.id.txt_trustcheck_num);
        // Waits until the count label has loaded and shows a 3.
        Wait.until(() -> left.getText().toString().contains("3"));
        check.findViewById(R.id.btn_trustcheck_send).performClick();
        LinearLayout result = check.findViewById(R.id.layout_trustcheck);
        // The send button hides once the check has run, and the result block then says the result
        // is positive.
        Wait.until(() -> check.findViewById(R.id.btn_trustcheck_send).getVisibility() == View.GONE);
        assertTrue(OwnProfileTest.findTextContaining(result, "положительный") != null);

        // taskdel 1 takes her back off his list, undoing the blacklisting from the complaint, so
        // the block below starts from a clean state.
        call("js/ajax/list.php", params("id", her.getInt("user_id"), "taskdel", 1)); // the complaint's blacklisting undone
        // a slow network: the block has not gone out yet when Android pauses the screen that finish() closes
        AsyncHttpClient client = ReflectionHelpers.getStaticField(ApiClient.class, "client");
        ExecutorService pool = client.getThreadPool(), busy = Executors.newSingleThreadExecutor();
        CountDownLatch slow = new CountDownLatch(1);
        busy.execute(() -> { try { slow.await(); } catch (InterruptedException e) { } });
        client.setThreadPool(busy);
        // The finally block restores the original pool and releases the latch even if the click or
        // the pause throws, which lets the queued request run.
        try {
            shadowOf(profile).clickMenuItem(R.id.action_profile_block);
            controller.pause();
        } finally {
            client.setThreadPool(pool);
            slow.countDown();
        }
        // Even with the request still pending, the screen has started ErrorActivity with an
        // unblock button and is finishing.
        Intent blocked = shadowOf(profile).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), blocked.getComponent().getClassName());
        assertEquals("Разблокировать", blocked.getStringExtra("error_submit_btn"));
        assertTrue(profile.isFinishing());
        // The held request still reaches the site once it is released: in_list becomes 3 for her.
        Wait.until(() -> herProfile().optJSONObject("user_act").optInt("in_list") == 3);
    }
}
