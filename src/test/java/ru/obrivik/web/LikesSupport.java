package ru.obrivik.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import api.ApiClient;
import cz.msebera.android.httpclient.Header;
import ru.obrivik.web.testutil.Wait;

/** Shared steps of the tests of the likes, conversations, first steps, guests and lists screens. */
final class LikesSupport {
    private LikesSupport() {
    }

    /** MainActivity opened on a section, as a push message opens it (FRAGMENT_OPEN). */
    static MainActivity openSection(String section) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class).putExtra("FRAGMENT_OPEN", section);
        return org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Opens the hub's drawer by the toolbar's button; the list of its sections. */
    static ListView openDrawer(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ArrayList<View> button = new ArrayList<>();
        toolbar.findViewsWithText(button, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        button.get(0).performClick();
        DrawerLayout drawer = slide(main);
        if (!drawer.isDrawerOpen(GravityCompat.START)) throw new AssertionError("the drawer did not open");
        return main.findViewById(R.id.list_sections);
    }

    /** Opens the hub's drawer and taps the section whose row starts with title; the drawer closes. */
    static void drawerSection(MainActivity main, String title) {
        ListView sections = openDrawer(main);
        for (int i = 0; i < sections.getChildCount(); i++) {
            if (((TextView) sections.getChildAt(i)).getText().toString().startsWith(title)) {
                sections.performItemClick(sections.getChildAt(i), i, i);
                if (slide(main).isDrawerVisible(GravityCompat.START)) throw new AssertionError("the drawer did not close");
                return;
            }
        }
        throw new AssertionError("no section " + title);
    }

    /** Robolectric draws no frames: runs the drawer's slide to its end by time and one scroll step. */
    private static DrawerLayout slide(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        drawer.computeScroll();
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        return drawer;
    }

    /** The view of the shown fragment of this class, found among the activity's fragments and their children. */
    static View viewOf(FragmentActivity activity, Class<? extends Fragment> type) {
        Fragment fragment = find(activity.getSupportFragmentManager(), type);
        return fragment == null ? null : fragment.getView();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return (T) f;
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** The first text view under root whose text starts with prefix, or null. */
    static TextView text(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)
                && root.isShown()) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) return found;
            }
        return null;
    }

    /** Waits until the fragment of this class shows a text starting with prefix, and returns it. */
    static TextView waitText(FragmentActivity activity, Class<? extends Fragment> type, String prefix) {
        AtomicReference<TextView> found = new AtomicReference<>();
        Wait.until(() -> {
            View view = viewOf(activity, type);
            found.set(view == null ? null : text(view, prefix));
            return found.get() != null;
        });
        return found.get();
    }

    /** Waits until the fragment of this class no longer shows a text starting with prefix. */
    static void waitGone(FragmentActivity activity, Class<? extends Fragment> type, String prefix) {
        Wait.until(() -> viewOf(activity, type) != null && text(viewOf(activity, type), prefix) == null);
    }

    /** Clicks the "Удалить" item of the action mode that a long press on a row started. */
    static void deleteSelected(FragmentActivity activity) {
        Wait.until(() -> text(activity.getWindow().getDecorView(), "Удалить") != null);
        text(activity.getWindow().getDecorView(), "Удалить").performClick();
    }

    /** Adds a photo to the user's profile, as the upload screen sends it; the site's media id. */
    static int uploadPhoto(JSONObject user) throws Exception {
        RequestParams params = new RequestParams();
        // a real image: a photo that can't be decoded fails its load late, into the next test
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        params.put("photo", new ByteArrayInputStream(png.toByteArray()), "photo.jpg", "image/jpeg");
        return send(user, "my_photo_upload2.php", params).getInt("media_id");
    }

    /** One request through the app's client as the given user (own preferences holding the user's token). */
    static JSONObject send(JSONObject user, String path, RequestParams params) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("user" + user.getInt("user_id"), Context.MODE_PRIVATE);
        prefs.edit().putString("token", user.getString("token")).commit();
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        new ApiClient(context, prefs).request(0, path, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                reply.set(response);
            }
        });
        Wait.until(() -> reply.get() != null);
        return reply.get();
    }
}
