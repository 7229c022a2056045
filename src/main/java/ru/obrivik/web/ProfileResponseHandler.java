/*
 * Receives the JSON replies to one profile request and updates ProfileActivity from them. Each
 * handler keeps the action, target and data it was sent with, so a 401 can resend the identical
 * request once, guarded by activity.authRetried. onStart and onFinish bracket the request with UI:
 * a sending dialog for action 1, and the progress bar during the first load for other actions. On
 * success it stores any new token, stops refreshing, and applies and caches the profile unless
 * hash_ok says nothing changed.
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

	@SuppressWarnings("deprecation")
	class ProfileResponseHandler extends JsonHttpResponseHandler {

		final int action;
		final int target;
		final String data;
		final ProfileActivity activity;

		ProfileResponseHandler(ProfileActivity activity, int action, int target, String data) {
			this.activity = activity;
			this.action = action;
			this.target = target;
			this.data = data;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

			AppUtils.log("answer json", response.toString());

			if (statusCode == 200) {
				// A good reply resets the retry flag, so a later 401 again gets one automatic
				// resend.
				activity.authRetried = false;
				boolean pause = false;
				boolean pHashOk = false;
				// A value of true means the reply has no error_page key, and only then is the
				// profile cached for action 0.
				boolean error_page = true;
				try {
					if (!response.isNull("token")) {
						SharedPreferences.Editor ed = activity.prefs.edit();
						ed.putString("token", response.getString("token"));
						ed.apply();

						activity.prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					}

					// If hash_ok is present and true, the profile is treated as unchanged and is
					// neither reapplied nor recached; the refresh spinner stops either way.
					if (!response.isNull("hash_ok")) {
						pHashOk = response.getBoolean("hash_ok");

						if (activity.refreshing) {
							activity.refreshing = false;
							activity.firstLoad = false;
							activity.swipeRefresh.setRefreshing(false);
						}

						if (!response.isNull("online"))
							activity.setLastActiveText(response.getString("online"));
					}

					error_page = (response.isNull("error_page"));

					AppUtils.handleResponse(activity, response, activity.resumed);

				}
				catch (JSONException e) {
					// A JSONException abandons the rest of the parsing, but the steps below still
					// run with the flags set so far. For example, a bad token field leaves pHashOk
					// false, so the response is still applied.
					e.printStackTrace();
				}

				boolean hashOk = pHashOk;

				// For example, {"hash_ok": true} skips this whole block, while a reply with
				// hash_ok false or without the key applies the profile.
				if (!hashOk) {
					activity.applyProfileData(response, pause);
					// Only an action 0 reply without error_page is saved under
					// profile_<profileId>; any other action, or an error page, clears that cache
					// entry.
					if (action == 0 && error_page == true) {
						//не записываем в кэш, если страница с сообщением об ошибке
						AppUtils.saveCache(activity.getApplicationContext(), "profile_" + activity.profileId, activity.profileId, response.toString(), "profile_chbd");
					}
					else {
						AppUtils.clearCache(activity.getApplicationContext(), "profile_" + activity.profileId);
					}
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

			AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));

			// Status 0 is treated as no network, as the toast says. The follow-up is chosen in
			// order: stop a refresh, else show the retry button on first load, else offer a retry
			// dialog if the activity is resumed.
			if (statusCode == 0) {
				Toast.makeText(activity.getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();

				if (activity.refreshing) {
					activity.refreshing = false;
					activity.swipeRefresh.setRefreshing(false);
				}
				else if (activity.firstLoad) {
					// On the first load there is no profile to show yet, so pending requests are
					// cancelled and the retry button is shown in their place.
					activity.apiClient.cancelRequests();
					activity.retryButton.setVisibility(View.VISIBLE);
				}
				else if (activity.resumed) {
					new MessageDialog.DialogBuilder(activity)
							.title("Отсутствует сеть")
							.content("Проверьте наличие доступа в интернет")
							.positiveText("Повторить")
							.negativeText("Закрыть")
							.cancelable(true)
							.callback(new ProfileRetryDialogListener(this))
							.show();
				}
			}
			else if (statusCode == 401) {
				AppUtils.log("onFailure: ", String.valueOf(errorResponse));

				try {
					int error = 0;

					// A missing body or missing error key leaves error at 0, which takes the
					// resend path instead of logout.
					if (errorResponse != null && !errorResponse.isNull("error")) {
						error = errorResponse.getInt("error");
					}

					// Error 2 removes the stored token and credentials, opens LoginActivity and
					// finishes this screen.
					if (error == 2) {
						SharedPreferences.Editor ed = activity.prefs.edit();
						ed.remove("token");
						ed.remove("user_id");
						ed.remove("user_email");
						ed.remove("user_password");
						ed.apply();

						activity.startActivity(new Intent(activity.getApplicationContext(), LoginActivity.class));
						activity.finish();
					}
					else {
						// On the first 401, the same action, target and data are resent with a
						// fourth argument of 1. A second 401 in a row resets the flag and gives up
						// with a toast.
						if (!activity.authRetried) {
							activity.sendProfileRequest(action, target, data, 1);
							activity.authRetried = true;
						}
						else {
							activity.authRetried = false;
							Toast.makeText(activity.getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
						}
					}

				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				Toast.makeText(activity.getApplicationContext(), "Произошла ошибка", Toast.LENGTH_LONG).show();
			}

		}

		@Override
		public void onStart() {
			// Action 1 gets a non-cancelable progress dialog whose Cancel button, through
			// CancelUploadDialogListener, cancels the activity's requests.
			if (action == 1) {
				activity.dialog = new MessageDialog.DialogBuilder(activity)
						.content("Отправляется")
						.progress(true, 100, false)
						.negativeText("Отменить")
						.cancelable(false)
						.callback(new CancelUploadDialogListener(this))
						.show();
			}
			else {
				if (activity.firstLoad) {
					activity.retryButton.setVisibility(View.GONE);
					activity.progressBar.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onFinish() {
			// For action 1 the dialog is closed only while the activity is resumed, and the early
			// return then skips the progress-bar step. Otherwise activity.dialog is kept and the
			// method falls through to the progress-bar check.
			if (action == 1) {
				if (activity.dialog != null && activity.resumed) {
					activity.dialog.dismiss();
					activity.dialog = null;
					return;
				}
			}
			if (activity.firstLoad) {
				activity.progressBar.setVisibility(View.GONE);
			}
		}
	}
