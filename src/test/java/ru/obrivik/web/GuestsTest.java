/*
 * Builds guest visits by having Boris view Anna's profile and Anna view Vera's through
 * profile.php, then opens the hub on MY_GUESTS as Anna. The first tab lists who viewed her and
 * loses Boris after a long press and delete. The second tab, reached through the view pager, lists
 * whom she viewed.
 */
package ru.obrivik.web;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.likes.MyGuestsFragment;
import app.likes.MyGuestsFragment2;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** Guests (ProfileTabsFragment, my_guests.php): who viewed me, whom I viewed, deleting a guest. */
@RunWith(RobolectricTestRunner.class)
public class GuestsTest {

    @Test
    public void listsGuestsBothWaysAndDeletes() throws Exception {
        SiteServer.start();
        JSONObject anna = Accounts.signUp("Анна", 1, "Казань"), boris = Accounts.signUp("Борис", 0, "Казань"),
                vera = Accounts.signUp("Вера", 1, "Казань");
        Accounts.post("profile.php", boris, "user_id", anna.getString("user_id"));
        Accounts.post("profile.php", anna, "user_id", vera.getString("user_id"));
        Accounts.logIn(anna);

        MainActivity main = LikesSupport.openSection("MY_GUESTS");
        View name = LikesSupport.waitText(main, MyGuestsFragment.class, "Борис");
        ((View) name.getParent()).findViewById(R.id.image).performLongClick();
        LikesSupport.deleteSelected(main);
        LikesSupport.waitGone(main, MyGuestsFragment.class, "Борис");
        // The site's own my_guests.php list must end empty as well, so the deletion is checked
        // beyond the screen.
        Wait.until(() -> Accounts.post("my_guests.php", anna).optJSONArray("list").length() == 0);

        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        LikesSupport.waitText(main, MyGuestsFragment2.class, "Вера");
    }
}
