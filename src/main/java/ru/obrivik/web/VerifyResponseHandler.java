/*
 * Handles the JSON results of my_verify.php requests for an EmailVerifyActivity and drives that
 * screen's feedback around each request. The task code given at construction picks the feedback:
 * codes 1 to 3 get a modal progress dialog, while code 0 uses the inline progress bar during the
 * first load. A 200 response stores any new token, then passes through AppUtils.handleResponse and
 * the activity's handleResponse. Failures branch on status 0, status 401 and every other status.
 * The handler works directly on the activity's fields, including progressDialog, authRetried and
 * prefs.
 */
package ru.obrivik.web;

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

class VerifyResponseHandler extends JsonHttpResponseHandler {

    /**
     * CancelRequestCallback and RetryDialogCallback also read owner and requestTask through this
     * handler.
     */
    final EmailVerifyActivity owner;
    final int requestTask;

    VerifyResponseHandler(EmailVerifyActivity context, int what) {
        owner = context;
        requestTask = what;
    }

    @Override
    public void onStart() {
        // The dialog is stored on the owner so that onFinish can dismiss it; its cancel button
        // reaches apiClient.cancelRequests through CancelRequestCallback.
        if (requestTask==1||requestTask==2|| requestTask==3) {
            if (owner.resumed) {
                owner.progressDialog = new MessageDialog.DialogBuilder(owner)
                        .content("Отправляется")
                        .progress(true, 100, false)
                        .negativeText("Отменить")
                        .cancelable(false)
                        .callback(new CancelRequestCallback(this))
                        .show();
            }
        } else {
            // Task 0, and any other code, shows the progress bar and hides the retry button only
            // while nothing has loaded yet; later reloads show no progress.
            if (owner.firstLoad) {
                owner.firstload.setVisibility(View.GONE);
                owner.progressBar.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        AppUtils.log("answer json", response.toString());
        // A success callback with any status other than 200 does nothing: authRetried is not reset
        // and the activity's handleResponse is not called.
        if (statusCode==200) {
            owner.authRetried = false;
            try {
                String _token;
                // A token in the response is saved before the shared handling runs, and prefs is
                // then fetched again from the default preferences.
                if (!(response.isNull("token"))) {
                    _token = response.getString("token");
                    SharedPreferences.Editor editor = owner.prefs.edit();
                    editor.putString("token", _token);
                    editor.apply();
                    owner.prefs =  PreferenceManager.getDefaultSharedPreferences(owner.getApplicationContext());
                }
                AppUtils.handleResponse(owner, response, owner.resumed);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even when reading the token threw.
            owner.handleResponse(response);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // Status 0 is reported as no network. During the first load the retry button comes back;
        // later, a dialog lets the user resend the same task.
        if (statusCode == 0) {
            Toast.makeText(owner.getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            if (owner.firstLoad) {
                owner.apiClient.cancelRequests();
                owner.firstload.setVisibility(View.VISIBLE);
            } else {
                if (owner.resumed) {
                    new MessageDialog.DialogBuilder(owner)
                            .title("Отсутствует сеть")
                            .content("Проверьте наличие доступа в интернет")
                            .positiveText("Повторить")
                            .negativeText("Закрыть")
                            .cancelable(true)
                            .callback(new RetryDialogCallback(this))
                            .show();
                }
            }
        } else if (statusCode == 401) {
            // Если авторизация не прошла, ответ сервера 401
            AppUtils.log("onFailure: ", String.valueOf(errorResponse));
            try {
                int error = 0;
                // error stays 0 when the body is missing or has no error key, which leads to the
                // retry branch.
                if (errorResponse != null && !(errorResponse.isNull("error"))) {
                    error = errorResponse.getInt("error");
                }
                if (error == 2) {  // Неверны данные авторизации, не пытаемся повторно авторизоваться
                    // Removes the stored token and credentials and replaces this screen with
                    // LoginActivity.
                    SharedPreferences.Editor editor = owner.prefs.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();
                    owner.startActivity(new Intent(owner.getApplicationContext(), LoginActivity.class));
                    owner.finish();
                } else {
                    // The first 401 resends the same task with retryCount 1 and marks authRetried;
                    // the next 401 clears the mark and shows a toast instead of retrying.
                    if (!owner.authRetried) {
                        // Повторяем запрос один раз
                        owner.sendRequest(requestTask, 1);
                        owner.authRetried = true;
                    } else {
                        owner.authRetried = false;
                        Toast.makeText(owner.getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Any other status only shows a generic error toast.
            Toast.makeText(owner.getApplicationContext(), "Произошла ошибка", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFinish() {
            // For tasks 1 to 3, dismissing the dialog ends the method and skips the progress-bar
            // step. If no dialog is tracked, or the screen is paused, execution falls through.
            if (requestTask==1 || requestTask==2|| requestTask==3) {
                if (owner.progressDialog != null && owner.resumed) {
                    owner.progressDialog.dismiss();
                    owner.progressDialog = null;
                    return;
                }
            }
            if (owner.firstLoad) {
                owner.progressBar.setVisibility(View.GONE);
            }

    }
}
