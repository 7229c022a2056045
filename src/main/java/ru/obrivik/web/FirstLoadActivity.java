/*
 * Runs the startup sign-in: onCreate calls initSession, which loads the stored user id, name and
 * push token, builds the ApiClient and then calls authenticate. authenticate posts device details
 * to "auth_app.php", and its response handler either stores the returned token and hands the reply
 * to openNextScreen, or shows retry, login or error UI. openNextScreen picks the next activity
 * from which profile key the server set. The retried flag is shared across calls to authenticate
 * so that a 401 is retried once. The resumed flag keeps dialogs from opening while the activity is
 * paused. The phone-state permission flow re-enters initSession once access is granted.
 */
package ru.obrivik.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.AppUtils;
import app.util.BusyInfoFetcher;
import app.util.StatusBarHelper;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import dialog.MessageDialog;

public class FirstLoadActivity extends AppCompatActivity {

    /**
     * Default shared preferences, assigned in initSession; it holds the auth token, user fields
     * and push id read and written here.
     */
    private SharedPreferences preferences;
    private ApiClient httpClient;
    /**
     * Rebuilt on every authenticate call, so each attempt sends freshly read values.
     */
    private RequestParams requestParams;
    private static ProgressBar progressBar;
    int userId;
    String username;
    String pushId;
    Button loadButton;
    /**
     * Set after a first 401 that is not error 2 triggers a silent re-authentication. A second 401
     * clears it and gives up, and a 200 also clears it.
     */
    private boolean retried = false;
    /**
     * False between onPause and onResume; response callbacks check it before opening dialogs or
     * the busy-info fetcher.
     */
    private boolean resumed = true;

    private String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private boolean hasPermission(String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Opens this app's system settings page; code 10001 routes the return through onActivityResult
     * to checkPhonePermission.
     */
    private void openAppSettings() {
        Intent localIntent = new Intent();
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.parse("package:" + this.getPackageName()));
        startActivityForResult(localIntent, 10001);
    }

    /**
     * Runs after the user comes back from settings; if READ_PHONE_STATE is still missing, it asks
     * again with the same request code, which loops back into onRequestPermissionsResult.
     */
    private void checkPhonePermission() {
        if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            Toast.makeText(this, "Теперь уже разрешения получены", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Пользователь снова не дал нам разрешение", Toast.LENGTH_LONG).show();
            requestPermission(Manifest.permission.READ_PHONE_STATE, 10001);
        }
    }

    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    /**
     * Non-cancelable, so the user must either leave the app or open settings; "Настройки" opens
     * settings without dismissing, leaving the dialog shown on return.
     */
    private void showPermissionDeniedDialog() {
        final String appName =  getResources().getString(R.string.app_name);
        new MessageDialog.DialogBuilder(this)
                .title("Разрешение")
                .content(appName + " требуется разрешение на доступ к устройству для корректной работы")
                .cancelable(false).negativeText("Выход").positiveText("Настройки")
                .callback(new MessageDialog.DialogCallback() {
                    @Override
                    public void onNegative(MessageDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onPositive(MessageDialog dialog) {
                        openAppSettings();
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001) {
            checkPhonePermission();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firstload);
        // Portrait is locked only below Android O; from O on, the orientation is left to the
        // system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitle("ПРИМЕР");
        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));
        initSession();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (httpClient != null) {
            httpClient.cancelRequests();
        }
        resumed = false;
    }

    /**
     * For code 10001, a grant restarts the whole session. A denial asks again only while the
     * system still offers a rationale, meaning the user has not chosen to stop being asked;
     * otherwise it falls back to the settings dialog. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        if (requestCode == 10001) {
            if (grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                initSession();

            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    requestPermission(Manifest.permission.READ_PHONE_STATE, 10001);
                } else {
                    showPermissionDeniedDialog();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @SuppressLint("HardwareIds")
    public void authenticate () {
        requestParams = new RequestParams();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.getConnectionInfo();
        requestParams.put("DeviceOS", "Android");
        requestParams.put("PushID", pushId);
        requestParams.put("VersionApp", AppUtils.getAppVersion(this));
        requestParams.put("OSID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        requestParams.put("MacAddres", "");

        httpClient.request(1, "auth_app.php", requestParams, new JsonHttpResponseHandler() {

            // Reached when the request is cancelled, as onPause does through cancelRequests. The
            // load button comes back, and a retry dialog opens only if the activity is still
            // resumed.
            @Override
            public void onCancel() {
                new BusyInfoFetcher().init(FirstLoadActivity.this);
                loadButton.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(),
                        "Не удалось подключиться",
                        Toast.LENGTH_LONG).show();
                if (resumed) {
                    new MessageDialog.DialogBuilder(FirstLoadActivity.this)
                            .title("Не удалось подключиться")
                            .content("Возможно, отсутствует доступ в сеть или проводятся технические работы на стороне сервера ПРИМЕР (в этом случае повторите попытку через несколько часов)")
                            .positiveText("Повторить").negativeText("Выйти").cancelable(true)
                            .callback(new MessageDialog.DialogCallback() {
                                @Override
                                public void onNegative(MessageDialog dialog) {
                                    dialog.dismiss();
                                    finish();
                                }

                                @Override
                                public void onPositive(MessageDialog dialog) {
                                    // Retry starts a brand-new request with freshly built
                                    // parameters, not a resend of the old one.
                                    authenticate();
                                }
                            }).show();
                }
            }

            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
                loadButton.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.log("answer json", response.toString());
                // Only exactly 200 counts as success; any other 2xx status falls to the busy-info
                // path and no next screen opens.
                if (statusCode == 200) {
                    retried = false;
                    try {
                        // A token is stored only when the reply has a non-null "token"; otherwise
                        // the saved one is kept.
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("token",response.getString("token"));
                            editor.apply();
                        }
                        AppUtils.handleResponse(FirstLoadActivity.this, response, resumed);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    openNextScreen(response);
                } else {
                    if (resumed) {
                        new BusyInfoFetcher().init(FirstLoadActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (resumed) {
                    new BusyInfoFetcher().init(FirstLoadActivity.this);
                }
                loadButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                // Status 0 means no HTTP response arrived, so it is treated as a connection
                // failure and offers the same retry dialog as onCancel.
                if (statusCode == 0) {
                    if (resumed) {
                        new BusyInfoFetcher().init(FirstLoadActivity.this);
                    }
                    loadButton.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(),
                            "Не удалось подключиться",
                            Toast.LENGTH_LONG).show();
                    if (resumed) {
                        new MessageDialog.DialogBuilder(FirstLoadActivity.this)
                                .title("Не удалось подключиться")
                                .content("Возможно, отсутствует доступ в сеть или проводятся технические работы на стороне сервера ПРИМЕР (в этом случае повторите попытку через несколько часов)")
                                .positiveText("Повторить").negativeText("Выйти").cancelable(true)
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onNegative(MessageDialog dialog) {
                                        dialog.dismiss();
                                        finish();
                                    }

                                    @Override
                                    public void onPositive(MessageDialog dialog) {
                                        authenticate();
                                    }
                                }).show();
                    }
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(errorResponse));
                    try {
                        // A missing body or a missing "error" key leaves errorId at 0, so it takes
                        // the single-retry path below rather than logging out.
                        int errorId = 0;
                        if (errorResponse != null && !errorResponse.isNull("error")) {
                            errorId = errorResponse.getInt("error");
                        }
                        // Error 2 wipes the stored token and credentials and sends the user to
                        // LoginActivity. For example, a 401 with {"error":2} always logs out, even
                        // on the first attempt.
                        if (errorId == 2) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("token");
                            editor.remove("user_id");
                            editor.remove("user_email");
                            editor.remove("user_password");
                            editor.apply();
                            startActivity(new Intent(FirstLoadActivity.this, LoginActivity.class));
                            finish();
                        } else if (!retried) {
                            // The flag is set right after the call; this is enough because the
                            // request completes later, so the next callback sees retried as true.
                            authenticate();
                            retried = true;
                        } else {
                            retried = false;
                            loadButton.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(),
                                    "Авторизация не удалась. Попробуйте перезапустить приложение",
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    loadButton.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(),
                            "Произошла ошибка " + Integer.toString(statusCode),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFinish() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Checks the profile keys in a fixed order and acts only on the first one whose value is
     * non-null. Branches that return keep this activity open; the others fall through to finish.
     */
    public void openNextScreen(JSONObject response) {
        int[] userTypes = {1000, 1500};

        try {
            if (!response.isNull("profile_ok")) {
                startActivity(new Intent(this, MainActivity.class));
            } else if (!response.isNull("profile_delete")) {
                Intent mainIntent = new Intent(this, ErrorActivity.class);
                mainIntent.putExtra("profile_id", userId);
                mainIntent.putExtra("profile_username", username);
                // These three strings are required once "profile_delete" is set; if any is
                // missing, the JSONException is caught below, so nothing starts and finish is
                // skipped.
                mainIntent.putExtra("error_header_text", response.getString("error_header_text"));
                mainIntent.putExtra("error_message_text", response.getString("error_message_text"));
                mainIntent.putExtra("error_submit_btn", response.getString("error_submit_btn"));
                startActivity(mainIntent);
            } else if (!response.isNull("profile_ban")) {
                Intent linkIntent = new Intent(this, WebViewActivity.class);
                linkIntent.putExtra("toolbar_title", "Информация");
                linkIntent.putExtra("toolbar_url", ApiClient.siteUrl() + "blocked.php");
                startActivity(linkIntent);
            } else if (!response.isNull("profile_ban2")) {
                int i = userTypes[1];
                return;
            } else if (!response.isNull("profile_ban3")) {
                Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
                mToolbar.setVisibility(View.GONE);
                return;
            } else if (!response.isNull("profile_ban4")) {
                progressBar.setVisibility(View.VISIBLE);
                return;
            } else if (!response.isNull("profile_ban5")) {
                // nothing to open, the screen just closes
            } else {
                // No profile key set, so FirstActivity opens by default.
                startActivity(new Intent(this, FirstActivity.class));
            }
            finish();
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
    }

    /**
     * Safe to call more than once, since the permission grant path calls it again: each call
     * replaces the client, re-reads the stored fields and starts a new authenticate.
     */
    public void initSession () {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        httpClient = new ApiClient(this, preferences);
        userId = preferences.getInt("user_id", 0);
        username = preferences.getString("user_username", "");
        pushId = preferences.getString("push_id", "");

        // A push token is fetched only when none is stored; the result is saved to preferences for
        // later sessions rather than assigned here.
        if (pushId.equals("")) {
            try {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            AppUtils.log("Fetching FCM registration token failed", String.valueOf(task.getException()));
                            return;
                        }
                        String token = task.getResult();
                        AppUtils.log("FirstLoadActivity newToken", token);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FirstLoadActivity.this).edit();
                        editor.putString("push_id", token);
                        editor.apply();
                    }
                });
            } catch (java.lang.IllegalStateException e) {
                FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                    @Override
                    public void onComplete(Task<InstallationTokenResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        String deviceToken = task.getResult().getToken();
                        AppUtils.log("FirstLoadActivity newToken", deviceToken);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FirstLoadActivity.this).edit();
                        editor.putString("push_id", deviceToken);
                        editor.apply();
                    }
                });
                AppUtils.log("IllegalStateException", "FirebaseInstanceId FirstLoadActivity");
            }
            // The token listeners complete asynchronously, so this re-read may still return the
            // old stored value, and the first authenticate would then send that value as PushID.
            pushId = preferences.getString("push_id", "");
        }

        progressBar = findViewById(R.id.progressBar);
        loadButton = findViewById(R.id.btn_first_load);

        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                authenticate();
            }
        });
        authenticate();
    }
}
