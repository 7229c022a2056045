/*
 * Exercises the list screens against SiteServer. Accounts are put on each other's lists through
 * js/ajax/list.php with a list type, one user logs in, and ListActivity or MainActivity is built
 * so its fragments load from the site. The checks cover deleting a selected row and confirming it
 * on the site, and activating a match so that MessengerActivity opens. They also cover the
 * added-me card's intent extras, the lists opened as from the settings, and paging in the online
 * tab when a refresh races a next-page request. Each test starts SiteServer itself and waits on UI
 * or site state through Wait.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

import app.adapter.ProfileAdapter;
import app.likes.AddedListFragment;
import app.likes.MatchListFragment;
import app.likes.MyListFragment;
import app.likes.MyListFragment2;
import app.likes.MyListFragment3;
import app.likes.ProfileListFragment;
import dialog.MessageDialog;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Screen;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** Lists (ListActivity and the settings' lists, my_list.php, my_list_ok.php, my_list_added.php). */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Test
    public void listsScreenShowsPossibleMatchesAndAddedMe() throws Exception {
        SiteServer.start();
        JSONObject anna = Accounts.signUp("Анна", 1, "Казань"), boris = Accounts.signUp("Борис", 0, "Казань"),
                vera = Accounts.signUp("Вера", 1, "Казань"), gleb = Accounts.signUp("Глеб", 0, "Казань");
        // Anna and Boris add each other, Anna alone adds Gleb and Vera alone adds Anna, so the
        // match page holds Boris, the added-me page holds Vera and Gleb is the row deleted from
        // Anna's own list.
        addToList(anna, boris, 0);
        addToList(boris, anna, 0);
        addToList(anna, gleb, 0);
        addToList(vera, anna, 0);
        Accounts.logIn(anna);

        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ListActivity.class)
                .putExtra("position", 0).putExtra("added_show", 1);
        ListActivity lists = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        LikesSupport.waitText(lists, ProfileListFragment.class, "Глеб");
        ((Spinner) lists.findViewById(R.id.spinner_nav)).setSelection(1);
        Wait.until(() -> "Сортировка списка: По онлайну".equals(ShadowToast.getTextOfLatestToast()));
        ((View) LikesSupport.waitText(lists, ProfileListFragment.class, "Глеб").getParent()).performLongClick();
        LikesSupport.deleteSelected(lists);
        LikesSupport.waitGone(lists, ProfileListFragment.class, "Глеб");
        // The site is queried directly until Gleb no longer appears in Anna's default list, so the
        // delete must have reached it.
        Wait.until(() -> !Accounts.post("my_list.php", anna).toString().contains("Глеб"));

        ViewPager pager = lists.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        LikesSupport.waitText(lists, MyListFragment3.class, "Борис");

        // a match is activated and offers the chat
        pager.setCurrentItem(2);
        View row = (View) LikesSupport.waitText(lists, MatchListFragment.class, "Борис").getParent();
        row.findViewById(R.id.imageView_init).performClick();
        // "Активация" (a progress dialog) shows while the site answers, then "Активировано"
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Screen.texts(ShadowDialog.getLatestDialog()).contains("Активировано"));
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> shadowOf(lists).peekNextStartedActivity() != null); // after the site's answer
        Intent chat = shadowOf(lists).getNextStartedActivity();
        assertEquals(MessengerActivity.class.getName(), chat.getComponent().getClassName());
        // The chat must target Boris by his numeric user id; the default 0 would fail if the extra
        // were missing.
        assertEquals(boris.getInt("user_id"), chat.getIntExtra("profile_id", 0));

        // "added me": the message button hands the age and gender as numbers; "mutual?" adds Vera back after a confirm
        pager.setCurrentItem(3);
        // Two getParent calls climb from the name's view to the card that holds the message and
        // mutual buttons.
        View card = (View) LikesSupport.waitText(lists, AddedListFragment.class, "Вера").getParent().getParent();
        card.findViewById(R.id.added_request_im).performClick();
        Intent message = shadowOf(lists).getNextStartedActivity();
        assertEquals(vera.getInt("user_id"), message.getIntExtra("profile_id", 0));
        // Age is computed from today's date rather than fixed, so the check keeps working as years
        // pass; Period.getYears counts only full years, so the number goes up on the birthday
        // itself.
        assertEquals(java.time.Period.between(java.time.LocalDate.of(1990, 5, 5), java.time.LocalDate.now()).getYears(), message.getIntExtra("profile_age", -1));
        // profile_pol must arrive as the int 1, the gender Vera signed up with, and not as text;
        // -1 as default exposes a missing extra.
        assertEquals(1, message.getIntExtra("profile_pol", -1));
        card.findViewById(R.id.added_request_do).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the mutual dialog adds Vera to Anna's list on the site, which is polled until
        // her name shows up.
        Wait.until(() -> Accounts.post("my_list.php", anna).toString().contains("Вера"));
    }

    @Test
    public void settingsListsShowAndDeleteTheirUsers() throws Exception {
        SiteServer.start();
        JSONObject anna = Accounts.signUp("Анна", 1, "Казань"), dina = Accounts.signUp("Дина", 1, "Казань"),
                egor = Accounts.signUp("Егор", 0, "Казань");
        // Type 1 and type 2 fill separate lists, read here by MyListFragment and MyListFragment2
        // respectively.
        addToList(anna, dina, 1);
        addToList(anna, egor, 2);
        Accounts.logIn(anna);

        // opened from the settings as SettingsFragment opens them
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each fragment replaces the container and goes on the back stack; the second one replaces
        // the first before its row is long-clicked.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, MyListFragment.newInstance(0)).addToBackStack(null).commit();
        LikesSupport.waitText(main, MyListFragment.class, "Дина");
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, MyListFragment2.newInstance(0)).addToBackStack(null).commit();
        ((View) LikesSupport.waitText(main, MyListFragment2.class, "Егор").getParent()).performLongClick();
        LikesSupport.deleteSelected(main);
        LikesSupport.waitGone(main, MyListFragment2.class, "Егор");
        // Passing type 2 limits the query to Egor's list, which must now be empty.
        Wait.until(() -> Accounts.post("my_list.php", anna, "type", "2").optJSONArray("list").length() == 0);
    }

    /**
     * A pull-to-refresh sent while page 2 of the online list is still unanswered must leave page 1
     * at the top and show no profile twice.
     */
    @Test
    public void aRefreshWhileTheNextPageLoadsShowsPageOneFirstAndOnce() throws Exception {
        SiteServer.start();
        JSONObject anna = Accounts.signUp("Анна", 1, "Казань");
        // With 22 profiles the first load stops at 20 and the last two need a second page request.
        for (int i = 0; i < 22; i++) addToList(anna, Accounts.signUp("Игорь", 0, "Казань"), 0);
        Accounts.logIn(anna);
        ListActivity lists = Robolectric.buildActivity(ListActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), ListActivity.class).putExtra("position", 1)).setup().get();
        MyListFragment3 online = LikesSupport.find(lists.getSupportFragmentManager(), MyListFragment3.class);
        GridView grid = online.getView().findViewById(R.id.list_profile_thumb);
        // Private fields of the fragment (adapter, progressFooter, refreshing) are read with
        // ReflectionHelpers to watch its paging state.
        ProfileAdapter shown = ReflectionHelpers.getField(online, "adapter");
        Wait.until(() -> shown.getCount() == 20);
        int first = shown.getItem(0).profileId;
        View footer = ReflectionHelpers.getField(online, "progressFooter");

        // the stand-in answers in turn: page 2, asked for first, is still unanswered when the swipe sends page 1
        synchronized (SiteServer.start()) {
            // Selecting the last of the 20 items scrolls to the end, which starts the next-page
            // load and brings up the footer.
            grid.setSelection(19);
            Wait.stepUntil(() -> footer.getVisibility() == View.VISIBLE);
            Wait.until(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().startsWith("HTTP-Dispatcher") && t.getState() == Thread.State.BLOCKED));
            online.refresh();
        }
        // Once refreshing is false, the first item must be the same profile as before the swipe.
        Wait.until(() -> !(boolean) ReflectionHelpers.getField(online, "refreshing"));
        assertEquals(first, shown.getItem(0).profileId);
        Set<Integer> ids = new HashSet<>();
        // HashSet.add returns false for an id already seen, so any profile listed twice fails the
        // assertion.
        for (int i = 0; i < shown.getCount(); i++) assertTrue(ids.add(shown.getItem(i).profileId));
    }

    /**
     * Puts other on user's list of the given type through the site's ajax endpoint, as user would.
     */
    private static void addToList(JSONObject user, JSONObject other, int type) throws Exception {
        Accounts.post("js/ajax/list.php", user, "id", other.getString("user_id"), "type", String.valueOf(type));
    }
}
