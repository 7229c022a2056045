/*
 * Handles the JSON replies to trust-check requests for a TrustCheckActivity, writing its results
 * straight back into that activity's fields. On success it masks the token in the log, saves any
 * returned token to preferences, and passes the reply to AppUtils.handleResponse and then
 * owner.showResult. Failures branch on status: 0 for no network, 401 for authorization (at most
 * one retry in a row, tracked by owner.retried), and anything else gets a generic toast. onStart
 * and onFinish show and hide either a progress dialog or the first-load progress bar, depending on
 * mode.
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

class ResultHandler extends JsonHttpResponseHandler {
    /**
     * The activity whose package-private state (retried, preferences, resumed, firstLoad,
     * progressDialog, views) this handler reads and changes directly.
     */
    final TrustCheckActivity owner;
    /**
     * The retry argument given to requestTrustCheck: 0 for loads, 1 when the user sends a check;
     * values 1–3 switch onStart and onFinish to the dialog.
     */
    final int mode;

    ResultHandler(TrustCheckActivity owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
        String answer = result.toString();
        // JSONObject.quote gives the value in the same quoted form toString uses, so the replace
        // swaps the token for "***" in the logged text only.
        if (!result.isNull("token")) {
            // the auth token is kept out of the log
            answer = answer.replace(JSONObject.quote(result.optString("token")), "\"***\"");
        }
        AppUtils.log("answer json", answer);
        // Only status 200 is processed; any other success status is logged and otherwise dropped.
        if (statusCode == 200) {
            // Cleared so that a later 401 is again allowed one automatic retry.
            owner.retried = false;
            try {
                if (!result.isNull("token")) {
                    SharedPreferences.Editor editor = owner.preferences.edit();
                    editor.putString("token", result.getString("token"));
                    editor.apply();
                    owner.preferences = PreferenceManager.getDefaultSharedPreferences(owner.getApplicationContext());
                }
                AppUtils.handleResponse(owner, result, owner.resumed);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sits after the catch, so the result is still shown when reading the token throws.
            owner.showResult(result);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject result) {
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        // Status 0 means no HTTP response arrived, which is treated as no network.
        if (statusCode == 0) {
            Toast.makeText(owner.getApplicationContext(),
                    "Отсутствует подключение к сети",
                    Toast.LENGTH_LONG).show();
            // Before the first load has completed, the retry button replaces the load; after it, a
            // retry dialog opens only while the activity is resumed.
            if (owner.firstLoad) {
                owner.requestManager.cancelRequests();
                owner.firstLoadButton.setVisibility(View.VISIBLE);
            } else if (owner.resumed) {
                new MessageDialog.DialogBuilder(owner)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        .callback(new TrustCheckRetryDialogListener(this))
                        .show();
            }
        } else if (statusCode == 401) {
            AppUtils.log("onFailure: ", String.valueOf(result));
            try {
                int error_id = 0;
                // error_id stays 0 when the body is null or has no "error", which leads to the
                // retry branch.
                if (result != null && !result.isNull("error")) {
                    error_id = result.getInt("error");
                }
                // Error 2 clears the stored credentials and replaces this screen with
                // LoginActivity.
                if (error_id == 2) {
                    SharedPreferences.Editor editor = owner.preferences.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();
                    Intent loginActivity = new Intent(owner.getApplicationContext(), LoginActivity.class);
                    owner.startActivity(loginActivity);
                    owner.finish();
                } else if (!owner.retried) {
                    owner.requestTrustCheck(mode, 1);
                    owner.retried = true;
                } else {
                    owner.retried = false;
                    Toast.makeText(owner.getApplicationContext(),
                            "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже",
                            Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(owner.getApplicationContext(),
                    "Произошла ошибка",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        // Modes 1–3 get a non-cancelable progress dialog, only while resumed; mode 0 swaps the
        // first-load button for the progress bar.
        if (mode == 1 || mode == 2 || mode == 3) {
            if (owner.resumed) {
                owner.progressDialog = new MessageDialog.DialogBuilder(owner)
                        .content("Идет проверка")
                        .progress(true, 100, false)
                        .negativeText("Отменить")
                        .cancelable(false)
                        .callback(new TrustCheckCancelDialogListener(this))
                        .show();
            }
        } else {
            if (owner.firstLoad) {
                owner.firstLoadButton.setVisibility(View.GONE);
                owner.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFinish() {
        if (mode == 1 || mode == 2 || mode == 3) {
            // The return skips hiding the progress bar; if no dialog exists or the activity is
            // paused, it falls through to the bar.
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
