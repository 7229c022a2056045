package ru.obrivik.web;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.likes.FirstStepFragment;
import app.likes.FirstStepFragment2;
import app.likes.MyMsgFragment;
import ru.obrivik.web.testutil.Accounts;
import ru.obrivik.web.testutil.Wait;
import server.SiteServer;

/** First steps (my_first_step.php): answering incoming ones updates the counter, mine are listed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class FirstStepsTest {

    @Test
    public void answersIncomingStepsAndDeletesMine() throws Exception {
        SiteServer.start();
        JSONObject anna = Accounts.signUp("Анна", 1, "Казань"), boris = Accounts.signUp("Борис", 0, "Казань"),
                vera = Accounts.signUp("Вера", 1, "Казань"), gleb = Accounts.signUp("Глеб", 0, "Казань");
        Accounts.post("my_first_step.php", boris, "task", "add", "user_id", anna.getString("user_id"));
        Accounts.post("my_first_step.php", vera, "task", "add", "user_id", anna.getString("user_id"));
        Accounts.post("my_first_step.php", anna, "task", "add", "user_id", gleb.getString("user_id"));
        Accounts.logIn(anna);

        MainActivity main = LikesSupport.openSection("MY_MSG");
        LikesSupport.waitText(main, MyMsgFragment.class, "К Вам сделали «первый шаг» 2");

        // "yes" to Boris: the row shows the answer, the site keeps it, the counter drops to 1
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        View card = (View) LikesSupport.waitText(main, FirstStepFragment.class, "Борис").getParent();
        View item = (View) card.getParent();
        item.findViewById(R.id.firststep_request_positive).performClick();
        assertEquals(1, ((ViewFlipper) item.findViewById(R.id.firststep_request)).getDisplayedChild());
        Wait.until(() -> answerOf(anna, "Борис") == 1);
        pager.setCurrentItem(0);
        LikesSupport.waitText(main, MyMsgFragment.class, "К Вам сделал «первый шаг» 1");

        // my own first step to Gleb is listed and deleted through the selection mode
        pager.setCurrentItem(2);
        ((View) LikesSupport.waitText(main, FirstStepFragment2.class, "Глеб").getParent()).performLongClick();
        LikesSupport.deleteSelected(main);
        LikesSupport.waitGone(main, FirstStepFragment2.class, "Глеб");
        Wait.until(() -> Accounts.post("my_first_step.php", anna, "task", "me").optJSONArray("list").length() == 0);
    }

    /** The answer the site keeps for the first step of the user with this name to the given user. */
    private static int answerOf(JSONObject user, String name) {
        org.json.JSONArray list = Accounts.post("my_first_step.php", user).optJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject step = list.optJSONObject(i);
            if (name.equals(step.optJSONObject("author").optString("profile_username"))) return step.optInt("otvet");
        }
        return -1;
    }
}
