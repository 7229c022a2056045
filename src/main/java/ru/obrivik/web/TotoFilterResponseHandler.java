/*
 * Handles the JSON reply to one filter request from FilterTotoActivity, where mode 1 is a save and
 * other modes load. onStart and onFinish show and hide either a save progress dialog or the first
 * load's progress bar. A 200 reply stores any new token and applies the filters; for a save it
 * also closes the screen with RESULT_OK. A failure branches on status: 0 means no network, 401
 * either logs out or resends once using the activity's shared retried flag, and anything else
 * shows a toast.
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

class TotoFilterResponseHandler extends JsonHttpResponseHandler {
    final FilterTotoActivity activity;
    final int mode;

    TotoFilterResponseHandler(FilterTotoActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        AppUtils.log("answer json", response.toString());
        if (statusCode == 200) {
            // Clears the one-retry flag so that a later 401 may resend once again.
            activity.retried = false;

            try {
                // isNull is true for an absent key and for JSON null, so only a real token
                // replaces the stored one.
                if (!response.isNull("token")) {
                    SharedPreferences.Editor ed = activity.prefs.edit();
                    ed.putString("token", response.getString("token"));
                    ed.apply();
                    // Re-reads the default preferences after the write; the activity keeps using
                    // this field for later edits.
                    activity.prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Filters are applied in both modes, before a save may close the screen.
            activity.applyFilters(response);
            // a stored save closes the screen with RESULT_OK while it is resumed
            if (mode == 1 && activity.resumed) {
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // statusCode : нет соединения = 0, неверный токен = 401,
        // errorResponse.getInt("error") = 2 токен не найден
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        if (statusCode == 0) {
            Toast.makeText(activity.getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            // On the first load, pending requests are cancelled and the load button is shown for a
            // manual reload. Afterwards, the retry dialog appears only while the activity is
            // resumed.
            if (activity.firstLoad) {
                activity.apiClient.cancelRequests();
                activity.loadButton.setVisibility(View.VISIBLE);
            } else if (activity.resumed) {
                new MessageDialog.DialogBuilder(activity)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        .callback(new RetryDismissCallback(this))
                        .show();
            }

        } else if (statusCode == 401) {
            AppUtils.log("onFailure: ", String.valueOf(errorResponse));
            try {
                int error = 0;
                // A missing or null "error" leaves 0, which takes the retry branch.
                if (errorResponse != null && !errorResponse.isNull("error")) {
                    error = errorResponse.getInt("error");
                }
                // Error 2 removes the stored token and credentials, opens LoginActivity and ends
                // this screen.
                if (error == 2) {
                    SharedPreferences.Editor editor = activity.prefs.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();
                    activity.startActivity(new Intent(activity.getApplicationContext(), LoginActivity.class));
                    activity.finish();
                } else {
                    // The first 401 resends the same mode with 1 and marks retried. For example,
                    // 401, resend, 401 again shows the toast and resets the flag, so the next
                    // request may retry once more.
                    if (!activity.retried) {
                        activity.sendFilter(mode, 1);
                        activity.retried = true;
                    } else {
                        activity.retried = false;
                        Toast.makeText(activity.getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(activity.getApplicationContext(), "Произошла ошибка", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        // A save shows a non-cancelable dialog whose negative button goes to CancelSaveCallback.
        // It is kept in progressDialog so that onFinish can dismiss it.
        if (mode == 1) {
            if (activity.resumed) {
                activity.progressDialog = new MessageDialog.DialogBuilder(activity)
                        .content("Сохранение")
                        .progress(true, 100, false)
                        .negativeText("Отменить")
                        .cancelable(false)
                        .callback(new CancelSaveCallback(this))
                        .show();
            }
        }
        else if (activity.firstLoad) {
            // On the first open, the progress bar replaces the load button while loading.
            activity.loadButton.setVisibility(View.GONE);
            activity.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFinish() {
        // Runs after success or failure. It only hides a save's dialog; the 200 reply closes the
        // screen (onSuccess), so a failed save keeps the form.
        if (mode == 1 && activity.progressDialog != null && activity.resumed) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        } else if (activity.firstLoad) {
            // Reached for a load, or for a save that had no dialog to dismiss, while the first
            // load is still pending.
            activity.progressBar.setVisibility(View.GONE);
        }
    }
}
