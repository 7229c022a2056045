/*
 * Drives the conversations list end to end against the local test site. Two messages are posted
 * through im_load.php before Anna logs in. The hub is then opened on the MY_MSG section, and every
 * check waits on MyMsgFragment's view. All steps share one MainActivity and one ListView, so each
 * change of navSpinner is set back to 0 before a later step relies on the full list. The row
 * helper climbs from a found text to the list's direct child, which is the view the list's click
 * and long-click handlers are given.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.likes.MyMsgFragment;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.Paid;
import server.SiteServer;

/** Conversations list (MyMsgFragment in MessagesFragment, im_load.php): rows, filters, archive, opening a chat. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    @Test
    public void listsFiltersArchivesAndOpensConversations() throws Exception {
        SiteServer.start();
        JSONObject anna = Accounts.signUp("Анна", 1, "Казань"), boris = Accounts.signUp("Борис", 0, "Казань"),
                vera = Accounts.signUp("Вера", 1, "Казань");
        // Boris writes to Anna, which gives Anna's list an unread conversation whose counter is
        // checked as 1 below.
        Accounts.post("im_load.php", boris, "task", "im_update_save", "user_id", anna.getString("user_id"), "message", "Привет, Анна", "tmp_id", "1");
        Accounts.post("im_load.php", anna, "task", "im_update_save", "user_id", vera.getString("user_id"), "message", "Здравствуйте, Вера", "tmp_id", "2");
        Accounts.logIn(anna);

        MainActivity main = LikesSupport.openSection("MY_MSG");
        // unread from Boris, and Anna's own last message to Vera not read yet
        LikesSupport.waitText(main, MyMsgFragment.class, "Привет, Анна");
        // The unread counter is looked up inside the whole row that holds Boris's name, not in the
        // name's own text view, hence the climb through row().
        assertEquals("1", ((TextView) row(main, "Борис").findViewById(R.id.txt_dialog_numnewpm)).getText().toString());
        LikesSupport.waitText(main, MyMsgFragment.class, "еще не прочитала");

        // the "unread" filter leaves only Boris
        main.navSpinner.setSelection(2);
        LikesSupport.waitGone(main, MyMsgFragment.class, "Вера");
        LikesSupport.waitText(main, MyMsgFragment.class, "Борис");
        main.navSpinner.setSelection(0);
        LikesSupport.waitText(main, MyMsgFragment.class, "Вера");

        // a long press archives Vera's conversation; the archive filter shows it
        ListView list = LikesSupport.viewOf(main, MyMsgFragment.class).findViewById(R.id.list_dialogs);
        View veraRow = row(main, "Вера");
        // The listener is called directly with the row's adapter position taken from
        // getPositionForView, so the position matches the row even if child indexes and adapter
        // positions differ.
        list.getOnItemLongClickListener().onItemLongClick(list, veraRow, list.getPositionForView(veraRow), 0);
        ListView actions = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The first item of the dialog's action list is the one that archives, as the toast
        // awaited next confirms.
        actions.performItemClick(null, 0, 0);
        Wait.until(() -> "Диалог архивирован".equals(ShadowToast.getTextOfLatestToast()));
        LikesSupport.waitGone(main, MyMsgFragment.class, "Вера");
        main.navSpinner.setSelection(3);
        LikesSupport.waitText(main, MyMsgFragment.class, "Вера");
        // Going back to filter 0 restores the full list, which the footer and Boris steps below
        // depend on.
        main.navSpinner.setSelection(0);

        // the footer row opens nothing; a row opens the conversation with that user
        list.performItemClick(null, list.getCount() - 1, 0);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        View borisRow = row(main, "Борис");
        list.performItemClick(borisRow, list.getPositionForView(borisRow), 0);
        Intent chat = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MessengerActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(boris.getInt("user_id"), chat.getIntExtra("profile_id", 0));
        assertEquals("Борис", chat.getStringExtra("profile_username"));

        // Boris calls her to answer: the list opens on his call
        Paid.grant(SiteServer.start(), boris.getString("email"));
        Accounts.post("my_pms_answer.php", boris, "task", "send", "user_id", anna.getString("user_id"));
        main.navSpinner.setSelection(2);
        LikesSupport.waitText(main, MyMsgFragment.class, "Борис ждет ответа и просит Вас написать ему.");
    }

    /** The list row (a direct child of the list) showing this name. */
    private static View row(MainActivity main, String name) {
        View view = LikesSupport.waitText(main, MyMsgFragment.class, name);
        ListView list = LikesSupport.viewOf(main, MyMsgFragment.class).findViewById(R.id.list_dialogs);
        while (view.getParent() != list) view = (View) view.getParent();
        return view;
    }
}
