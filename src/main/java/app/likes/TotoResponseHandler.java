/*
 * Receives the JSON reply to each request from TotoFragment and updates that fragment's shared
 * state and views. onStart and onFinish toggle the progress bar and the back layout. onSuccess
 * stores any new token, passes the reply to the fragment's applyProfileResponse and raises the
 * cache-refresh flags after a mark. onFailure distinguishes no connection, which shows the
 * first-load button or a retry dialog, from a 401, which logs out or resends the request once.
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

class TotoResponseHandler extends JsonHttpResponseHandler {
    /**
     * The stored action and value let the same request be rebuilt for a retry.
     */
    final TotoFragment fragment;
    final int requestType;
    final int requestValue;

    TotoResponseHandler(TotoFragment totoFragment, int i, int i2) {
        this.fragment = totoFragment;
        this.requestType = i;
        this.requestValue = i2;
    }

    @Override
    public void onStart() {
        this.fragment.progressBar.setVisibility(View.VISIBLE);
        // The first-load button is hidden only while no candidate has loaded, because that is the
        // only time it is shown.
        if (this.fragment.awaitingFirstLoad) {
            this.fragment.firstLoadButton.setVisibility(View.GONE);
        }
        // A back request hides the back layout; only a finished mark (onFinish) shows it again,
        // which limits stepping back to one step per mark.
        if (this.requestType == -1) {
            this.fragment.backLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFinish() {
        this.fragment.progressBar.setVisibility(View.GONE);
        if (this.requestType == 1) {
            this.fragment.backLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(int i, Header[] headers, JSONObject response) {
        // the response may carry the auth token, so it is not logged in full then
        AppUtils.log("answer json", response.isNull("token") ? response.toString() : "<token omitted>");
        // Only status 200 is processed; other success codes are ignored entirely.
        if (i == 200) {
            // A successful reply ends any pending 401 retry, so the next 401 gets one more retry.
            this.fragment.authRetried = false;
            try {
                if (!response.isNull("token")) {
                    SharedPreferences.Editor editor = this.fragment.prefs.edit();
                    editor.putString("token", response.getString("token"));
                    editor.apply();
                    // The preferences are fetched again after the token is written.
                    this.fragment.prefs = PreferenceManager.getDefaultSharedPreferences(this.fragment.activity);
                }
                AppUtils.handleResponse(this.fragment.activity, response, this.fragment.resumed);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every reply is passed on, including save_notify replies; without a "list" field the
            // profile views stay as they are.
            this.fragment.applyProfileResponse(response);
            // A mark to list 1 flags the white list for refresh on stop; marks to any other list
            // flag the main list.
            if (this.requestType == 1 && this.requestValue == 1) {
                this.fragment.whiteListRefreshNeeded = true;
            } else if (this.requestType == 1) {
                this.fragment.mainRefreshNeeded = true;
            }
        }
    }

    @Override
    public void onFailure(int code, Header[] headers, Throwable throwable, JSONObject response) {
        AppUtils.log("onFailure statusCode: ", Integer.toString(code));
        // Status 0 is treated as no connection.
        if (code == 0) {
            Toast.makeText(this.fragment.activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            // Before the first candidate loads, pending requests are cancelled and the manual load
            // button is shown instead of a dialog.
            if (this.fragment.awaitingFirstLoad) {
                this.fragment.apiClient.cancelRequests();
                this.fragment.firstLoadButton.setVisibility(View.VISIBLE);
            } else if (this.fragment.resumed) {
                this.fragment.errorDialog = new MessageDialog.DialogBuilder(this.fragment.activity).title("Отсутствует сеть").content("Проверьте наличие доступа в интернет").positiveText("Повторить").negativeText("Закрыть").cancelable(true).callback(new RetryDialogCallback(this)).show();
            }
        } else if (code == 401) {
            AppUtils.log("onFailure: ", String.valueOf(response));
            try {
                // A missing body or missing "error" field counts as 0.
                int errorCode = response != null && !response.isNull("error") ? response.getInt("error") : 0;
                // Error 2 clears the stored credentials and sends the user to the login screen,
                // ending this activity.
                if (errorCode == 2) {
                    SharedPreferences.Editor editor = this.fragment.prefs.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();
                    this.fragment.startActivity(new Intent(this.fragment.activity, LoginActivity.class));
                    this.fragment.activity.finish();
                } else if (this.fragment.authRetried) {
                    this.fragment.authRetried = false;
                    Toast.makeText(this.fragment.activity, "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                } else {
                    // The first 401 resends the request with a retry count of 1 and marks the
                    // retry as used.
                    this.fragment.sendRequest(this.requestType, this.requestValue, 1);
                    this.fragment.authRetried = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Any other status shows a toast with the code and changes no state.
            Toast.makeText(this.fragment.activity, "Произошла ошибка " + Integer.toString(code), Toast.LENGTH_LONG).show();
        }
    }
}
