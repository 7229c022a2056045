/*
 * Shows the state of a mode between the signed-in user and a profile, loaded from
 * "my_pms_locked.php", and posts the user's choice back to the same endpoint. onCreate reads the
 * intent extras, calls initViews to create the preferences and API client, then sends a first
 * request whose task depends on "from_activity". Each reply goes through handleResponse. On the
 * first reply, setupPage inflates one of four page layouts into the card, chosen by the returned
 * "task". Button clicks send action tasks, and a reply that completes an action closes the screen
 * with RESULT_OK. lockId, errorMessage, firstShow, isResumed and authRetried are shared between
 * the request callbacks, the handlers and the click listeners.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.util.AppUtils;
import app.util.GenderHelper;
import app.util.StatusBarHelper;

import image.RoundedCornersTransform;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;

public class VernostActivity extends AppCompatActivity {
    /**
     * Filled from intent extras in onCreate. profileId is sent as user_id on every request, and
     * profileGender picks one of the two word forms passed to genderHelper.byGender.
     */
    public int profileId;
    public int profileGender;
    public String profileUsername;
    public String profilePhoto;
    /**
     * Caller tag. "my_msg" opens with task "cancel", and "pm" opens with "show" plus lock_id.
     * "profile" adds a toast after a successful send. Any other value, including null, sends no
     * task.
     */
    public String fromActivity;
    /**
     * Overwritten by each reply that has a non-null lock_id, and sent back by the show-page
     * buttons and the cancel-page button.
     */
    private int lockId;
    /**
     * Holds the last non-null error_message from any reply. Later replies without one do not clear
     * it.
     */
    private String errorMessage = "";

    private ScrollView scrollView;
    private ProgressBar progressBar;
    private ProgressBar progressBar2;
    private CardView contentCard;

    private Button sendButton;
    private Button positiveButton;
    private Button negativeButton;
    private Button cancelButton;
    private Button goImButton;
    private Button goMsgButton;

    private RequestParams requestParams;
    private ApiClient apiClient;
    private SharedPreferences prefs;
    private MessageDialog disableDialog;
    private MessageDialog waitDialog;
    private GenderHelper genderHelper = new GenderHelper();
    /**
     * True until the first reply is handled. It lets setupPage add a layout to contentCard only
     * once, and it decides whether the main progress bar is toggled.
     */
    private boolean firstShow = true;
    private boolean isResumed = true;
    private boolean isSending = false;
    /**
     * Allows one automatic resend of a request after a 401. It is reset after a 200 reply or after
     * the resend also fails.
     */
    private boolean authRetried = false;

    /**
     * The dialog is kept in waitDialog so handleResponse can dismiss it when an action completes.
     * Nothing is shown while the activity is paused.
     */
    public void showWaitDialog(String text) {
        if (isResumed) {
            waitDialog = new MessageDialog.DialogBuilder(this)
                    .title(text)
                    .progress(true, 0)
                    .cancelable(true)
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vernost);

        // Missing int extras default to 0, and missing string extras are null, which the
        // fromActivity checks allow for.
        profileId = getIntent().getIntExtra("profile_id", 0);
        profileGender = getIntent().getIntExtra("profile_pol", 0);
        profileUsername = getIntent().getStringExtra("profile_username");
        profilePhoto = getIntent().getStringExtra("profile_photo");
        fromActivity = getIntent().getStringExtra("from_activity");

        Toolbar mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Режим «Верность»");

        StatusBarHelper helper = new StatusBarHelper(this);
        helper.setStatusBarTintEnabled(true);
        helper.setNavigationBarTintEnabled(true);
        helper.setTintColor(getResources().getColor(R.color.colorStatusbar));

        // Must run before sendRequest, because it creates prefs and apiClient, which the request
        // and its handler use.
        initViews();
        // Example: from_activity "pm" with lock_id 5 sends task=show and lock_id=5. The "task" in
        // the reply, not this choice, decides which page is built.
        if (fromActivity != null && fromActivity.equals("my_msg")) {
            sendRequest("cancel", 0, 0);
        } else {
            if (fromActivity != null && fromActivity.equals("pm")) {
                lockId = getIntent().getIntExtra("lock_id", 0);
                sendRequest("show", lockId, 0);
            } else {
                sendRequest(null, 0, 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending requests are cancelled on pause. onResume does not resend them.
        apiClient.cancelRequests();
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    /**
     * Puts user_id in the params, adds task only when non-null and lock_id only when non-zero,
     * then posts to my_pms_locked.php. The last argument is passed to apiClient.request as is. It
     * is 0 for normal calls and 1 for the single resend after a 401.
     */
    public void sendRequest(String task, int lockId, int authorizationToken) {
        requestParams = new RequestParams();
        requestParams.put("user_id", profileId);
        if (task != null) requestParams.put("task", task);
        if (lockId != 0) requestParams.put("lock_id", lockId);
        apiClient.request(authorizationToken, "my_pms_locked.php", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                // The main bar is toggled only before the first page is built. progressBar2 exists
                // only after the default page has been set up.
                if (firstShow) progressBar.setVisibility(View.GONE);
                if (progressBar2 != null) progressBar2.setVisibility(View.GONE);
            }

            @Override
            public void onStart() {
                if (firstShow) progressBar.setVisibility(View.VISIBLE);
                if (progressBar2 != null) progressBar2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The new token is kept out of the log
                String loggedResponse = response.toString();
                // Example: the reply {"token":"abc","task":"send"} is logged with "abc" replaced
                // by "***". An absent or null token leaves the logged text unchanged.
                String newToken = response.isNull("token") ? "" : response.optString("token");
                if (!newToken.isEmpty()) loggedResponse = loggedResponse.replace(newToken, "***");
                AppUtils.log("answer json", loggedResponse);
                // Only status 200 is processed. Any other success code is logged and otherwise
                // ignored.
                if (statusCode == 200) {
                    // Clearing the flag here gives a later 401 its own resend.
                    authRetried = false;
                    try {
                        // Stores the token from the reply. apply() writes asynchronously, and
                        // prefs is then fetched again with the application context.
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("token", response.getString("token"));
                            edit.apply();
                            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs even when storing the token threw, because the exception is only
                    // printed.
                    handleResponse(response);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable exception, JSONObject errorResponse) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                // Status 0 means no HTTP response arrived, and it is reported as a lost network
                // connection.
                if (statusCode == 0) {
                    Toast.makeText(getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(errorResponse));
                    try {
                        int err_code = 0;
                        // A missing body or error field leaves err_code at 0, which takes the
                        // resend branch.
                        if (errorResponse != null && !errorResponse.isNull("error")) err_code = errorResponse.getInt("error");
                        // Error 2 removes the stored token and login fields, opens LoginActivity
                        // and closes this screen.
                        if (err_code == 2) {
                            // Если требуется заново авторизоваться
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.remove("token");
                            edit.remove("user_id");
                            edit.remove("user_email");
                            edit.remove("user_password");
                            edit.apply();
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            finish();
                        } else {
                            // The first such 401 resends the same task and lockId with 1 as the
                            // last argument. A second 401 in a row shows a toast and resets the
                            // flag, so a later action can resend once again.
                            if (!authRetried) {
                                sendRequest(task, lockId, 1);
                                authRetried = true;
                            } else {
                                authRetried = false;
                                Toast.makeText(getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other status shows a generic error toast with no resend.
                    Toast.makeText(getApplicationContext(), "Произошла ошибка", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Looks up only the views present in the activity layout. Page-specific views are found in
     * setupPage after their layout has been inflated.
     */
    public void initViews() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);
        contentCard = (CardView)findViewById(R.id.vernost_content);
        scrollView = (ScrollView)findViewById(R.id.content);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
    }

    /**
     * A missing "task" throws, is logged, and leaves task empty. Empty selects the default page on
     * first show and triggers no action. Fields read before the failing one keep their new values.
     */
    public void handleResponse(JSONObject response) {
        String task = "";
        try {
            if (!response.isNull("lock_id")) lockId = response.getInt("lock_id");
            if (!response.isNull("error_message")) errorMessage = response.getString("error_message");
            task = response.getString("task");
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data "+e.toString());
        }

        // Only the first reply builds the page. Later replies, which are the results of button
        // clicks, act only through the task checks below.
        if (firstShow) {
            setupPage(task);
            firstShow = false;
        }

        View viewError;
        TextView viewTextError;
        // For "send" with an error message, the send button is hidden and the message is shown
        // inside the default page. Without an error, the caller gets RESULT_OK and the screen
        // closes.
        if (task.equals("send")) {
            if (!errorMessage.equals("")) {
                viewError = (LinearLayout)findViewById(R.id.vernost_default_error);
                viewTextError = (TextView)findViewById(R.id.txt_vernost_default_error);
                sendButton.setVisibility(View.GONE);
                viewError.setVisibility(View.VISIBLE);
                viewTextError.setText(errorMessage);
            } else {
                if (fromActivity != null && fromActivity.equals("profile")) {
                    Toast.makeText(getApplicationContext(), "Приглашение включить режим отправлено", Toast.LENGTH_LONG).show();
                }
                if (waitDialog != null) {
                    waitDialog.dismiss();
                    waitDialog = null;
                }
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (task.equals("donegative") || task.equals("dopositive") || task.equals("docancel")) {
            if (waitDialog != null) {
                waitDialog.dismiss();
                waitDialog = null;
            }
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }

        // Runs for every reply. finish() above does not return early, so these lines also run just
        // before the screen closes.
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * "accept", "show" and "cancel" each get their own layout, and any other name, including
     * empty, gets the default page. Every branch assigns clickTarget, so the call at the end
     * always has a button to attach its listener to.
     */
    public void setupPage(String pageName) {
        View.OnClickListener onClickListener = null;
        View clickTarget;
        LinearLayout content = null;
        if (pageName.equals("accept")) {
            content = (LinearLayout)View.inflate(this, R.layout.page_vernost_accept, null);
            contentCard.addView(content);

            // Searched through the activity, which finds the views because the inflated layout was
            // added to contentCard just above.
            goImButton = (Button)findViewById(R.id.btn_vernost_goim);
            cancelButton = (Button)findViewById(R.id.btn_vernost_cancel);

            String titleText1 = String.format(getResources().getString(R.string.activity_vernost_accept_text1), profileUsername);
            ((TextView)findViewById(R.id.txt_vernost_accept_text1)).setText(titleText1);
            // The format string gets the username and a gendered word that byGender picks from
            // profileGender.
            String titleText2 = String.format(getResources().getString(R.string.activity_vernost_accept_text2), profileUsername, genderHelper.byGender(profileGender, "Намерена", "Намерен"));
            ((TextView)findViewById(R.id.txt_vernost_accept_text2)).setText(titleText2);

            ImageView imageView = (ImageView)findViewById(R.id.img_vernost_profile);
            // The empty thumbnail is used both while loading and when loading fails, and the
            // corners are rounded with a radius of 6.
            Glide
                    .with(this)
                    .load(profilePhoto)
                    .placeholder(R.drawable.profile_thumb_empty)
                    .error(R.drawable.profile_thumb_empty)
                    .transform(new RoundedCornersTransform(6))
                    .into(imageView);

            // Closes the screen without sending a request or setting a result.
            goImButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            clickTarget = cancelButton;
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation before cancelling. A "docancel" reply then closes the
                    // screen through handleResponse.
                    if (isResumed) {
                        disableDialog = new MessageDialog.DialogBuilder(VernostActivity.this)
                                .title("Отключение")
                                .content("Вы уверены, что хотите отключить режим «Верность»? "+genderHelper.byGender(profileGender, "Она", "Он")+" узнает, что вы вышли из этого режима и вернуться обратно можно будет только с обоюдного согласия.\n\nВыходите из режима только если точно решили, что с этим человеком у Вас ничего не получится.")
                                .cancelable(true)
                                .positiveText("Отключить")
                                .negativeText("Отмена")
                                .callback(new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onNegative(MessageDialog dialog) {
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onPositive(MessageDialog dialog) {
                                        // Sent with lockId 0, so no lock_id parameter is included.
                                        sendRequest("docancel", 0, 0);
                                        showWaitDialog("Отправляем отказ...");
                                    }
                                })
                                .show();
                    }
                }
            };
        } else if (pageName.equals("show")) {
            content = (LinearLayout)View.inflate(this, R.layout.page_vernost_show, null);
            contentCard.addView(content);

            positiveButton = (Button)findViewById(R.id.btn_vernost_pisitive);
            negativeButton = (Button)findViewById(R.id.btn_vernost_negative);

            String titleText1 = String.format(getResources().getString(R.string.activity_vernost_show_text1), profileUsername, genderHelper.byGender(profileGender, "ней", "ним"));
            ((TextView)findViewById(R.id.txt_vernost_show_text1)).setText(titleText1);
            String titleText2 = String.format(getResources().getString(R.string.activity_vernost_show_text2), genderHelper.byGender(profileGender, "ней", "ним"), genderHelper.byGender(profileGender, "Она", "Он"));
            ((TextView)findViewById(R.id.txt_vernost_show_text2)).setText(titleText2);

            ImageView imageView = (ImageView)findViewById(R.id.img_vernost_profile);
            Glide
                    .with(this)
                    .load(profilePhoto)
                    .placeholder(R.drawable.profile_thumb_empty)
                    .error(R.drawable.profile_thumb_empty)
                    .transform(new RoundedCornersTransform(6))
                    .into(imageView);

            // errorMessage here comes from the first reply, because handleResponse parses it
            // before calling setupPage. When set, it replaces the buttons with the message.
            if (!errorMessage.equals("")) {
                View viewButtons = (LinearLayout)findViewById(R.id.vernost_show_btns);
                View viewError = (LinearLayout)findViewById(R.id.vernost_show_error);
                TextView viewTextError = (TextView)findViewById(R.id.txt_vernost_show_error);
                viewButtons.setVisibility(View.GONE);
                viewError.setVisibility(View.VISIBLE);
                viewTextError.setText(errorMessage);
            }

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the lockId from the latest reply, which may differ from the intent
                    // extra.
                    sendRequest("dopositive", lockId, 0);
                    showWaitDialog("Отправляем согласие...");
                }
            });
            clickTarget = negativeButton;
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendRequest("donegative", lockId, 0);
                    showWaitDialog("Отправляем отказ...");
                }
            };
        } else if (pageName.equals("cancel")) {
            content = (LinearLayout)View.inflate(this, R.layout.page_vernost_cancel, null);
            contentCard.addView(content);

            goMsgButton = (Button)findViewById(R.id.btn_vernost_gomsg);
            cancelButton = (Button)findViewById(R.id.btn_vernost_cancel);

            String titleText1 = String.format(getResources().getString(R.string.activity_vernost_cancel_text1), profileUsername);
            ((TextView)findViewById(R.id.txt_vernost_cancel_text1)).setText(titleText1);

            goMsgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            clickTarget = cancelButton;
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the accept page, this sends right away with the current lockId and
                    // shows no confirmation.
                    sendRequest("docancel", lockId, 0);
                    showWaitDialog("Отправляем отказ...");
                }
            };
        } else {
            content = (LinearLayout)View.inflate(this, R.layout.page_vernost_default, null);
            contentCard.addView(content);

            sendButton = (Button)findViewById(R.id.btn_vernost_send);
            // Found only in this layout, so onStart and onFinish toggle it only after the default
            // page was built.
            progressBar2 = (ProgressBar)findViewById(R.id.progressBar2);

            String titleText3 = String.format(getResources().getString(R.string.activity_vernost_default_text3), genderHelper.byGender(profileGender, "Она", "Он"));
            ((TextView)findViewById(R.id.txt_vernost_default_text3)).setText(titleText3);

            ImageView imageView = (ImageView)findViewById(R.id.img_vernost_profile);
            Glide
                    .with(this)
                    .load(profilePhoto)
                    .placeholder(R.drawable.profile_thumb_empty)
                    .error(R.drawable.profile_thumb_empty)
                    .transform(new RoundedCornersTransform(6))
                    .into(imageView);

            clickTarget = sendButton;
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendRequest("send", 0, 0);
                    // Hiding the button stops a second send while the reply is pending. An error
                    // reply keeps it hidden and shows the message instead.
                    sendButton.setVisibility(View.GONE);
                }
            };
        }

        clickTarget.setOnClickListener(onClickListener);
    }
}
