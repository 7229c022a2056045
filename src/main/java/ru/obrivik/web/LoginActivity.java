/*
 * Signs a user in with e-mail and password, or asks the server to send a password-recovery e-mail.
 * GoLogin validates the form and lostPass collects an address; both end in sendLoginRequest, which
 * posts to login.php or lostpass.php with a LoginResponseHandler that calls back into
 * handleResponse. A successful login is stored in the default SharedPreferences by
 * saveSessionAndOpen, which then starts FirstLoadActivity as a new task. The resumed flag, set in
 * onResume and cleared in onPause together with cancelling requests, gates the dialogs shown here
 * and by LoginResponseHandler.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import app.util.AppUtils;
import app.util.StatusBarHelper;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;

/**
 * Activity входа в профиль.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText emailField;
    private EditText passwordField;
    private RequestParams requestParams;
    private TextView errorView;
    /**
     * True while the activity is resumed; LoginResponseHandler reads it and skips its dialogs
     * while the activity is paused.
     */
    boolean resumed = true;
    /**
     * Owned by LoginResponseHandler: set in onStart, then dismissed and cleared in onFinish.
     */
    MessageDialog progressDialog;
    SharedPreferences prefs;
    /**
     * Created in initViews and used by every request; both onPause and the progress dialog's
     * cancel button cancel its requests.
     */
    ApiClient apiClient;

    /**
     * Валидация e-mail.
     * @param target строка для проверки.
     * @return true - пройдена валидация, false - не пройдена
     */
    public static boolean isValidEmail(CharSequence target) {
        try {
            // Pattern.matcher throws NullPointerException for a null input, and that case is
            // returned as false.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        } catch (NullPointerException exception) {
            return false;
        }
    }

    private void showRecoveryDialog(String message) {
        if (this.resumed) {
            (new MessageDialog.DialogBuilder(this)).title("Восстановление пароля").content(message).negativeText("Закрыть").cancelable(true).show();
        }

    }

    /**
     * Click handler for the login button. The checks run in this order and stop at the first
     * problem: empty e-mail, malformed e-mail, then empty password, so only one message is shown.
     * The e-mail is trimmed, but the password is sent exactly as typed.
     */
    public void GoLogin(View v) {
        String email = this.emailField.getText().toString().trim();
        String password = this.passwordField.getText().toString();
        String errorText = "";
        boolean error = false;
        if (email.equals("")) {
            errorText = "Введите свой e-mail";
            error = true;
            this.emailField.setBackgroundResource(R.drawable.style_form_alert);
        } else if (isValidEmail(email)) {
            if (password.equals("")) {
                error = true;
                this.passwordField.setBackgroundResource(R.drawable.style_form_alert);
                this.emailField.setBackgroundResource(0);
                errorText = "Введите свой пароль";
            }
        } else {
            errorText = "Введен некорректный e-mail";
            error = true;
            this.emailField.setBackgroundResource(R.drawable.style_form_alert);
        }

        if (!error) {
            this.emailField.setBackgroundResource(0);
            this.passwordField.setBackgroundResource(0);
            this.errorView.setVisibility(View.GONE);
            // The address is saved before the request is sent, so initViews prefills it next time
            // even if the login fails.
            Editor ed = prefs.edit();
            ed.putString("user_last_email", email);
            ed.apply();
            this.sendLoginRequest(0, email, password);
        } else {
            this.errorView.setText(errorText);
            this.errorView.setVisibility(View.VISIBLE);
        }

    }

    public void lostPass(View v) {
        if (this.resumed) {
            (new MessageDialog.DialogBuilder(this)).title("Восстановление пароля").input("Введите e-mail", "", true, new MessageDialog.DialogInputCallback() {
                @Override
                public void onInput(MessageDialog dialog, CharSequence input) {
                    // Recovery is requested only for a valid trimmed address. The password is null
                    // because a type 1 request does not send one.
                    if (LoginActivity.isValidEmail(input.toString().trim())) {
                        LoginActivity.this.sendLoginRequest(1, input.toString().trim(), null);
                    } else
                        Toast.makeText(LoginActivity.this.getApplicationContext(), "Введен некорректный e-mail", Toast.LENGTH_LONG).show();
                }
            }).positiveText("Отправить").negativeText("Отмена").cancelable(true).show();
        }

    }

    /**
     * Type 1 builds a recovery request and any other value builds a login request. The handler
     * keeps the type, e-mail and password so RetryCallback can resend the same request.
     */
    public void sendLoginRequest(int type, String email, String password) {
        this.requestParams = new RequestParams();
        String apiMethod;
        if (type == 1) {
            this.requestParams.put("task", "send_email");
            this.requestParams.put("user_email", email);
            apiMethod = "lostpass.php";
        } else {
            this.requestParams.put("email", email);
            this.requestParams.put("password", password);
            apiMethod = "login.php";
        }
        LoginResponseHandler responseHandler = new LoginResponseHandler(this, type, email, password);
        apiClient.request(0, apiMethod, this.requestParams, responseHandler);
    }

    /**
     * Must run before any request, because it creates prefs and apiClient, which GoLogin,
     * sendLoginRequest and onPause use. It also prefills the e-mail from the last attempt, or with
     * an empty string if there was none.
     */
    public void initViews() {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.apiClient = new ApiClient(this, this.prefs);
        this.emailField = (EditText) findViewById(R.id.txt_email);
        this.passwordField = (EditText) findViewById(R.id.txt_password);
        this.errorView = (TextView) findViewById(R.id.txt_login_error);
        String lastEmail = this.prefs.getString("user_last_email", "");
        this.emailField.setText(lastEmail);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setHomeAsUpIndicator(this.getResources().getDrawable(R.drawable.ic_ab_back, null));
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setTitle("Вход в профиль");
        }

        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(this.getResources().getColor(R.color.colorStatusbar));
        // Called after setContentView so that its findViewById lookups find the inflated views.
        this.initViews();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending requests are cancelled and resumed is cleared, so any handler callbacks that
        // still run skip their dialogs.
        this.apiClient.cancelRequests();
        this.resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
    } 

    public void handleResponse(JSONObject response) {
        try {
            // A non-null "lostpass" field marks a recovery reply. Otherwise error 0 means success,
            // and any other code shows the server's error_message. A missing or mistyped key
            // throws JSONException, which is only logged, so the user sees nothing.
            if (!response.isNull("lostpass")) {
                this.showRecoveryDialog(response.getString("lostpass_body"));
            } else {
                int errorCode = response.getInt("error");
                if (errorCode == 0) {
                    int ID = response.getInt("user_id");
                    int sex = response.getInt("user_pol");
                    this.saveSessionAndOpen(ID, response.getString("email"), response.getString("password"), sex, response.getString("user_photo"), response.getString("user_username"), response.getString("token"));
                } else {
                    this.errorView.setText(response.getString("error_message"));
                    this.errorView.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

    }

    public void saveSessionAndOpen(int userID, String userEmail, String userPassword, int sex, String photo, String username, String token) {
        // apply writes asynchronously, but the new values are visible at once to readers of the
        // same preferences, which FirstLoadActivity may rely on.
        Editor ed = this.prefs.edit();
        ed.putInt("user_id", userID);
        ed.putString("user_email", userEmail);
        ed.putString("user_password", userPassword);
        ed.putString("user_username", username);
        ed.putInt("user_pol", sex);
        ed.putString("user_photo", photo);
        ed.putString("token", token);
        ed.apply();
        Intent intent = new Intent(this, FirstLoadActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so back from the next screen
        // does not return here; finish() also ends this instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
        this.finish();
    }
}
