/*
 * Shows an about screen that fetches data from about.php, displays the installed version (with an
 * update button when the server reports a different one), and lets the user send feedback text
 * through the same endpoint. requestAboutData drives both the initial fetch from onCreate and each
 * send. Its response handler stores any returned token, passes 200 replies to showVersionInfo, and
 * on a 401 either logs the user out or repeats the request once. setupReportButton must run before
 * the first request because it creates prefs and apiClient. The isResumed flag, kept by onPause
 * and onResume, controls whether dialogs open and whether a finished send closes the screen.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import api.ApiClient;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;

public class AboutActivity extends AppCompatActivity {

    /**
     * Default shared preferences. It is assigned in setupReportButton and reassigned after a token
     * is stored, so it is null until onCreate has run that method.
     */
    private SharedPreferences prefs;
    /**
     * Created in setupReportButton. onPause and the send dialog's cancel button both cancel its
     * requests.
     */
    private ApiClient apiClient;

    /**
     * Progress dialog of the current send. It is set in onStart and cleared in onFinish, but only
     * while the activity is resumed.
     */
    MessageDialog progressDialog;
    /**
     * Replaced on every requestAboutData call, so it holds the parameters of the latest request.
     */
    private RequestParams requestParams;

    /**
     * Stays true until the first showVersionInfo call; after that, each successful reply is
     * treated as a sent report.
     */
    private boolean isFirstVersionCheck = true;
    /**
     * Cleared in onPause and set in onResume. While it is false, no dialog opens, and a finished
     * send neither dismisses its dialog nor closes the screen.
     */
    private boolean isResumed = true;
    /**
     * Allows one automatic re-request after a 401. It is reset by a 200 reply or by a second 401
     * in a row.
     */
    private boolean authRetried = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        // ARGB value with an alpha byte of 0, so the toolbar is fully transparent over the layout.
        int transparentColor = 0x00000000;
        toolbar.setBackgroundColor(transparentColor);

        // Must come before requestAboutData, because it creates the prefs and apiClient that the
        // request and its handler use.
        setupReportButton();
        // Initial fetch: action 0 sends no task parameter, and the reply feeds the version check.
        requestAboutData(0, null, 0);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the screen, and the event is still passed to the superclass
        // afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels in-flight requests when the screen leaves the foreground.
        apiClient.cancelRequests();
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    // action: 0-get, 1-send
    public void requestAboutData(final int action, String details, final int startIndex) {
        // With action 0 the parameters stay empty. With action 1 they carry the task marker and
        // the report text; for example, details "Nice" sends task=dosend and report_details=Nice.
        requestParams = new RequestParams();
        if (action == 1) {
            requestParams.put("task", "dosend");
            requestParams.put("report_details", details);
        }
        // startIndex is 0 for a first attempt and 1 for the retry after a 401. The handler
        // captures action and details, so the retry repeats the same request.
        apiClient.request(startIndex, "about.php", requestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // Only a send shows this dialog. It cannot be dismissed by the user, and
                        // its cancel button aborts the requests.
                        if (action == 1 && isResumed) {
                            progressDialog = new MessageDialog.DialogBuilder(AboutActivity.this)
                                    .content("Отправляется")
                                    .progress(true, 100, false)
                                    .negativeText("Отменить")
                                    .cancelable(false)
                                    .callback(new MessageDialog.DialogCallback() {
                                        @Override
                                        public void onNegative(MessageDialog dialog) {
                                            apiClient.cancelRequests();
                                        }
                                    })
                                    .show();
                        }
                    };

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        Log.e("answer json", response.toString());
                        // A reply with any other success code is ignored.
                        if (statusCode == 200) {

                            authRetried = false;

                            try {
                                // isNull is true for a missing key or a JSON null, so only a real
                                // token overwrites the stored one.
                                if (!response.isNull("token")) {
                                    SharedPreferences.Editor editPrefs = prefs.edit();
                                    editPrefs.putString("token", response.getString("token"));
                                    editPrefs.apply();

                                    // Re-reads the default preferences through the application
                                    // context after the write.
                                    prefs = PreferenceManager
                                            .getDefaultSharedPreferences(getApplicationContext());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Every 200 reply goes here, whether it answers the fetch or a send.
                            showVersionInfo(response);
                            // a report the site took closes the screen with RESULT_OK while it is resumed
                            if (action == 1 && isResumed) {
                                setResult(RESULT_OK, new Intent());
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Log.e("onFailure statusCode: ", Integer.toString(statusCode));

                        // Status 0 means no HTTP response arrived, and it is reported as a missing
                        // network connection.
                        if (statusCode == 0) {
                            Toast.makeText(getApplicationContext(), "Отсутствует подключение к сети",
                                    Toast.LENGTH_LONG).show();

                        } else if (statusCode == 401) {
                            Log.e("onFailure: ", String.valueOf(errorResponse));
                            try {
                                // A missing body or a missing error field counts as code 0, which
                                // takes the retry path below.
                                int errorNumber = errorResponse != null && !errorResponse.isNull("error") ? errorResponse.getInt("error") : 0;
                                // Error 2 ends the session: the stored credentials are removed and
                                // the login screen replaces this one.
                                if (errorNumber == 2) {
                                    SharedPreferences.Editor editPrefs = prefs.edit();
                                    editPrefs.remove("token");
                                    editPrefs.remove("user_id");
                                    editPrefs.remove("user_email");
                                    editPrefs.remove("user_password");
                                    editPrefs.apply();
                                    Intent newActivity = new Intent(getApplicationContext(), LoginActivity.class);
                                    startActivity(newActivity);
                                    finish();
                                    return;
                                }

                                // On the first 401, the same action is repeated once with
                                // startIndex 1.
                                if (!authRetried) {
                                    requestAboutData(action, details, 1);
                                    authRetried = true;
                                    return;
                                } else {
                                    // On a second 401 in a row, the handler gives up, resets the
                                    // flag for later requests and tells the user.
                                    authRetried = false;

                                    Toast.makeText(getApplicationContext(), "Авторизация не удалась. " +
                                            "Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();

                                    return;
                                }

                            } catch (JSONException e) {
                                // A non-integer error field lands here, and the failure ends
                                // without any message to the user.
                                e.printStackTrace();
                            }

                        } else {
                            // Any other status gets a generic error toast.
                            Toast.makeText(getApplicationContext(), "Произошла ошибка",
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The end of a send only hides its progress dialog; the 200 reply closes the
                        // screen (onSuccess). If the activity was paused, the dialog stays.
                        if (action == 1 && progressDialog != null) {
                            if (isResumed) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    }
                });
    }

    public void setupReportButton() {
        prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);

        Button btnPoslat = findViewById(R.id.btn_report);
        btnPoslat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The input dialog opens only while the screen is resumed. Confirming it sends the
                // entered text as action 1.
                if (isResumed) {
                    new MessageDialog.DialogBuilder(AboutActivity.this)
                            .title("Отзыв")
                            .input("Ваши пожелания, предложения, претензии", "", true, new MessageDialog.DialogInputCallback() {
                                @Override
                                public void onInput(MessageDialog dialog, CharSequence input) {
                                    requestAboutData(1, input.toString(), 0);
                                }
                            })
                            .positiveText("Отправить")
                            .negativeText("Отмена")
                            .cancelable(true)
                            .show();
                }
            }
        });
    }

    /**
     * The first call, whichever request it answers, performs the version check. Every later call
     * only shows the thank-you toast for a sent report.
     */
    public void showVersionInfo(JSONObject response) {
        String app_version = "";
        // Проверка версии приложения только вначале
        if (isFirstVersionCheck) {
            try {
                app_version = !response.isNull("app_version") ? response.getString("app_version") : "";
            } catch (JSONException e) {
                // A parse error is logged and leaves app_version as initialised.
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }

            // Если версия на сервере отличается от версии приложения - выводим сообщение для перехода на страничку приложения
            // или выводим текущую версию приложения
            if (!app_version.equals(AppUtils.getAppVersion(this))) {
                // Any mismatch with the installed version, not only a newer one, is treated as an
                // available update and shows the button.
                TextView appVersion = findViewById(R.id.txt_app_version);
                String htmlVersionLabel = "Версия " + AppUtils.getAppVersion(this)
                        + "<br><font color=\"#BDFFAF\">есть новая версия!</font>";
                appVersion.setText(Html.fromHtml(htmlVersionLabel));
                Button updateButton = findViewById(R.id.btn_update_app);
                updateButton.setVisibility(View.VISIBLE);
                updateButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final String appPackageName = getPackageName();
                        // The store app link is tried first. If no app handles it,
                        // ActivityNotFoundException triggers the fallback to the store web page.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("https://play.google.com/store/apps/details?id="
                                            + appPackageName)));
                        }
                    }
                });
            } else {
                TextView appVersion = findViewById(R.id.txt_app_version);
                appVersion.setText("Версия " + AppUtils.getAppVersion(this));
            }
        } else {
            // если был отправлен отзыв
            Toast.makeText(getApplicationContext(), "Ваш отзыв отправлен, спасибо!",
                    Toast.LENGTH_LONG).show();
        }
        // Cleared on every call, so the version check runs at most once per activity instance.
        isFirstVersionCheck = false;
    }
}
