/*
 * Handles the JSON reply to one guest-list request and writes the outcome back into the fragment's
 * package-visible fields and views. onStart and onFinish show and hide the full-screen spinner or
 * the paging footer, depending on the fragment's firstLoad, refreshing and loadingMore flags.
 * onSuccess stores any new token, marks the end of the list and passes the body to parseGuests
 * unless hash_ok came back true. onFailure handles three cases by status code: no network, 401
 * authorization, and any other error. The request's page, action and info are kept so the same
 * request can be sent again on reauthorization or from the retry dialog.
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

import ru.obrivik.web.LoginActivity;

import app.util.AppUtils;
import dialog.MessageDialog;

class GuestsResponseHandler extends JsonHttpResponseHandler {

    /**
     * These are the request's own arguments, kept for resending. This page can differ from
     * fragment.page, for example during a refresh, which asks for page 1 while fragment.page still
     * holds the last page requested.
     */
    final MyGuestsFragment fragment;
    final int page;
    final int action;
    final String[] info;


    GuestsResponseHandler(MyGuestsFragment fragment, int page, int action, String[] info) {
        this.fragment = fragment;
        this.page = page;
        this.action = action;
        this.info = info;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Cleared first so onScroll may start another page request, whichever branch follows.
        fragment.requestInProgress = false;
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        if (statusCode == 0) {
            // нет подключения к сети
            Toast.makeText(fragment.activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            // Only the first matching state is unwound, in this order: pull-to-refresh, paging,
            // first load, and otherwise a retry dialog that opens only while the fragment is
            // resumed.
            if (fragment.refreshing) {
                fragment.refreshing = false;
                fragment.swipeRefreshLayout.setRefreshing(false);
            } else if (fragment.loadingMore){
                fragment.loadingMore = false;
                // onScroll raised the counter before sending, so it is lowered back and the next
                // scroll asks for the same page again. Example: page 3 fails, page drops to 2, and
                // the next scroll requests ++page, which is 3.
                fragment.page--;
                fragment.progressFooter.setVisibility(View.GONE);
            } else if (fragment.firstLoad) {
                // The button's click calls loadGuests with the fragment's current page.
                fragment.apiClient.cancelRequests();
                fragment.firstLoadButton.setVisibility(View.VISIBLE);
            } else if (fragment.resumed) {
                // The dialog holds this handler, so Retry resends exactly this request's page,
                // action and info.
                fragment.dialog = new MessageDialog.DialogBuilder(fragment.activity)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        .callback(new RetryDialogListener(this))
                        .show();
            }
        } else if (statusCode == 401) {
            AppUtils.log("onFailure: ", String.valueOf(errorResponse));
            // Stays 0 when the body is null or has no error field, which leads to the
            // reauthorization branch.
            int error = 0;
            try {
                if (errorResponse != null && !errorResponse.isNull("error")) {
                    error = errorResponse.getInt("error");
                }
                // Error 2 logs the user out: the stored credentials are removed and the login
                // screen replaces the current activity.
                if (error == 2) {
                    // неверная авторизация
                    SharedPreferences.Editor editor = fragment.preferences.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();

                    Intent intent = new	Intent(fragment.activity, LoginActivity.class);
                    fragment.startActivity(intent);
                    fragment.activity.finish();
                } else {
                    // попытка переавторизации
                    if (!fragment.reauthorizing) {
                        // Any other 401 sends the same request once more with isReauthorize 1. The
                        // flag makes a second 401 show a message and clear itself instead of
                        // looping, and a 200 in onSuccess also clears it.
                        fragment.loadGuests(page, action, info, 1);
                        fragment.reauthorizing = true;
                    } else {
                        fragment.reauthorizing = false;
                        Toast.makeText(fragment.activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // ошибка сервера
            Toast.makeText(fragment.activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
            // Refresh and paging states are checked independently here, so both are reset if both
            // were set.
            if (fragment.refreshing) {
                fragment.refreshing = false;
                fragment.swipeRefreshLayout.setRefreshing(false);
            }
            if (fragment.loadingMore) {
                fragment.loadingMore = false;
                fragment.progressFooter.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFinish() {
        // Uses the same flag tests as onStart to hide what it showed.
        if (fragment.firstLoad && !fragment.refreshing) {
            fragment.progressBar.setVisibility(View.GONE);
        }
        if (fragment.loadingMore) {
            fragment.progressFooter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {

        // The full-screen spinner is only for a first load without pull-to-refresh, which has its
        // own indicator. The retry button stays hidden while the request runs.
        if (fragment.firstLoad && !fragment.refreshing) {
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.firstLoadButton.setVisibility(View.GONE);
        }
        if (fragment.loadingMore) {
            fragment.progressFooter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

        fragment.requestInProgress = false;
        AppUtils.log("answer json", response.toString());
        if (statusCode == 200) {
            // A 200 ends any reauthorization attempt, so a later 401 may retry once again.
            fragment.reauthorizing = false;
            boolean update = false;
            try {
                // A reply may carry a fresh token. It replaces the stored one, and the fragment's
                // preferences reference is fetched again after the write.
                if (!response.isNull("token")) {
                    // получаем новый ключ
                    SharedPreferences.Editor editor = fragment.preferences.edit();
                    editor.putString("token", response.getString("token"));
                    editor.apply();
                    fragment.preferences = PreferenceManager.getDefaultSharedPreferences(fragment.activity);
                }
                // Error 3 or 4 marks the list as complete. onScroll then asks for no more pages
                // until refresh resets endReached.
                if (response.getInt("error") == 3 || response.getInt("error") == 4) {
                    fragment.endReached = true;
                    fragment.progressFooter.setVisibility(View.GONE);
                }

                // Any hash_ok value ends the refresh state here. When it is true, parseGuests is
                // skipped and the list already on screen, such as the cached one, is kept.
                if (!response.isNull("hash_ok")) {
                    update = response.getBoolean("hash_ok");
                    if (fragment.refreshing) {
                        fragment.refreshing = false;
                        fragment.firstLoad = false;
                        fragment.swipeRefreshLayout.setRefreshing(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!update) {
                fragment.parseGuests(response, false);
                // Only page 1 is cached, as the text of the whole reply, for onViewCreated to show
                // on the next view creation.
                if (fragment.page == 1) {
                    // кеширование первой страницы
                    AppUtils.saveCache(fragment.activity, "fragment_my_guests", response.toString());
                }
            }
        }
    }
}
