/*
 * Reacts to each stage of an asynchronous JSON request made for a SettingsFragment, updating that
 * fragment's dialog, progress views and shared preferences. Actions 1 and 3 show a modal "sending"
 * dialog with a cancel button. Other actions show the fragment's progress bar, but only while it
 * still needs its first load and no refresh is running. A 200 response stores any returned token
 * and passes the JSON to AppUtils.handleResponse and then to the fragment. A 401 with error 2
 * clears the stored credentials and opens the login screen; any other 401 is retried once, and the
 * fragment's busy flag blocks a second retry.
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

class ApiResponseHandler extends JsonHttpResponseHandler {
    /**
     * The fragment whose views, preferences and API client this handler reads and changes.
     */
    final SettingsFragment fragment;
    /**
     * action, mode and params are kept so that RetryCallback and the 401 retry can resend the same
     * request through sendSettingsRequest.
     */
    final int action, mode;
    final String[] params;

    ApiResponseHandler(SettingsFragment fragment, int action, int mode, String[] params) {
        this.fragment = fragment;
        this.action = action;
        this.mode = mode;
        this.params = params;
    }

    @Override
    public void onStart() {
        if(action == 1 || action == 3) {
            // The dialog is built only while the fragment is resumed, so fragment.dialog can stay
            // null; onFinish checks for that before dismissing.
            if(fragment.resumed)
                fragment.dialog = new MessageDialog.DialogBuilder(fragment.activity).content("Отправляется")
                        .progress(true, 100, false)
                        .negativeText("Отменить").cancelable(false)
                        .callback(new CancelCallback(this)).show();
        } else if(fragment.needsLoad && !fragment.refreshing) {
            fragment.loadButton.setVisibility(View.GONE);
            fragment.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // the auth token is kept out of the log
        AppUtils.log("answer json", response.isNull("token") ? response.toString() : "token response");
        // Only status 200 is acted on; any other success code is logged and otherwise ignored.
        if(statusCode == 200) {
            // Clearing busy here makes the single 401 retry available again for the next request.
            fragment.busy = false;
            try {
                if(!response.isNull("token")) {
                    SharedPreferences.Editor editor = fragment.prefs.edit();
                    editor.putString("token", response.getString("token"));
                    editor.apply();
                    // After the token is saved, fragment.prefs is replaced with the default shared
                    // preferences, so later reads and writes go to that store.
                    fragment.prefs = PreferenceManager.getDefaultSharedPreferences(fragment.activity);
                }
                AppUtils.handleResponse(fragment.activity, response, fragment.resumed);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            fragment.applySettingsResponse(response);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // Status 0 means no HTTP response was received at all, so it is treated as a network
        // failure.
        if (statusCode == 0) {
            Toast.makeText(fragment.activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            // During a refresh, only the swipe spinner is stopped. On a first load, pending
            // requests are cancelled and the load button reappears. Otherwise a retry dialog
            // opens, but only if the fragment is resumed; when it is not, the toast is the only
            // feedback.
            if (fragment.refreshing) {
                fragment.refreshing = false;
                fragment.swipeRefresh.setRefreshing(false);
            } else if (fragment.needsLoad) {
                fragment.apiClient.cancelRequests();
                fragment.loadButton.setVisibility(View.VISIBLE);
            } else if(fragment.resumed){
                new MessageDialog.DialogBuilder(fragment.activity)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить").negativeText("Закрыть").cancelable(true)
                        .callback(new RetryCallback(this)).show();
            }
        } else if (statusCode != 401) {
            Toast.makeText(fragment.activity, "Произошла ошибка", Toast.LENGTH_LONG).show();
        } else {
            // A 401 may arrive without a JSON body; a missing body is handled like error 0.
            AppUtils.log("onFailure: ", String.valueOf(errorResponse));
            try {
                // Worked examples: a body of {"error":2} gives 2, which leads to logout; a null
                // body, or one without "error", gives 0, which takes the retry path.
                int error = errorResponse != null && !errorResponse.isNull("error") ? errorResponse.getInt("error") : 0;
                // Error 2 removes the token and stored user credentials, then replaces this
                // activity with the login screen.
                if(error == 2) {
                    SharedPreferences.Editor editor = fragment.prefs.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();

                    fragment.startActivity(new Intent(fragment.activity, LoginActivity.class));
                    fragment.activity.finish();
                } else {
                    // busy allows exactly one retry. The first 401 resends with a last argument of
                    // 1 and sets busy. A second 401 before any 200 clears busy and shows the
                    // failure toast.
                    if(!fragment.busy) {
                        fragment.sendSettingsRequest(action, mode, params, 1);
                        fragment.busy = true;
                    } else {
                        fragment.busy = false;
                        Toast.makeText(fragment.activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    @Override
    public void onFinish() {
        // Undoes what onStart showed: the dialog for actions 1 and 3, or the progress bar for a
        // first load.
        if ((action == 1 || action == 3) && fragment.dialog != null && fragment.resumed) {
            fragment.dialog.dismiss();
            fragment.dialog = null;
        } else if (fragment.needsLoad && !fragment.refreshing) {
            fragment.progressBar.setVisibility(View.GONE);
        }
    }
}
