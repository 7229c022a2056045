/*
 * Handles the site's JSON answer to one LikesFragment2 request, and keeps its action, page and
 * infoDelete so that the auth retry or the retry dialog repeats it. It takes the same path as the
 * other list handlers: progress views in onStart and onFinish; token, list end and hash_ok in
 * onSuccess; then network, 401 and other failures in onFailure. Its caching also depends on action
 * and on the fragment's search query.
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

class LikesMeResponseHandler extends JsonHttpResponseHandler {

    final LikesFragment2 fragment;
    final int action;
    final int page;
    final String[] infoDelete;

    LikesMeResponseHandler(LikesFragment2 fragment, int action, int page, String[] infoDelete) {
        this.fragment = fragment;
        this.action = action;
        this.page = page;
        this.infoDelete = infoDelete;
    }

    @Override
    public void onStart() {
        // Only a first load that is not a pull-to-refresh shows the spinner, and it hides the
        // retry button that a failed first load left.
        if (fragment.firstLoad && !fragment.refreshing) {
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.firstLoadButton.setVisibility(View.GONE);
        }
        if (fragment.loadingMore) {
            fragment.footerProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFinish() {
        if (fragment.firstLoad && !fragment.refreshing) {
            fragment.progressBar.setVisibility(View.GONE);
        }
        if (fragment.loadingMore) {
            fragment.footerProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Cleared on every answer, whatever its status.
        fragment.requestInFlight = false;
        // the session token is kept out of the log
        AppUtils.log("answer json", response.isNull("token") ? response.toString() : "response with new token");
        if (statusCode == 200) {
            // A 200 ends any auth retry, so a later 401 may again retry once.
            fragment.retried = false;
            boolean hashOk = false;
            try {
                // save new token
                if (!response.isNull("token")) {
                    SharedPreferences.Editor editor = fragment.prefs.edit();
                    editor.putString("token", response.getString("token"));
                    editor.apply();
                    fragment.prefs = PreferenceManager.getDefaultSharedPreferences(fragment.activity);
                }

                // Error 3 or 4 ends paging. When error is missing, getInt throws and the
                // JSONException skips both hash_ok and handleResponse; hashOk stays false, so the
                // answer is still parsed.
                if (response.getInt("error") == 3 || response.getInt("error") == 4) {
                    fragment.endReached = true;
                    fragment.footerProgress.setVisibility(View.GONE);
                }

                if (!response.isNull("hash_ok")) {
                    hashOk = response.getBoolean("hash_ok");
                    // Only an answer carrying hash_ok ends a pull-to-refresh.
                    if (fragment.refreshing) {
                        fragment.refreshing = false;
                        fragment.firstLoad = false;
                        fragment.swipeRefresh.setRefreshing(false);
                    }
                }

                // Gets the answer and whether the screen is visible; reached only when the keys
                // above parsed.
                AppUtils.handleResponse(fragment.activity, response, fragment.visible);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Update view only when hash is not the same. Otherwise the list stays unchanged.
            if (!hashOk) {
                fragment.parseResponse(response);

                // The cache is written only while the fragment's current page is 1, with action 0
                // and an empty search query, so a filtered list never replaces the cached one. An
                // answer to action 1 clears that cache instead.
                if (fragment.page == 1 && action == 0 && fragment.searchQuery.equals("")) {
                    AppUtils.saveCache(fragment.activity, "fragment_my_likes_me", response.toString());
                } else if (action == 1) {
                    AppUtils.clearCache(fragment.activity, "fragment_my_likes_me");
                }
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
        fragment.requestInFlight = false;
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // Status 0 means no HTTP answer came back. The first matching state wins. A refresh stops.
        // A load of more hides the footer without changing page. A first load cancels the client's
        // other requests and shows the retry button. Otherwise, only a visible screen gets the
        // retry dialog.
        if (statusCode == 0) {
            Toast.makeText(fragment.activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            if (fragment.refreshing) {
                fragment.refreshing = false;
                fragment.swipeRefresh.setRefreshing(false);
            } else if (fragment.loadingMore) {
                fragment.footerProgress.setVisibility(View.GONE);
                fragment.loadingMore = false;
            } else if (fragment.firstLoad) {
                fragment.apiClient.cancelRequests();
                fragment.firstLoadButton.setVisibility(View.VISIBLE);
            } else if (fragment.visible) {
                fragment.messageDialog = new MessageDialog.DialogBuilder(fragment.activity)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть").cancelable(true)
                        .callback(new LikesMeRetryCallback(this))
                        .show();
            }

        } else if (statusCode == 401) {
            AppUtils.log("onFailure: ", String.valueOf(errorResponse));
            try {
                // A null body or a missing error key counts as 0, which is not the logout code.
                int error_code = (errorResponse != null && !errorResponse.isNull("error")) ? errorResponse.getInt("error") : 0;
                // Error 2 ends the session: the token and the stored credentials are removed, and
                // the login screen replaces this activity.
                if (error_code == 2) {
                    SharedPreferences.Editor editor = fragment.prefs.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();

                    fragment.startActivity(new Intent(fragment.activity, LoginActivity.class));
                    fragment.activity.finish();
                } else {
                    // Any other 401 is retried once, with 1 as the last argument where the retry
                    // dialog passes 0. A second 401 in a row shows a message and clears the flag,
                    // so a later failure may retry again.
                    if (!fragment.retried) {
                        fragment.requestPage(page, action, infoDelete, 1);
                        fragment.retried = true;
                    } else {
                        fragment.retried = false;
                        Toast.makeText(fragment.activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(fragment.activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
        }
    }

}
