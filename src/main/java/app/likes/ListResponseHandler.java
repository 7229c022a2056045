/*
 * Receives the JSON replies to MyListFragment3's list requests and drives that fragment's loading
 * state through its package-private fields. onStart and onFinish show or hide the first-load
 * spinner or the paging footer, depending on firstLoad, refreshing and loadingMore. A 200 reply
 * stores any new token, may mark the end of the list, and hands the body to showProfiles. Failures
 * are split by status: 0 for no connection, 401 for authorization, and anything else gets a toast
 * with the code.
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

import dialog.MessageDialog;
import ru.obrivik.web.LoginActivity;
import app.util.AppUtils;

class ListResponseHandler extends JsonHttpResponseHandler {

    final MyListFragment3 fragment;
    /**
     * The page, mode and info of the original loadProfiles call are kept so that a 401 retry can
     * repeat it unchanged.
     */
    final String[] info;
    final int mode;
    final int page;

    ListResponseHandler(MyListFragment3 fragment, int page, int mode, String[] info) {
        this.fragment = fragment;
        this.page = page;
        this.mode = mode;
        this.info = info;
    }

    @Override
    public void onStart() {
        // The big spinner is only for the initial load, and a pull-to-refresh already shows its
        // own indicator, so the spinner is skipped while refreshing.
        if (fragment.firstLoad && !fragment.refreshing) {
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.firstLoadButton.setVisibility(View.GONE);
        }
        if (fragment.loadingMore) fragment.progressFooter.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Ответ с токеном в лог не выводим
        AppUtils.log("answer json", response.isNull("token") ? response.toString() : "token received");
        if (statusCode == 200) {
            // A good reply resets the retry flag so a later 401 may again retry once.
            fragment.retried = false;
            try {
                if (!response.isNull("token")) {
                    SharedPreferences.Editor editor = fragment.prefs.edit();
                    editor.putString("token", response.getString("token"));
                    editor.apply();
                    fragment.prefs = PreferenceManager.getDefaultSharedPreferences(fragment.activity);
                }
                int error = response.getInt("error");
                // Error codes 3 and 4 both end paging: endOfList keeps onScroll from asking for
                // more pages.
                if (error == 3 || error == 4) {
                    fragment.endOfList = true;
                    fragment.progressFooter.setVisibility(View.GONE);
                }
                AppUtils.handleResponse(fragment.activity, response, fragment.visible);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // showProfiles runs even when reading the token or the error code threw, so whatever
            // list the reply holds is still shown.
            fragment.showProfiles(response);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // Status 0 means no response arrived; which indicator to reset depends on what was
        // loading, checked in this order.
        if (statusCode == 0) {
            Toast.makeText(fragment.activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            if (fragment.refreshing) {
                fragment.refreshing = false;
                fragment.swipeRefresh.setRefreshing(false);
            } else if (fragment.loadingMore) {
                fragment.loadingMore = false;
                fragment.progressFooter.setVisibility(View.GONE);
            } else if (fragment.firstLoad) {
                // On a failed first load, pending requests are cancelled and the retry button is
                // shown instead of a dialog.
                fragment.profileApi.cancelRequests();
                fragment.firstLoadButton.setVisibility(View.VISIBLE);
            } else if (fragment.visible) {
                fragment.errorDialog =
                        new MessageDialog
                                .DialogBuilder(fragment.activity)
                                .title("Отсутствует сеть")
                                .content("Проверьте наличие доступа в интернет")
                                .positiveText("Повторить")
                                .negativeText("Закрыть")
                                .cancelable(true)
                                .callback(new ListRetryCallback(this))
                                .show();
            }
        } else if (statusCode == 401) {
            AppUtils.log("onFailure: ", String.valueOf(errorResponse));
            try {
                // error stays 0 when the body is missing or has no error field, which leads to the
                // retry branch.
                int error = 0;
                if (errorResponse != null && !errorResponse.isNull("error"))
                    error = errorResponse.getInt("error");
                // Only error 2 ends the session; any other 401 code gets one retry.
                if (error == 2) {
                    // Сбрасываем сохранённые данные входа и открываем экран входа
                    SharedPreferences.Editor editor = fragment.prefs.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();
                    fragment.startActivity(new Intent(fragment.activity, LoginActivity.class));
                    fragment.activity.finish();
                } else if (!fragment.retried) {
                    // Example: a first 401 for page 3 reissues loadProfiles(3, mode, info, 1) and
                    // sets retried. If that also gets a 401, the else branch clears the flag and
                    // shows a toast instead of looping.
                    fragment.loadProfiles(page, mode, info, 1);
                    fragment.retried = true;
                } else {
                    fragment.retried = false;
                    Toast.makeText(fragment.activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG)
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else Toast.makeText(fragment.activity, "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFinish() {
        if (fragment.firstLoad && !fragment.refreshing) fragment.progressBar.setVisibility(View.GONE);
        if (fragment.loadingMore) fragment.progressFooter.setVisibility(View.GONE);
    }
}
