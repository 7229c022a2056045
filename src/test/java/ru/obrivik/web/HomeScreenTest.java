/*
 * Exercises MainActivity, the hub, right after a session starts, with the local site started
 * before each test. Tests seed the site through Accounts.post as other users, log one account in,
 * build the activity, then poll with Wait.until because content arrives asynchronously. The shown
 * helper counts a view only when it exists and is visible on screen. Fragment switches are read
 * from R.id.container after idling the main looper, where fragment transactions run. The test that
 * changes a site setting resets it in a finally block.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.likes.MyLikesFragment;
import app.likes.MyMsgFragment;
import app.likes.ProfileFragment;
import app.likes.SearchTabsFragment;
import app.likes.TotoFragment;
import dialog.MessageDialog;
import model.UserItem2;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Screen;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** The hub and its home screen (my_main.php), as the app opens them after a session starts. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void startSite() {
        SiteServer.start();
    }

    private static boolean shown(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    @Test
    public void homeFillsItsSectionsAndItsButtonsOpenWhatTheyName() {
        // Accounts.logIn returns the account, whose user_id addresses the other user's requests
        // below.
        JSONObject me = Accounts.logIn(Accounts.signUp("Тимур", 0, "Казань"));
        JSONObject other = Accounts.signUp("Алсу", 1, "Казань");
        // Alsu places an entry in active search, giving the home screen's in-active block someone
        // to show.
        Accounts.post("inactive.php", other, "task", "add", "inactive_text", "Ищу друзей для походов");
        Accounts.post("profile.php", other, "user_id", me.optString("user_id"));
        Accounts.post("event.php", me, "task", "add", "program_id", "12"); // an event in another city, joined
        Accounts.post("js/ajax/list.php", me, "id", other.optString("user_id"), "type", "0");
        // Each user posting type 0 about the other through list.php makes a mutual pair, which the
        // home screen reports as +1 in txt_list_ok_new.
        Accounts.post("js/ajax/list.php", other, "id", me.optString("user_id"), "type", "0"); // a new match
        Accounts.post("js/ajax/interes_add.php", me, "interes_text", "Театр");
        Accounts.post("js/ajax/interes_add.php", other, "interes_text", "Театр");
        // The shared interest's id is read back from Timur's profile, because the search arguments
        // checked later carry the id, not the text.
        int theatre = Accounts.post("profile.php", me).optJSONArray("list_interes").optJSONObject(0).optInt("interes_id");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for R.id.content to show lets the checks below read views that the home screen's
        // load fills.
        Wait.until(() -> shown(activity, R.id.content));
        assertEquals("Лыжная прогулка", ((TextView) activity.findViewById(R.id.txt_event_title)).getText().toString());
        assertEquals("+1", ((TextView) activity.findViewById(R.id.txt_list_ok_new)).getText().toString());

        GridView fresh = activity.findViewById(R.id.gridView_new_profiles);
        boolean listed = false;
        // The new-profiles grid is scanned through its adapter rather than its child views, so
        // Alsu counts whether or not her cell is laid out.
        for (int i = 0; i < fresh.getAdapter().getCount(); i++) {
            listed |= ((UserItem2) fresh.getAdapter().getItem(i)).username.equals("Алсу");
        }
        assertTrue(listed);
        assertTrue(shown(activity, R.id.layout_in_active_bg));
        // Only a non-empty attention block is required, not particular entries in it.
        assertTrue(((android.widget.LinearLayout) activity.findViewById(R.id.layout_attention)).getChildCount() > 0);

        assertTrue(shown(activity, R.id.layout_notify));
        activity.findViewById(R.id.btn_notify).performClick();
        assertEquals(NotifyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_inactive).performClick();
        assertEquals(InActiveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_search).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchTabsFragment);
        assertEquals("Ручной поиск", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        // back home, the interests button searches by my interests: she shares mine
        activity.onBackPressed();
        // Back returns to the home screen, and the interests button is awaited because it shows
        // only once the home content is back.
        Wait.until(() -> shown(activity, R.id.btn_search_interesses));
        activity.findViewById(R.id.btn_search_interesses).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment search = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The search is opened with the data argument single=1&opt=1 followed by the theatre id as
        // an interesses[] value.
        assertEquals("single=1&opt=1&interesses[]=" + theatre, search.getArguments().getString("data"));
        android.widget.ListView found = activity.findViewById(R.id.list_search);
        // SearchScreensTest.names reads the names in the result list, which contains Alsu once the
        // search has loaded.
        Wait.until(() -> SearchScreensTest.names(found).contains("Алсу"));
    }

    @Test
    public void theDrawerOpensTheSectionsUnderTheirTitlesAndCountsTheirNews() throws Exception {
        JSONObject me = Accounts.signUp("Камила", 1, "Казань"), other = Accounts.signUp("Марат", 0, "Казань");
        // Marat sends a message, likes Kamila and likes her uploaded photo, so both the messages
        // and the likes sections have news for her.
        Accounts.post("im_load.php", other, "task", "im_update_save", "user_id", me.getString("user_id"), "message", "Добрый вечер", "tmp_id", "1");
        Accounts.post("js/ajax/likes.php", other, "id", me.getString("user_id"));
        // uploadPhoto returns the media id, which media_like.php takes as a string.
        Accounts.post("js/ajax/media_like.php", other, "id", String.valueOf(LikesSupport.uploadPhoto(me)));
        Accounts.logIn(me);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Before any section is chosen, the toolbar shows the home title.
        assertEquals("Главная", toolbar.getTitle().toString());

        LikesSupport.drawerSection(activity, "Сообщения");
        LikesSupport.waitText(activity, MyMsgFragment.class, "Добрый вечер");
        assertEquals("Сообщения", toolbar.getTitle().toString());

        // the likes section reports its news; the drawer shows the count beside its title
        LikesSupport.drawerSection(activity, "Я нравлюсь");
        LikesSupport.waitText(activity, MyLikesFragment.class, "Марат");
        android.widget.ListView sections = LikesSupport.openDrawer(activity);
        // The drawer row joins the title and the count with two spaces, and contains matches the
        // whole row text exactly.
        Wait.until(() -> Screen.texts(sections).contains("Я нравлюсь  1"));
    }

    @Test
    public void aNewerReleaseOnTheSiteOffersTheUpdate() {
        Accounts.logIn(Accounts.signUp("Ильдар", 0, "Казань"));
        SiteServer site = SiteServer.start();
        // A site release code of 2 is expected to trigger the update offer; the finally block sets
        // it back to 1 for later tests.
        site.appVersionCode = 2;
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Both the dialog's type and isShowing are checked before the cast below.
            Wait.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
            MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Вышла новая версия"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button opens the store page for the app's package through a market:
            // link.
            assertEquals("market://details?id=ru.obrivik.web", shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            site.appVersionCode = 1;
        }
    }

    @Test
    public void theListBadgeOpensTheListsAndTheirPairChoiceAnswerOpensPairChoice() {
        Accounts.logIn(Accounts.signUp("Руслан", 0, "Казань"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // badgeView appears together with the home content, so both are awaited before its parent
        // is clicked.
        Wait.until(() -> shown(activity, R.id.content) && activity.badgeView != null);

        ((View) activity.badgeView.getParent()).performClick();
        ShadowActivity.IntentForResult lists = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ListActivity.class.getName(), lists.intent.getComponent().getClassName());
        assertEquals(0, lists.intent.getIntExtra("position", -1));
        assertEquals(1, lists.intent.getIntExtra("added_show", 0));

        // An OK result from the lists screen, even carrying an empty intent, makes the hub show
        // TotoFragment.
        shadowOf(activity).receiveResult(lists.intent, Activity.RESULT_OK, new Intent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TotoFragment);
    }

    @Test
    public void extrasFromOtherScreensOpenTheSearchForAnInterestASectionOfAPushOrTheOwnProfile() {
        Accounts.logIn(Accounts.signUp("Самат", 0, "Казань"));
        // go_search_interes_users together with interes_id 7 asks the hub to open the search for
        // that interest at creation.
        Intent interest = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("go_search_interes_users", 1).putExtra("interes_id", 7);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, interest).setup();
        MainActivity activity = controller.get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof SearchTabsFragment);
        // The interest id 7 becomes the interesses[] value of the search's data argument.
        assertEquals("single=1&opt=1&interesses[]=7", shown.getArguments().getString("data"));

        // onNewIntent is called directly with FRAGMENT_OPEN on the running hub, and back then
        // returns to the search that was opened before.
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("FRAGMENT_OPEN", "TOTO"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TotoFragment);
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchTabsFragment);

        // The profile screen asks for the own profile by a preference before it closes.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("goMyProfile", true).apply();
        // Pausing and resuming makes the hub act on the goMyProfile flag: it shows ProfileFragment
        // and clears the flag.
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("goMyProfile", false));
    }
}
