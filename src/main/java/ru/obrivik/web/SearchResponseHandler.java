/*
 * Receives each JSON reply to FilterSearchActivity.sendSearch and drives the screen around it,
 * reading and writing the activity's fields directly. onStart shows the saving dialog or the
 * first-load progress bar. onSuccess stores any new token and passes a status 200 reply to
 * handleSearchResponse. onFailure handles no network, 401 and other codes, and onFinish hides the
 * dialog or bar again. Each instance keeps its request's action, block number and value, so a 401
 * resend and the retry dialog repeat the same request.
 */
package ru.obrivik.web;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;

/**
 * mode, fullId and value are the action, value0 and value1 of the sendSearch call, kept so the
 * request can be sent again.
 */
class SearchResponseHandler extends JsonHttpResponseHandler {
    final FilterSearchActivity owner;
    final int mode, fullId;
    final String value;
    SearchResponseHandler(FilterSearchActivity parent, int action, int full, String val) {
        owner = parent;
        mode = action;
        fullId = full;
        value = val;
    }

    @Override
    public void onStart() {
        if (mode == 1) { //Если отправка фильтра
            // A save started while paused shows no progress dialog.
            if (!owner.resumed)
                return;
            // Its negative button cancels the client's requests through CancelSaveListener.
            owner.progressDialog = new MessageDialog.DialogBuilder(owner)
                    .content("Сохранение")
                    .progress(true, 100, false)
                    .negativeText("Отменить")
                    .cancelable(false)
                    .callback(new CancelSaveListener(this)).show();
        } else if (owner.firstLoad) {
            // Any non-save request during the first load, including a repeat from firstLoadButton,
            // hides that button and shows the progress bar.
            owner.firstLoadButton.setVisibility(View.GONE);
            owner.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        AppUtils.log("answer json", response.toString());
        // Only status 200 reaches handleSearchResponse; it clears retryPending, so a later 401 is
        // resent again.
        if (statusCode == 200) {
            owner.retryPending = false;
            try {
                if (!response.isNull("token")) { //Если пришел токен, пересохраняем и берем настройки заново
                    final SharedPreferences.Editor editor = owner.prefs.edit();
                    editor.putString("token", response.getString("token"));
                    editor.apply();
                    // prefs is fetched again after the new token has been applied.
                    owner.prefs = PreferenceManager.getDefaultSharedPreferences(owner.getApplicationContext());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every 200 reply goes through handleSearchResponse before a save closes the screen.
            owner.handleSearchResponse(response);
            // a stored save sets needUpdate and closes the screen with RESULT_OK while it is resumed
            if (mode == 1 && owner.resumed) {
                final SharedPreferences.Editor editor = owner.prefs.edit();
                editor.putBoolean("needUpdate", true);
                editor.apply();

                owner.setResult(Activity.RESULT_OK, new Intent());
                owner.finish();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // Status 0 is treated as no connection and also ends any pending 401 resend.
        if (statusCode == 0) {
            owner.retryPending = false;
            Toast.makeText(owner.getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            // During the first load the form is not built yet, so requests are cancelled and the
            // retry button is shown instead of a dialog. Later, the dialog appears only while
            // resumed, and its positive button repeats this handler's request.
            if (owner.firstLoad) {
                owner.requestClient.cancelRequests();
                owner.firstLoadButton.setVisibility(View.VISIBLE);
            } else if (owner.resumed)
                new MessageDialog.DialogBuilder(owner)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        .callback(new RetryDialogListener(this))
                        .show();
        } else if (statusCode == 401) { //не авторизован
            AppUtils.log("onFailure: ", String.valueOf(response));
            try {
                int error = 0;
                // A missing or null body counts as error 0.
                if (response != null && !response.isNull("error"))
                    error = response.getInt("error");

                // Error 2 removes the stored token and login fields and sends the user to
                // LoginActivity.
                if (error == 2) {
                    SharedPreferences.Editor editor = owner.prefs.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();
                    owner.startActivity(new Intent(owner.getApplicationContext(), LoginActivity.class));
                    owner.finish();
                } else if (!owner.retryPending) {
                    // On the first other 401, the same request is sent once more with retry 1, and
                    // retryPending marks it. If that also returns 401, the next branch shows a
                    // toast and clears the flag, so a further attempt needs a new action.
                    owner.sendSearch(mode, 1, fullId, value);
                    owner.retryPending = true;
                } else {
                    owner.retryPending = false;
                    Toast.makeText(owner.getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
            Toast.makeText(owner.getApplicationContext(), "Произошла ошибка", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFinish() {
        // onFinish runs after success and failure alike. It only hides a save's dialog; the 200
        // reply closes the screen (onSuccess), so a failed save keeps the form.
        if (mode == 1 && owner.progressDialog != null && owner.resumed) {
            owner.progressDialog.dismiss();
            // Cleared so that the dialog is dismissed only once.
            owner.progressDialog = null;
        } else if (owner.firstLoad)
            owner.progressBar.setVisibility(View.GONE);
    }
}
