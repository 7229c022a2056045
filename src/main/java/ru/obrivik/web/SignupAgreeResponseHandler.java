/*
 * Handles one signup.php request made by SignupAgreeActivity.requestAgree and keeps the activity
 * and agree value so a retry resends the same step. It shows the static progress bar and hides the
 * first-load button on start, hides the bar on finish, and passes 200 responses to handleResponse
 * and then showAgreement. On status 0 it offers a retry dialog only while the activity is resumed.
 */
package ru.obrivik.web;

import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.util.AppUtils;

import org.json.JSONObject;

import dialog.MessageDialog;

class SignupAgreeResponseHandler extends JsonHttpResponseHandler {
    final SignupAgreeActivity activity;
    /**
     * The agree status this request sent: 0 for the first screen, 1 after accepting the first
     * agreement.
     */
    final int agree;

    SignupAgreeResponseHandler(SignupAgreeActivity activity, int agree) {
        this.activity = activity;
        this.agree = agree;
    }

    @Override
    public void onStart() {
    	// Uses the static bar rather than a field of activity, so it shows the bar of the most
    	// recently initialised activity.
    	SignupAgreeActivity.loadingBar.setVisibility(View.VISIBLE);
		activity.firstLoadButton.setVisibility(View.GONE);
    }

    @Override
    public void onFinish() {
        SignupAgreeActivity.loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        AppUtils.log("answer json", response.toString());
        // Other success codes are ignored and the screen stays as it was.
        if (statusCode == 200) {
            AppUtils.handleResponse(activity, response, activity.resumed);
            activity.showAgreement(response);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    	AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // Status 0 arrives when no HTTP response was received.
        if(statusCode == 0) {
            Toast.makeText(activity.getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            // The dialog is built only while the activity is resumed, so none opens over a paused
            // screen.
            if(activity.resumed) {
                new MessageDialog.DialogBuilder(activity)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        .callback(new SignupAgreeDialogCallback(this))
                        .show();
            }
        } else {
            // Other failures show the status code in a toast and offer no retry dialog.
            Toast.makeText(activity.getApplicationContext(), "Произошла ошибка " + statusCode, Toast.LENGTH_LONG).show();
        }
    }
}
