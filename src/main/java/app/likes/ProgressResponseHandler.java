/*
 * Handles the JSON replies to ProfileFragment's requests and keeps its loading UI in step.
 * Requests with page 2 show a cancellable progress dialog, and onProgress steps its bar. Other
 * requests show the shared static progressBar only when needsReload is set. A 200 reply stores any
 * new token and passes the body to AppUtils.handleResponse, then to onProfileLoaded. Failures are
 * split by status: 0 for no network, 401 for authorization with one retry, and any other status
 * gets a generic toast.
 */
package app.likes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;
import ru.obrivik.web.LoginActivity;
import app.util.AppUtils;

class ProgressResponseHandler extends JsonHttpResponseHandler {

    final ProfileFragment fragment;
    final int mode;
    final int page;
    /**
     * The page, mode and info of the original loadProfile call are kept so that a 401 retry
     * repeats it with the same values.
     */
    final String[] info;

    ProgressResponseHandler(ProfileFragment fragment, int page, int mode, String[] info) {
        this.fragment = fragment;
        this.page = page;
        this.mode = mode;
        this.info = info;
    }

    @Override
    public void onStart() {
        // Page 2 selects the dialog path; the dialog is only built while the fragment is resumed,
        // so fragment.dialog may stay null.
        if (page == 2) {
            if (fragment.isResumed) fragment.dialog =
                    new MessageDialog
                            .DialogBuilder(fragment.activity)
                            .title("Загрузка")
                            .progress(false, 100)
                            .negativeText("Отменить")
                            .cancelable(false)
                            .callback(new CancelDialogListener(this))
                            .show();
        } else if (fragment.needsReload) {
            fragment.firstLoadButton.setVisibility(View.GONE);
            ProfileFragment.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Ответ с токеном в лог не выводим
        AppUtils.log("answer json", response.isNull("token") ? response.toString() : "token received");
        if (statusCode == 200) {
            // Запрос выполнен успешно
            fragment.permissionRequested = false;
            try {
                if (!response.isNull("token")) {
                    // Сохраняем полученный токен
                    SharedPreferences.Editor editor = fragment.preferences.edit();
                    editor.putString("token", response.getString("token"));
                    editor.apply();
                    fragment.preferences = PreferenceManager.getDefaultSharedPreferences(fragment.activity);
                }
                AppUtils.handleResponse(fragment.activity, response, fragment.isResumed);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // onProfileLoaded is called even if reading the token threw.
            fragment.onProfileLoaded(response);
        }
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        // Example: after 300 of 1000 bytes the target is 30; if the bar reads 25, it moves to 26.
        // Each callback adds at most one step, however large the gap.
        if (fragment.dialog != null && fragment.isResumed && fragment.dialog.getProgress() != bytesWritten * 100 / totalSize)
            fragment.dialog.incrementProgress(1);
        super.onProgress(bytesWritten, totalSize);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
        if (statusCode == 0) {
            Toast.makeText(fragment.activity, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
            // With needsReload set, requests are cancelled and the retry button returns; otherwise
            // a retry dialog is offered only while resumed.
            if (fragment.needsReload) {
                fragment.apiClient.cancelRequests();
                fragment.firstLoadButton.setVisibility(View.VISIBLE);
            } else if (fragment.isResumed) {
                new MessageDialog
                        .DialogBuilder(fragment.activity)
                        .title("Отсутствует сеть")
                        .content("Проверьте наличие доступа в интернет")
                        .positiveText("Повторить")
                        .negativeText("Закрыть")
                        .cancelable(true)
                        .callback(new OwnProfileRetryDialogListener(this))
                        .show();
            }
        } else if (statusCode == 401) {
            AppUtils.log("onFailure: ", String.valueOf(errorResponse));
            try {
                // error stays 0 when the body is absent or lacks the field, which falls through to
                // the retry branch.
                int error = 0;
                if (errorResponse != null && !errorResponse.isNull("error"))
                    error = errorResponse.getInt("error");
                // Only error 2 ends the session; any other 401 code gets one retry.
                if (error == 2) {
                    // Сбрасываем сохранённые данные входа и открываем экран входа
                    SharedPreferences.Editor editor = fragment.preferences.edit();
                    editor.remove("token");
                    editor.remove("user_id");
                    editor.remove("user_email");
                    editor.remove("user_password");
                    editor.apply();
                    fragment.startActivity(new Intent(fragment.activity, LoginActivity.class));
                    fragment.activity.finish();
                } else if (!fragment.permissionRequested) {
                    // Example: a first 401 on page 2 calls loadProfile(2, mode, info, 1) and sets
                    // the flag. A second 401 clears the flag and shows a toast, so the retry does
                    // not loop.
                    fragment.loadProfile(page, mode, info, 1);
                    fragment.permissionRequested = true;
                } else {
                    fragment.permissionRequested = false;
                    Toast.makeText(fragment.activity, "Авторизация не удалась. Попробуйте перезапустить приложение", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else Toast.makeText(fragment.activity, "Произошла ошибка", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFinish() {
        // The dialog is dismissed and cleared so that a later onProgress finds no dialog to step.
        if (page == 2 && fragment.dialog != null) {
            fragment.dialog.dismiss();
            fragment.dialog = null;
        } else if (fragment.needsReload) ProfileFragment.progressBar.setVisibility(View.GONE);
    }
}
