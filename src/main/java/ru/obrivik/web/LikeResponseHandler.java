/*
 * Handles the JSON replies to the like requests of ProfEditLikeActivity and reads and writes that
 * screen's fields directly. In mode 1 (save) it shows a blocking progress dialog and, on a 200
 * reply while the screen is resumed, closes the screen with RESULT_OK. In mode 0 (load) it swaps
 * the first-load button for a progress bar. Both modes store a token that arrives in the reply and
 * pass the reply to bindLikes. A 401 is retried once through owner.retried, and an error code of 2
 * clears the session.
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

class LikeResponseHandler extends JsonHttpResponseHandler {

    // Keep current activity here to get access to its member variables
    final ProfEditLikeActivity owner;
    /**
     * Passed back to sendRequest on every resend so that a retry keeps the same kind of request.
     */
    final int mode; // 1 saves the likes, 0 loads them

    LikeResponseHandler(ProfEditLikeActivity activity, int m) {
        owner = activity;
        mode = m;
    }

    @Override
    public void onStart() {
        // Called before request is started
        if (mode == 1) {
            // No dialog is built on a paused screen; onFinish then dismisses only a dialog that
            // progressDialog already holds.
            if (owner.resumed) {
                // The dialog cannot be cancelled by other means, so its negative button, which
                // cancels the requests through LikeCancelDialogListener, is the only way out.
                owner.progressDialog = new MessageDialog.DialogBuilder(owner)
                        .content("Сохранение")
                        .progress(true, 100, false)
                        .negativeText("Отменить")
                        .cancelable(false)
                        .callback(new LikeCancelDialogListener(this))
                        .show();

            }
        } else {
            // Only the first load shows the bar; later reloads run without a visible indicator.
            if (owner.firstLoad) {
                owner.firstLoadButton.setVisibility(View.GONE);
                owner.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Keep the token out of the log
        AppUtils.log("answer json", response.isNull("token") ? response.toString() : "(token hidden)");
        // Any other status that reaches onSuccess is ignored, so no token is saved, nothing is
        // bound and the screen stays open.
        if (statusCode == 200) {
            // Reset retried
            owner.retried = false;
            try {
                // Update the stored token if the response has one
                if (!response.isNull("token")) {
                    // Save new token
                    SharedPreferences.Editor editor = owner.prefs.edit();
                    // The new token replaces the stored one before bindLikes runs, so later
                    // requests use it.
                    editor.putString("token", response.getString("token"));
                    editor.apply();
                    // Reload the preferences
                    owner.prefs = PreferenceManager.getDefaultSharedPreferences(owner.getApplicationContext());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Process response data
            owner.bindLikes(response);
            // a stored save closes the screen with RESULT_OK while it is resumed
            if (mode == 1 && owner.resumed) {
                // The result is set before finish so the calling screen receives RESULT_OK.
                owner.setResult(Activity.RESULT_OK, new Intent());
                owner.finish();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Called when the request fails
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // A status of 0 means that no HTTP reply arrived at all, as with no network.
        if (statusCode == 0) {
            Toast toast = Toast.makeText(owner.getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG);
            toast.show();
            // On the first load the pending requests are dropped and the load button comes back in
            // place of a dialog.
            if (owner.firstLoad) {
                owner.api.cancelRequests();
                owner.firstLoadButton.setVisibility(View.VISIBLE);
            } else {
                // The retry dialog is shown only on a resumed screen; otherwise the toast is the
                // only notice.
                if (owner.resumed) {
                    new MessageDialog.DialogBuilder(owner)
                            .title("Отсутствует сеть")
                            .content("Проверьте наличие доступа в интернет")
                            .positiveText("Повторить")
                            .negativeText("Закрыть")
                            .cancelable(true)
                            .callback(new LikeRetryDialogListener(this))
                            .show();

                }
            }
        } else if (statusCode == 401) {
            AppUtils.log("onFailure: ", String.valueOf(errorResponse));
            try {
                // A missing error code counts as 0
                int status = 0;
                // A null errorResponse or a missing or null "error" leaves status at 0, which
                // takes the retry path below.
                if (errorResponse != null && !errorResponse.isNull("error")) {
                    status = errorResponse.getInt("error");
                }
                // Error 2 wipes all preferences, including the token, and opens the login; finish
                // keeps Back from returning here.
                if (status == 2) {
                    // Clear the preferences and go to the login
                    SharedPreferences.Editor editor = owner.prefs.edit();
                    editor.clear();
                    editor.apply();
                    owner.startActivity(new Intent(owner, LoginActivity.class));
                    owner.finish();
                } else {
                    // The first 401 resends with retry flag 1 and sets retried. A second 401 in a
                    // row resets the flag and shows the toast. A 200 in between resets it through
                    // onSuccess.
                    if (!owner.retried) {
                        // Resend the request with "retry" flag
                        owner.sendRequest(mode, 1);
                        owner.retried = true;
                    } else {
                        owner.retried = false;
                        Toast toast = Toast.makeText(owner.getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Every other code ends in a toast that shows the number, for example 500.
            Toast toast = Toast.makeText(owner.getApplicationContext(), "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onFinish() {
        // Called when request is finished (success or failure)
        if (mode == 1 && owner.progressDialog != null && owner.resumed) {
            owner.progressDialog.dismiss();
            owner.progressDialog = null;
            // the 200 reply closes the screen (onSuccess); a failed save keeps the edits
        } else {
            // Also reached for a save with no dialog or on a paused screen; on a first load it
            // hides the bar that onStart showed.
            if (owner.firstLoad) {
                owner.progressBar.setVisibility(View.GONE);
            }
        }
    }
}
