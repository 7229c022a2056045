/*
 * Drives the UI of one login or recovery request for LoginActivity. It shows a progress dialog
 * between onStart and onFinish, forwards HTTP 200 JSON replies to handleResponse, and gives
 * failure feedback, including a retry dialog for status 0. It keeps the request's type, e-mail and
 * password so RetryCallback can resend the request unchanged.
 */
package ru.obrivik.web;

import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.util.AppUtils;
import app.util.BusyInfoFetcher;

import org.json.JSONObject;

import dialog.MessageDialog;

/**
 * Обработчик ответа от сервера при авторизации
 */
class LoginResponseHandler extends JsonHttpResponseHandler {
    final LoginActivity activity;
    final int type;
    final String email;
    final String password;

    LoginResponseHandler(LoginActivity activity, int type, String email, String password) {
        this.activity = activity;
        this.type = type;
        this.email = email;
        this.password = password;
    }

    public void onStart() {
        if (this.activity.resumed) {
            // The dialog's negative button goes to CancelCallback, which cancels the client's
            // requests. The dialog is stored on the activity so that onFinish can close it.
            this.activity.progressDialog = (new MessageDialog.DialogBuilder(this.activity)).content("Подождите, пожалуйста...").progress(true, 100, false).negativeText("Отменить").cancelable(false).callback(new CancelCallback(this)).show();
        }

    }

    public void onFinish() {
        // The dialog is dismissed only while the activity is resumed; otherwise the reference
        // stays set.
        if (this.activity.progressDialog != null && this.activity.resumed) {
            this.activity.progressDialog.dismiss();
            this.activity.progressDialog = null;
        }

    }

    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // The response body carries credentials and the session token, so only the status is logged.
        AppUtils.log("answer json", Integer.toString(statusCode));
        // Any other success code is ignored, so the user sees no result.
        if (statusCode == 200) {
            this.activity.handleResponse(response);
        }

    }

    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        if (this.activity.resumed) {
            (new BusyInfoFetcher()).init(this.activity);
        }

    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // Status 0 is treated as no network: a toast is shown, and while resumed a retry dialog
        // appears whose positive button resends the request through RetryCallback. Any other code
        // only gets a toast with its number, for example "Произошла ошибка 500".
        if (statusCode == 0) {
            if (this.activity.resumed) {
                (new BusyInfoFetcher()).init(this.activity);
            }

            Toast.makeText(this.activity.getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            if (this.activity.resumed) {
                (new MessageDialog.DialogBuilder(this.activity)).title("Отсутствует сеть").content("Проверьте наличие доступа в интернет").positiveText("Повторить").negativeText("Закрыть").cancelable(true).callback(new RetryCallback(this)).show();
            }
        } else {
            Toast.makeText(this.activity.getApplicationContext(), "Произошла ошибка " + String.valueOf(statusCode), Toast.LENGTH_LONG).show();
        }

    }
}
