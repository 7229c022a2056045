/*
 * Reacts to each API request of the dislike-editing screen by reading and writing that screen's
 * fields directly. mode mirrors the action given to sendRequest. A save (1) runs under a modal
 * progress dialog and closes the screen on a 200 reply. A load drives the progress bar and reload
 * button while firstLoad holds. A 401 triggers one re-send guarded by host.authRetried, unless
 * error code 2 forces a fresh login.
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

/**
 * Handles the server responses of the dislike settings requests.
 */
class ResponseHandler extends JsonHttpResponseHandler {

	/**
	 * The screen whose fields this handler reads and writes; mode is the action passed to
	 * sendRequest, and 1 means a save.
	 */
	final ProfEditDislikeActivity host;
	final int mode;

	ResponseHandler(final ProfEditDislikeActivity host, final int mode) {
		this.host = host;
		this.mode = mode;
	}

	@Override
	public void onFailure(final int statusCode, final Header[] headers,
						  final Throwable throwable, final JSONObject errorResponse) {
		AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
		// A status of 0 means no HTTP reply arrived. During the first load the pending requests
		// are cancelled and the reload button is shown; later, a retry dialog appears only while
		// the screen is resumed.
		if (statusCode == 0) {
			Toast.makeText(host.getApplicationContext(),
					"Отсутствует подключение к сети", Toast.LENGTH_LONG)
					.show();

			if (host.firstLoad) {
				host.apiClient.cancelRequests();
				host.firstLoadButton.setVisibility(View.VISIBLE);
			} else if (host.resumed) {
				new MessageDialog.DialogBuilder(host)
						.title("Отсутствует сеть")
						.content("Проверьте наличие доступа в интернет")
						.positiveText("Повторить")
						.negativeText("Закрыть")
						.cancelable(true)
						.callback(new DislikeRetryDialogListener(this))
						.show();
			}
		} else if (statusCode == 401) {
			AppUtils.log("onFailure: ", String.valueOf(errorResponse));
			int validityCode = 0;
			try {
				// A null body, or a missing or null "error" field, counts as 0 and so goes to the
				// one-time retry.
				validityCode = errorResponse == null || errorResponse.isNull("error") ? 0 : errorResponse
						.getInt("error");
				if (validityCode == 2) {
					// КОД НЕ АКТУАЛЬНЫЙ - логинимся заново
					SharedPreferences.Editor editor = host.prefs
							.edit();
					// Clearing wipes all stored preferences, not just the token, before the login
					// screen replaces this one.
					editor.clear();
					editor.apply();
					host.startActivity(new Intent(host, LoginActivity.class));
					host.finish();
				} else if (!host.authRetried) {
					host.sendRequest(mode, 1);
					host.authRetried = true;
				} else {
					host.authRetried = false;
					Toast.makeText(
							host.getApplicationContext(),
							"Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже",
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(host.getApplicationContext(),
					"Произошла ошибка " + Integer.toString(statusCode),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFinish() {
		// The end of a save only hides its dialog; the 200 reply closes the screen (onSuccess), so a
		// failed save keeps the edits.
		if (mode == 1) {
			// Hide connecting Dialog
			if (host.progressDialog != null && host.resumed) {
				host.progressDialog.dismiss();
				host.progressDialog = null;
				return;
			}
		}

		if (host.firstLoad) {
			host.progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		// The save dialog is created only while resumed, which is why onFinish checks it for null.
		if (mode == 1) {
			if (host.resumed) {
				host.progressDialog = new MessageDialog.DialogBuilder(host)
						.content("Сохранение")
						.progress(true, 100, false)
						.negativeText("Отменить")
						.cancelable(false)
						.callback(new CancelDialogListener(this))
						.show();
			}
		} else {
			if (host.firstLoad) {
				host.firstLoadButton.setVisibility(View.GONE);
				host.progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onSuccess(final int statusCode, final Header[] headers,
						  final JSONObject response) {
		String loggedResponse = response.toString();
		if (!response.isNull("token")) {
			// keep the auth token out of the log
			loggedResponse = loggedResponse.replace(
					JSONObject.quote(response.optString("token")), "\"***\"");
		}
		AppUtils.log("answer json", loggedResponse);
		if (statusCode == 200) {
			host.authRetried = false;
			try {
				if (!response.isNull("token")) {
					SharedPreferences.Editor editor = host.prefs
							.edit();
					editor.putString("token",
							response.getString("token"));
					editor.apply();

					host.prefs = PreferenceManager
							.getDefaultSharedPreferences(host.getApplicationContext());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Once firstLoad is false populateData ignores this reply, so the body of a save reply
			// is never applied to the boxes.
			host.populateData(response);
			// a stored save closes the screen with RESULT_OK while it is resumed
			if (mode == 1 && host.resumed) {
				host.setResult(Activity.RESULT_OK, new Intent());
				host.finish();
			}
		}
	}
}
