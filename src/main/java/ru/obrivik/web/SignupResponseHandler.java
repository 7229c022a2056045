/*
 * Receives the result of one signup request and drives the activity's UI around it. onStart opens
 * a progress dialog stored on the activity, and onFinish or onCancel dismisses it. A success with
 * status 200 passes the JSON to SignupActivity.handleSignupResponse. A failure with status 0
 * offers a retry through RetryListener, which reads the form values saved in this handler. Dialogs
 * are shown only while the activity's resumed flag is set.
 */
package ru.obrivik.web;

import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.util.BusyInfoFetcher;
import app.util.AppUtils;

import org.json.JSONObject;

import dialog.MessageDialog;

class SignupResponseHandler extends JsonHttpResponseHandler {
    final SignupActivity activity;
    final String name;
    final String email;
    final String password;
    final String birthday;
    final int genderId;
    final String city;
    final int tatar;

    /**
     * Holds the exact values that were sent, so a retry can resend them without reading the form
     * again.
     */
    SignupResponseHandler(
            SignupActivity activity,
            String name,
            String email,
            String password,
            String birthday,
            int genderId,
            String city,
            int tatar
    ) {
        this.activity = activity;

        this.name = name;
        this.email = email;
        this.password = password;
        this.birthday = birthday;
        this.genderId = genderId;
        this.city = city;
        this.tatar = tatar;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
        // Other success codes are ignored, and the user sees nothing beyond the progress dialog
        // closing.
        if (statusCode == 200) {
            activity.handleSignupResponse(json);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        if (activity.resumed) {
            BusyInfoFetcher errorFetcher = new BusyInfoFetcher();
            errorFetcher.init(activity);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // Status 0 is handled as a missing network connection. The toast uses the application
        // context and shows even while paused, but the retry dialog needs a resumed activity.
        if (statusCode == 0) {
            if (activity.resumed) {
                BusyInfoFetcher errorFetcher = new BusyInfoFetcher();
                errorFetcher.init(activity);
            }
            Toast.makeText(activity.getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            if(activity.resumed) {
                new MessageDialog.DialogBuilder(activity)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        .callback(new RetryListener(this))
                        .show();
            }

        } else {
            Toast.makeText(activity.getApplicationContext(), "Произошла ошибка " + String.valueOf(statusCode), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        if(activity.resumed) {
            // Not cancelable by Back or an outside tap; only the negative button stops the
            // request, through CancelListener.
            activity.progressDialog = new MessageDialog.DialogBuilder(activity)
                    .content("Подождите, пожалуйста...")
                    .progress(true, 100, false)
                    // optionally specify a text to be shown in the negative button
                    .negativeText("Отменить")
                    .cancelable(false)
                    .callback(new CancelListener(this))
                    .show();
        }
    }

    @Override
    public void onFinish() {
        // Clearing the field after dismissing lets the null check here and in onCancel skip a
        // dialog that is already closed.
        if (activity.progressDialog != null) {
            // Hide the progress dialog
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }

    @Override
    public void onCancel() {
        // A request cancelled on pause gets no onFinish, so its dialog is dismissed here.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }
}
