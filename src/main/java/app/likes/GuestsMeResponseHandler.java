/*
 * Handles the site's JSON answer to one MyGuestsFragment2 guests request, and keeps its page, mode
 * and infoDelete so that a retry repeats the same call. onStart and onFinish show and hide the
 * progress views. onSuccess saves a new token, marks the end of the list and shows the answer
 * unless hash_ok is true. onFailure deals with no network, with 401 and with other codes. All
 * state lives in the fragment's flags, which the callbacks read and write.
 */
package app.likes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import ru.obrivik.web.LoginActivity;
import dialog.MessageDialog;

class GuestsMeResponseHandler extends JsonHttpResponseHandler {

    final MyGuestsFragment2 fragment;
    final int page, mode;
    final String[] infoDelete;

    GuestsMeResponseHandler(MyGuestsFragment2 fragment, int page, int mode, String[] infoDelete) {
        this.fragment = fragment;
        this.page = page;
        this.mode = mode;
        this.infoDelete = infoDelete;
    }

    @Override
    public void onFinish() {
        // Only a first load that is not a pull-to-refresh shows the spinner; a refresh has its own
        // indicator in refreshLayout, so it is left alone here.
        if (fragment.firstLoad && !fragment.refreshing)
            fragment.progressBar.setVisibility(View.GONE);
        if (fragment.loadingMore)
            fragment.footerView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        // A first load also hides the retry button that a first load failed for lack of network
        // leaves showing.
        if (fragment.firstLoad && !fragment.refreshing) {
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.firstLoadButton.setVisibility(View.GONE);
        }
        if (fragment.loadingMore)
            fragment.footerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Cleared on every answer, whatever its status, before anything in the body can throw.
        fragment.requestPending = false;

        // The auth token is kept out of the log
        AppUtils.log("answer json", response.isNull("token") ? response.toString() : "(response with token)");

        if (statusCode == 200) {
            boolean hashOk = false;

            // Any 200 ends an auth retry, so a later 401 may again be retried once.
            fragment.retriedAuth = false;

            try {
                if (!response.isNull("token")) {
                    SharedPreferences.Editor editor = fragment.prefs.edit();
                    editor.putString("token", response.getString("token"));
                    editor.apply();

                    fragment.prefs = PreferenceManager.getDefaultSharedPreferences(fragment.activity);
                }

                // Error 3 or 4 marks the end of the list. When error is missing, getInt throws and
                // the JSONException skips the hash_ok check, so hashOk stays false and the answer
                // is still shown.
                if (response.getInt("error") == 3 || response.getInt("error") == 4) {
                    fragment.endReached = true;
                    fragment.footerView.setVisibility(View.GONE);
                }

                // Only an answer carrying hash_ok ends a pull-to-refresh; a refresh answered
                // without it keeps refreshing true and its indicator on.
                if (!response.isNull("hash_ok")) {
                    hashOk = response.getBoolean("hash_ok");

                    if (fragment.refreshing) {
                        fragment.refreshing = false;
                        fragment.firstLoad = false;
                        fragment.refreshLayout.setRefreshing(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // When hash_ok is true the list stays as it is: nothing is shown again and nothing is
            // cached.
            if (!hashOk) {
                fragment.showResponse(response);

                // The fragment's current page decides caching, not this handler's page; only an
                // answer that arrives while it is 1 is stored as the screen's cached first page.
                if (fragment.page == 1)
                    AppUtils.saveCache(fragment.activity, "fragment_my_guests_me", response.toString());
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
        fragment.requestPending = false;

        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));

        // Status 0 means no HTTP answer came back. The first matching state wins. A refresh just
        // stops. A load of more steps page back by one, so the same page is asked for again (3
        // becomes 2). A first load cancels the client's other requests and shows the retry button.
        // Otherwise, only a visible screen gets the retry dialog.
        if (statusCode == 0) {
            Toast.makeText(fragment.activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            if (fragment.refreshing) {
                fragment.refreshing = false;
                fragment.refreshLayout.setRefreshing(false);
            } else if (fragment.loadingMore) {
                fragment.loadingMore = false;
                fragment.page--;
                fragment.footerView.setVisibility(View.GONE);
            } else if (fragment.firstLoad) {
                fragment.api.cancelRequests();
                fragment.firstLoadButton.setVisibility(View.VISIBLE);
            } else if (fragment.visible) {
                // Offer to retry the request
                fragment.errorDialog = new MessageDialog.DialogBuilder(fragment.activity)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        .callback(new GuestsMeRetryCallback(this))
                        .show();
            }
        } else if (statusCode == 401) {
            AppUtils.log("onFailure: ", String.valueOf(response));
            try {
                // A null body or a missing error key counts as 0, which is not the logout code.
                int error = response == null || response.isNull("error") ? 0 : response.getInt("error");
                if (error == 2) {
                    // Error 2 ends the session: the token and the stored credentials are removed,
                    // and the login screen replaces this activity.
                    SharedPreferences.Editor editor = fragment.prefs.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();

                    fragment.startActivity(new Intent(fragment.activity, LoginActivity.class));
                    fragment.activity.finish();
                } else if (!fragment.retriedAuth) {
                    // Any other 401 is retried once, with 1 as the last argument where the
                    // dialog's retry passes 0. retriedAuth marks that this one retry is used; a
                    // second 401 in a row shows a message and clears the flag, so a later failure
                    // may retry again.
                    fragment.loadGuests(page, mode, infoDelete, 1);
                    fragment.retriedAuth = true;
                } else {
                    fragment.retriedAuth = false;
                    Toast.makeText(fragment.activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            // Not 200 and not 401
            Toast.makeText(fragment.activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
        }
    }
}
