/*
 * Handles the site's JSON answer to one MyLikesPhotoFragment request, and keeps page, action and
 * deleteIds for the auth retry and the retry dialog. onStart and onFinish show and hide the
 * spinner and footer. onSuccess saves a new token, removes the footer at the end of the list,
 * passes the answer to AppUtils.handleResponse, then parses and caches it unless hash_ok is true.
 * onFailure deals with no network, with 401 and with other codes. The fragment's flags
 * initialLoad, refreshing, loadingMore, requestInProgress and authRetried carry the state between
 * calls.
 */
package app.likes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;
import app.util.AppUtils;

import ru.obrivik.web.LoginActivity;

class PhotoLikesMeResponseHandler extends JsonHttpResponseHandler {

    final int page;
    final int action;
    final String[] deleteIds;
    final MyLikesPhotoFragment fragment;

    PhotoLikesMeResponseHandler(final MyLikesPhotoFragment fragment, final int page, final int action, final String[] deleteIds) {
        super();
        this.fragment = fragment;
        this.page = page;
        this.action = action;
        this.deleteIds = deleteIds;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject answer) {

        boolean hash_ok = false;
        // Cleared on every answer, whether or not its status is 200.
        fragment.requestInProgress = false;

        AppUtils.log("answer json", answer.toString());

        if (statusCode == HttpStatus.SC_OK) {

            // A 200 ends any auth retry, so a later 401 may again retry once.
            fragment.authRetried = false;

            try {
                if (!answer.isNull("token")) {
                    SharedPreferences.Editor editor = fragment.prefs.edit();
                    editor.putString("token", answer.getString("token"));
                    editor.apply();
                    fragment.prefs = PreferenceManager.getDefaultSharedPreferences(fragment.activity);
                }
                // Error 3 or 4 ends paging. The footer is removed from the list, not just hidden,
                // so later loads of more have none. A missing error key throws, skips the rest of
                // the try and leaves hash_ok false.
                if (answer.getInt("error") == 3 || answer.getInt("error") == 4) {
                    fragment.endReached = true;
                    fragment.listView.removeFooterView(fragment.footerView);
                }
                if (!answer.isNull("hash_ok")) {
                    hash_ok = answer.getBoolean("hash_ok");
                    // Only an answer with hash_ok ends a pull-to-refresh; without it, refreshing
                    // stays true.
                    if (fragment.refreshing) {
                        fragment.refreshing = false;
                        fragment.initialLoad = false;
                        fragment.swipeRefresh.setRefreshing(false);
                    }
                }
                // Gets the answer and whether the screen is resumed; reached only when the keys
                // above parsed.
                AppUtils.handleResponse(fragment.activity, answer, fragment.resumed);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // When hash_ok is true, the shown list is kept and the cache is not touched.
            if (!hash_ok) {

                fragment.parseLikes(answer);

                // If page is main, then write its data to cache
                if (fragment.page == 1) {
                    // Caching follows the fragment's current page, not this handler's, so only
                    // answers that arrive while it is 1 replace the cached first page.
                    AppUtils.saveCache(fragment.activity, "fragment_my_likes_photo_me", answer.toString());
                } // if

            }

        }

    }

    @Override
    public void onStart() {
        // A refresh has its own indicator, so only a first load shows the spinner and hides the
        // retry button.
        if (fragment.initialLoad && !fragment.refreshing) {
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.retryButton.setVisibility(View.GONE);
        }
        if (fragment.loadingMore)
            fragment.footerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

        fragment.requestInProgress = false;

        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));

        // Status 0 means no HTTP answer came. The first matching state wins. A refresh stops. A
        // load of more hides the footer and ends without changing page. A first load cancels the
        // client's other requests and shows the retry button. Otherwise, only a resumed screen
        // gets the retry dialog.
        if (statusCode == 0) {
            Toast.makeText(fragment.activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            if (fragment.refreshing) {
                fragment.refreshing = false;
                fragment.swipeRefresh.setRefreshing(false);
            }
            else if (fragment.loadingMore) {
                fragment.footerView.setVisibility(View.GONE);
                fragment.loadingMore = false;
            }
            else if (fragment.initialLoad) {
                fragment.apiClient.cancelRequests();
                fragment.retryButton.setVisibility(View.VISIBLE);
            }
            else if (fragment.resumed) {
                fragment.dialog = new MessageDialog.DialogBuilder(fragment.activity)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        .callback(new PhotoLikesMeRetryCallback(this))
                        .show();
            }
        }
        else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {

            AppUtils.log("onFailure: ", String.valueOf(errorResponse));

            try {
                // A null body or a missing error key counts as 0, not the logout code 2. Error 2
                // clears the token and the credentials and sends the user to the login screen.
                int errCode = errorResponse == null || errorResponse.isNull("error") ? 0 : errorResponse.getInt("error");
                if (errCode == 2) {
                    SharedPreferences.Editor editor = fragment.prefs.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();
                    fragment.startActivity(new Intent(fragment.activity, LoginActivity.class));
                    fragment.activity.finish();
                }
                else if (!fragment.authRetried) {
                    // Any other 401 is retried once, with 1 as the last argument where the retry
                    // dialog passes 0. The flag is set before the call. A second 401 in a row
                    // shows a message and clears the flag.
                    fragment.authRetried = true;
                    fragment.loadPage(page, action, deleteIds, 1);
                }
                else {
                    fragment.authRetried = false;
                    Toast.makeText(fragment.activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(fragment.activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onFinish() {
        // Undoes what onStart showed, checked against the flags as onSuccess or onFailure left
        // them.
        if (fragment.initialLoad && !fragment.refreshing) {
            fragment.progressBar.setVisibility(View.GONE);
        }
        if (fragment.loadingMore)
            fragment.footerView.setVisibility(View.GONE);
    }

}
