/*
 * Shows a message screen whose header, text and up to two button labels come from intent extras.
 * Each button's label decides what a click does: open another screen, or send a block, unblock or
 * restore request to the server. performAction builds and sends that request through ApiClient and
 * shows a progress dialog only while the screen is visible. On HTTP 200 it saves any returned
 * token and moves on to another screen. On HTTP 401 it either logs out or retries once. onPause
 * cancels the running request and remembers its action, and onResume sends that action again.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import app.util.StatusBarHelper;
import app.util.AppUtils;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;

public class ErrorActivity extends AppCompatActivity {
    Toolbar toolbar;
    /**
     * Filled once from intent extras in onCreate; the two button labels are later compared as
     * exact strings to choose what a click does.
     */
    private String headerText , messageText, profileUsername, submitButtonText, submitButtonText2;
    private int profileId, profileAge;
    /**
     * Holds the same object as the local params in performAction, so values put through either
     * name end up in one request.
     */
    private RequestParams requestParams;
    private SharedPreferences prefs;
    private ApiClient requestClient;
    /**
     * Shared across calls of performAction: it becomes true after the first 401 triggers a resend,
     * and is reset by a 200 response or by a second 401.
     */
    private boolean retried=false;
    MessageDialog progressDialog;

    /**
     * False between onPause and onResume; it decides whether onStart may show a dialog and is
     * passed to AppUtils.handleResponse.
     */
    private boolean visible=true;
    /**
     * runningAction holds the action code of the latest request; a nonzero cancelledAction marks
     * an action that onPause interrupted and onResume must resend, and 0 means nothing is pending.
     */
    private int runningAction, cancelledAction;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        // Missing numeric extras default to 0, and missing string extras are null.
        profileId = getIntent().getIntExtra("profile_id", 0);
        profileAge = getIntent().getIntExtra("profile_age", 0);
        profileUsername = getIntent().getStringExtra("profile_username");
        headerText = getIntent().getStringExtra("error_header_text");
        messageText = getIntent().getStringExtra("error_message_text");
        submitButtonText = getIntent().getStringExtra("error_submit_btn");
        submitButtonText2 = getIntent().getStringExtra("error_submit_btn2");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar set just above, so these calls have a bar to act
        // on.
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Информация");

        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));

        // Must run after the extras are read, since it uses the texts, and it creates prefs and
        // requestClient, which onPause and performAction need.
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Still returns the superclass result after finish, for the home item and for any other
        // item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        requestClient.cancelRequests();
        visible=false;
        // The cancelled request never reaches onFinish, so its dialog is closed here and the
        // action is sent again on resume.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
            cancelledAction = runningAction;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible=true;
        // The interrupted action is resent as a fresh attempt with retry 0, and the marker is
        // cleared so a later resume does not send it twice.
        if(cancelledAction != 0) {
            performAction(cancelledAction, 0);
            cancelledAction = 0;
        }

        toolbar.setBackgroundColor(getResources().getColor(R.color.colorToolbar));
    }

    /**
     * Action codes 1 and 4 unblock, 2 restores and 3 blocks; any other code sends the request with
     * an empty url. The retry value is passed to ApiClient.request unchanged, and the 401 path
     * passes 1.
     */
    public void performAction(final int action, int retry){
        runningAction = action;
        RequestParams params = new RequestParams();
        requestParams = params;
        String url = "";
        // For example, action 3 sends id=profileId, task=add and type=2 to js/ajax/list.php.
        // Action 4 sends the same request as 1, but onStart gives it no dialog text.
        if(action == 1 || action == 4){// 1, 4 - разблокировать
            url = "js/ajax/list.php";
            params.put("id", profileId);
            requestParams.put("taskdel", 1);
        }
        else
        if(action == 2){// 2 - восстановить
            url = "my_logout.php";
            params.put("task", "recov");
        }
        else
        if(action == 3){// 3 - заблокировать
            url = "js/ajax/list.php";
            params.put("id", profileId);
            requestParams.put("task", "add");
            requestParams.put("type", 2);
        }
        // The handler captures action, so every callback, including a 401 resend, works on the
        // same code.
        requestClient.request(retry, url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                String targetText="";
                if(action == 1) {
                    targetText = "Разблокировка...";
                }
                else
                if(action == 2) {
                    targetText = "Восстановление...";
                }
                else
                if(action == 3) {
                    targetText = "Блокировка...";
                }

                    // While paused no dialog is created, and progressDialog may stay null.
                    if(visible) {
                        progressDialog = new MessageDialog.DialogBuilder(ErrorActivity.this)
                                .content(targetText).progress(true, 0)
                                .negativeText("Отменить")
                                .cancelable(false)
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onNegative(MessageDialog dialog) {
                                        // Cancelling from the dialog stops the request without
                                        // resending it, because cancelledAction is only set in
                                        // onPause.
                                        requestClient.cancelRequests();
                                    }
                                }).show();
                    }
            }
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {
                AppUtils.log("answer json", response.toString());

                // Any other status reaching onSuccess is only logged; the dialog is still closed
                // in onFinish.
                if(status == 200){
                    retried = false;
                    try {

                        // The token is stored only when the key is present and non-null, after
                        // which prefs is read again from the application context.
                        if(!response.isNull("token")) {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", response.getString("token"));
                            editor.apply();
                            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        }
                        AppUtils.handleResponse(ErrorActivity.this, response, visible);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sits outside the try block, so navigation happens even when reading the
                    // token throws a JSONException.
                    navigateAfterSuccess(response);
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject response) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(status));
                Toast toast;
                // Status 0 means no HTTP response arrived, which is reported as a missing network
                // connection.
                if(status == 0){
                    toast = Toast.makeText(getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG);
                    toast.show();
                }
                else
                if(status == 401) {
                    // при error == 2 выход на экран входа, иначе запрос повторяется один раз
                    AppUtils.log("onFailure: ", String.valueOf(response));
                    try {
                        // Stays 0 when the body is null or has no error field, so such a 401 goes
                        // to the retry branch.
                        int errorCode = 0;
                        if(response != null && !response.isNull("error")){
                            errorCode = response.getInt("error");
                        }
                        if(errorCode == 2) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Clears every stored preference, including the token, before opening
                            // the login screen; return skips the retry logic.
                            editor.clear();
                            editor.apply();
                            startActivity(new Intent(ErrorActivity.this, LoginActivity.class));
                            finish();
                            return;
                        }
                        // Trace: the first 401 resends with retry 1 and sets retried to true; if
                        // that resend also gets a 401, retried goes back to false and a toast is
                        // shown, so at most one automatic resend happens per failure chain.
                        if (!retried) {
                            performAction(action, 1);
                            retried = true;
                        } else {
                            retried = false;
                            toast = Toast.makeText(getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    // Covers every other failure status, for example 500, which shows "Произошла
                    // ошибка 500".
                    toast = Toast.makeText(getApplicationContext(), "Произошла ошибка " + Integer.toString(status), Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            @Override
            public void onFinish() {
                // The dialog is dismissed whenever the request ends, also after a pause.
                if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    public void setupViews(){
        // The ApiClient gets the same preferences instance that the token code later edits.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        requestClient = new ApiClient(this, prefs);

        TextView headerError = (TextView)findViewById(R.id.txt_error_header);
        TextView messageError = (TextView)findViewById(R.id.txt_error_message);
        final Button submitError = (Button)findViewById(R.id.txt_error_btn);
        Button submitError2 = (Button)findViewById(R.id.txt_error_btn2);
        headerError.setText(headerText);
        messageError.setText(messageText);

        // The button stays at its layout visibility unless the label is non-empty; an empty or
        // null label leaves it without a click listener.
        if(submitButtonText != null && !submitButtonText.equals("")) {
            submitError.setText(submitButtonText);
            submitError.setVisibility(View.VISIBLE);
            submitError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Labels that open a screen finish this one, while the block, unblock and
                    // restore labels start a request and keep the screen open until
                    // navigateAfterSuccess; any unknown label only finishes.
                    if(submitButtonText.equals("Изменить e-mail") || submitButtonText.equals("Подтвердить e-mail")) {
                        startActivity(new Intent(ErrorActivity.this, EmailVerifyActivity.class));
                        finish();
                    }
                    else
                    if(submitButtonText.equals("Заполнить цели")) {
                        startActivity(new Intent(ErrorActivity.this, ProfEditIshActivity.class));
                        finish();
                    }
                    else
                    if(submitButtonText.equals("Настроить фильтр")) {
                        startActivity(new Intent(ErrorActivity.this, FilterSearchActivity.class));
                        finish();
                    }
                    else
                    if(submitButtonText.equals("Загрузить фото")) {
                        startActivity(new Intent(ErrorActivity.this, UploadPhotoActivity.class));
                        finish();
                    }
                    else
                    if(submitButtonText.equals("Заполнить анкету")) {
                        startActivity(new Intent(ErrorActivity.this, ProfEditActivity.class));
                        finish();
                    }
                    else
                    if(submitButtonText.equals("Продлить возможности") || submitButtonText.equals("Подключить возможности")) {
                        startActivity(new Intent(ErrorActivity.this, PowerActivity.class));
                        finish();
                    }
                    else
                    if(submitButtonText.equals("Заблокировать")) {
                        // Blocking uses code 3, so onStart shows "Блокировка...".
                        performAction(3, 0);
                    }
                    else
                    if(submitButtonText.equals("Разблокировать")) {
                        performAction(1, 0);
                    }
                    else
                    if(submitButtonText.equals("Восстановить")) {
                        performAction(2, 0);
                    }
                    else{
                        finish();
                    }
                }
            });
        }
        // The second button acts only on the "Пожаловаться" label; with any other non-empty label
        // it is shown but does nothing when clicked.
        if(submitButtonText2 != null && !submitButtonText2.equals("")) {
            submitError2.setText(submitButtonText2);
            submitError2.setVisibility(View.VISIBLE);
            submitError2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (submitButtonText2.equals("Пожаловаться")) {
                        // Passes the profile extras this screen received on to the complaint
                        // screen.
                        Intent intent = new Intent(ErrorActivity.this, ComplaintActivity.class);
                        intent.putExtra("profile_id", profileId);
                        intent.putExtra("profile_username", profileUsername);
                        intent.putExtra("profile_age", profileAge);
                        startActivity(intent);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * A non-null recov_profile field in the response, as after a restore, leads to MainActivity.
     * Any other response opens ProfileActivity for the same profile. In both cases this screen
     * finishes.
     */
    public void navigateAfterSuccess(JSONObject json) {
        Intent intent;
        if(!json.isNull("recov_profile")) {
            intent = new Intent(this, MainActivity.class);
        }
        else{
            intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("profile_id", profileId);
            intent.putExtra("profile_age", profileAge);
            intent.putExtra("profile_username", profileUsername);
        }
        startActivity(intent);
        finish();
    }
}
