/*
 * Handles each my_filter_pm.php reply for FilterMsgActivity, one instance per request, with action
 * telling a load (0) from a save (1) or take-off (2). onStart shows a progress dialog for a save
 * or take-off and a progress bar for the initial load; onFinish or onCancel take them down. A 200
 * reply binds the filter and, after a save or take-off, finishes the activity with RESULT_OK.
 * Failures split by status: 0 is treated as no network, 401 either logs the user out or retries
 * once, and anything else shows a generic toast.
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

class FilterResponseHandler extends JsonHttpResponseHandler {
    final FilterMsgActivity activity;
    /**
     * 0 load, 1 save, 2 take-off, as passed to sendFilter.
     */
    final int action;

    FilterResponseHandler(final FilterMsgActivity activity, final int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onStart() {
        if (action == 1 || action == 2) {
            if (activity.resumed) {
                // Built only while resumed, so otherwise progressDialog stays null and onFinish
                // falls through to the progress bar check; the negative button aborts through
                // CancelDialogCallback.
                activity.progressDialog = new MessageDialog.DialogBuilder(activity)
                        .content("Сохранение")
                        .progress(true, 100, false)
                        .negativeText("Отменить")
                        .cancelable(false)
                        .callback(new CancelDialogCallback(this))
                        .show();
            }
        } else {
            // Only the initial load swaps the load button for the progress bar.
            if (activity.firstLoad) {
                activity.firstLoadButton.setVisibility(View.GONE);
                activity.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        AppUtils.log("answer json", response.toString());

        // Any other success code reaches this method but changes nothing.
        if (statusCode == 200) {
            // A good reply ends a 401 retry cycle, so the next 401 again gets one retry.
            activity.retrying = false;

            //обновление токена если пришел и запись в локальное хранилище
            try {
                // A refreshed token is stored for later requests, and prefs is then fetched again
                // from the application context.
                if (!response.isNull("token")) {
                    SharedPreferences.Editor editor = activity.prefs.edit();
                    editor.putString("token", response.getString("token"));
                    editor.apply();

                    activity.prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // bindFilter acts only while firstLoad is set, so a reply after the first bind leaves
            // the controls alone.
            activity.bindFilter(response);
            // a stored save or take-off closes the screen with RESULT_OK
            if (action == 1 || action == 2) {
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject
            errorResponse) {
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // Status 0 is reported as a missing network connection.
        if (statusCode == 0) {
            Toast.makeText(activity.getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();

            // Before the first bind, the load button comes back so the user can retry; after it, a
            // dialog using FilterMsgRetryCallback is offered, but only while resumed.
            if (activity.firstLoad) {
                activity.client.cancelRequests();
                activity.firstLoadButton.setVisibility(View.VISIBLE);
            } else {
                if (activity.resumed) {
                    new MessageDialog.DialogBuilder(activity)
                            .title("Отсутствует сеть")
                            .content("Проверьте наличие доступа в интернет")
                            .positiveText("Повторить")
                            .negativeText("Закрыть")
                            .cancelable(true)
                            .callback(new FilterMsgRetryCallback(this))
                            .show();
                }
            }
        } else if (statusCode == 401) {
            AppUtils.log("onFailure: ", String.valueOf(errorResponse));
            try {
                int errorType = 0;
                // A missing body or a missing or null error key counts as type 0 and takes the
                // retry path.
                if (errorResponse != null && !errorResponse.isNull("error"))
                    errorType = errorResponse.getInt("error");
                // Error type 2 removes the stored token, user id, email and password, then opens
                // LoginActivity and closes this screen.
                if (errorType == 2) {

                    SharedPreferences.Editor editor = activity.prefs.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();
                    activity.startActivity(new Intent(activity.getApplicationContext(), LoginActivity.class));
                    activity.finish();

                } else {
                    //отправка запроса вторично
                    if (!activity.retrying) {
                        // The first 401 resends the same action with retryCount 1; a second 401 in
                        // a row resets the flag and shows an authorisation error instead.
                        activity.sendFilter(action, 1);
                        activity.retrying = true;
                    } else {
                        //если 2 раза неудача - сообщаем об ошибке авторизации
                        activity.retrying = false;
                        Toast.makeText(activity.getApplicationContext(),
                                "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Any other status only shows a generic error toast; progress UI is left to onFinish.
            Toast.makeText(activity.getApplicationContext(), "Произошла ошибка", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFinish() {
        if (action == 1 || action == 2) {
            // progressDialog is set only if onStart ran while resumed. The end of a save or take-off
            // only hides it; the 200 reply closes the screen (onSuccess), so a failed one keeps it.
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
                return;
            }
        }
        // Reached by loads and by saves or take-offs that showed no dialog; the bar is hidden only
        // while firstLoad is still set, as after a failed initial load.
        if (activity.firstLoad) {
            activity.progressBar.setVisibility(View.GONE);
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
