/*
 * Drives the likes section end to end against SiteServer. Three accounts are signed up and trade
 * user likes and photo likes through the site's ajax endpoints. Anna then logs in and MainActivity
 * opens on the MY_LIKES section. The test works on the first tab first, sorting it and deleting a
 * row, and then walks the view pager's other three tabs in order. The LikesSupport helpers wait
 * for a named fragment's view to show or drop a string, and the deletion is checked both in the
 * list and by asking my_likes.php directly.
 */
package ru.obrivik.web;


import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.likes.LikesFragment2;
import app.likes.MyLikesFragment;
import app.likes.MyLikesPhotoFragment;
import app.likes.PhotoLikesFragment;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** Likes tabs (LikesFragment, my_likes.php and my_likes_photo.php): both ways, sorting, deleting. */
@RunWith(RobolectricTestRunner.class)
public class LikesTest {

    @Test
    public void showsLikesBothWaysSortsAndDeletes() throws Exception {
        SiteServer.start();
        JSONObject anna = Accounts.signUp("Анна", 1, "Казань"), boris = Accounts.signUp("Борис", 0, "Казань"),
                vera = Accounts.signUp("Вера", 1, "Казань");
        // Boris and Vera like Anna and Anna likes Boris back, so Anna's first tab lists both of
        // them while Boris alone turns up on the tab of her own likes.
        Accounts.post("js/ajax/likes.php", boris, "id", anna.getString("user_id"));
        Accounts.post("js/ajax/likes.php", vera, "id", anna.getString("user_id"));
        Accounts.post("js/ajax/likes.php", anna, "id", boris.getString("user_id"));
        // Boris likes a photo Anna uploads and Anna likes one of Vera's, which feeds the two photo
        // tabs checked at the end.
        Accounts.post("js/ajax/media_like.php", boris, "id", String.valueOf(LikesSupport.uploadPhoto(anna)));
        Accounts.post("js/ajax/media_like.php", anna, "id", String.valueOf(LikesSupport.uploadPhoto(vera)));
        Accounts.logIn(anna);

        MainActivity main = LikesSupport.openSection("MY_LIKES");
        LikesSupport.waitText(main, MyLikesFragment.class, "Борис");
        LikesSupport.waitText(main, MyLikesFragment.class, "Вера");

        // the toolbar spinner sorts the shown tab by online
        main.navSpinner.setSelection(1);
        Wait.until(() -> "Сортировка списка: По онлайну".equals(ShadowToast.getTextOfLatestToast()));
        SwipeRefreshLayout refresh = LikesSupport.viewOf(main, MyLikesFragment.class).findViewById(R.id.refresh);
        Wait.until(() -> !refresh.isRefreshing()); // the sorted page has come back before the delete
        LikesSupport.waitText(main, MyLikesFragment.class, "Борис");

        // deleting a selected row takes the like off the site
        ((android.view.View) LikesSupport.waitText(main, MyLikesFragment.class, "Борис").getParent()).performLongClick();
        LikesSupport.deleteSelected(main);
        LikesSupport.waitGone(main, MyLikesFragment.class, "Борис");
        // Only Vera's like should remain, so the site's list goes from 2 entries to 1; the site is
        // polled because the delete request finishes after the click returns.
        Wait.until(() -> Accounts.post("my_likes.php", anna).optJSONArray("list").length() == 1);

        ViewPager pager = main.findViewById(R.id.viewpager);
        // Tabs are chosen by index, and each waitText names the fragment class expected on that
        // page.
        pager.setCurrentItem(1);
        LikesSupport.waitText(main, LikesFragment2.class, "Борис");
        pager.setCurrentItem(2);
        LikesSupport.waitText(main, PhotoLikesFragment.class, "Борис");
        pager.setCurrentItem(3);
        LikesSupport.waitText(main, MyLikesPhotoFragment.class, "Вам понравилась фотография\nВера");
    }
}
