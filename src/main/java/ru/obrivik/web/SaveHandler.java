/*
 * Handles the HTTP lifecycle of profile requests sent by ProfEditActivity, with requestType
 * choosing the feedback. Type 1 shows a modal saving dialog with a cancel button, and other types
 * toggle the activity's load button and progress bar while firstLoad is set. The handler reads and
 * writes the activity's fields directly (dialog, prefs, loaded, firstLoad, resumed, apiClient), so
 * they must be set before a request starts. A 200 response stores any new token and goes to
 * activity.handleResponse. Failures take a network, logout, single-retry or generic-error path.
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

class SaveHandler extends JsonHttpResponseHandler {
    /**
     * Value 1 selects the dialog behaviour. The same value is passed back to sendProfileRequest on
     * a retry.
     */
    final int requestType;
    final ProfEditActivity activity;

    SaveHandler(ProfEditActivity activity, int type) {
        this.activity = activity;
        requestType = type;
    }

    @Override
    public void onStart() {
        if(requestType == 1) {
            // The dialog is built only while the activity is resumed. Otherwise a type-1 request
            // runs with no progress dialog.
            if (activity.resumed) {
                activity.dialog = new MessageDialog.DialogBuilder(activity)
                        .content("Сохранение")
                        .progress(true, 100, false)
                        .negativeText("Отменить")
                        .cancelable(false)
                        .callback(new ProfEditCancelCallback(this))
                        .show();
            }
        } else {
            if(activity.firstLoad) {
                activity.loadButton.setVisibility(View.GONE);
                activity.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFinish() {
        // Example: for a type-1 request that showed no dialog, this test fails and the else branch
        // runs, hiding progressBar when firstLoad is set.
        if(requestType == 1 && activity.dialog != null && activity.resumed) {
            activity.dialog.dismiss();
            activity.dialog = null;
        } else {
            if(activity.firstLoad) {
                activity.progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSuccess(int statusCode, final Header[] headers, final JSONObject response) {
        AppUtils.log("answer json", response.toString());
        if(statusCode == 200) {
            // loaded marks a pending retry after a 401. Any 200 response resets it, so a later 401
            // may retry again.
            activity.loaded = false;
            try {
                if (!response.isNull("token")) {
                    SharedPreferences.Editor editor = activity.prefs.edit();
                    editor.putString("token", response.getString("token"));
                    editor.apply();
                    activity.prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                }
            } catch (JSONException json) {
                json.printStackTrace();
            }
            activity.handleResponse(response);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));

        if(statusCode == 0) {
            Toast.makeText(activity.getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();

            // Before the first successful load, all pending requests are cancelled and the load
            // button is shown for a manual retry. Later failures show a retry dialog, but only
            // while the activity is resumed.
            if(activity.firstLoad) {
                // if first loading
                activity.apiClient.cancelRequests();
                activity.loadButton.setVisibility(View.VISIBLE);
            } else {
                if(activity.resumed) {
                    new MessageDialog.DialogBuilder(activity)
                            .title("Отсутствует сеть")
                            .content("Проверьте наличие доступа в интернет")
                            .positiveText("Повторить")
                            .negativeText("Закрыть")
                            .cancelable(true)
                            .callback(new ProfEditRetryCallback(this))
                            .show();
                }
            }
        } else if(statusCode == 401) {
            AppUtils.log("onFailure: ", String.valueOf(response));
            try {
                int errorCode = response != null && !response.isNull("error") ? response.getInt("error") : 0;
				if (errorCode == 2) {
                    // Logout
                    final SharedPreferences.Editor editor = activity.prefs.edit();
                    // clear() removes every key in these preferences, not only the credentials.
                    editor.clear();
                    editor.apply();

                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    activity.finish();
                } else {
                    // The first 401 without code 2 resends the same request type with retry 1 and
                    // sets loaded. A second 401 before any 200 response resets it and shows a
                    // toast instead.
                    if (!activity.loaded) {
                        activity.sendProfileRequest(requestType, 1);
                        activity.loaded = true;
                    } else {
                        activity.loaded = false;
                        Toast.makeText(activity.getApplicationContext(),
                                "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                    }
                }
            } catch(JSONException json) {
                json.printStackTrace();
            }
        } else {
            // Any other status shows a generic toast that includes the status code.
            Toast.makeText(activity.getApplicationContext(), "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
        }
    }
}
