/*
 * Shows the answer-request screen for one profile taken from the launching intent, and talks to
 * my_pms_answer.php through ApiClient. onCreate sets up the toolbar and views, then calls
 * requestAnswer with no task to fetch the initial state. The first successful response goes to
 * showResult, which calls setupLayout to inflate the page; the send button then calls
 * requestAnswer again with task "send". The flags firstLoad, isLoading, retried and resumed are
 * shared by the lifecycle callbacks and the asynchronous response handler. initViews must run
 * before any request because it creates prefs and apiClient.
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

import app.util.StatusBarHelper;
import app.util.GenderHelper;
import app.util.AppUtils;

import image.RoundedCornersTransform;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;

public class AnswerActivity extends AppCompatActivity {
    private RequestParams requestParams;
    private ApiClient apiClient;
    private SharedPreferences prefs;

    private ScrollView contentScroll;
    private ProgressBar progressBar;
    private ProgressBar secondaryProgressBar;
    private CardView answerCard;
    private Button sendButton;
    private MessageDialog dialog;

    /**
     * Filled from intent extras in onCreate. A missing profile_id or profile_pol defaults to 0,
     * and the string extras stay null when absent.
     */
    public int profileId;
    public int profileGender;
    public String profileUsername;
    public String profilePhoto;
    public String fromActivity;
    private String errorMessage;

    private GenderHelper helper = new GenderHelper();
    /**
     * Stays true until the first response reaches showResult. While it is true, requests toggle
     * the main progress bar and setupLayout has not yet run.
     */
    private boolean firstLoad = true;
    private boolean resumed = true;
    /**
     * Set when a request is issued and cleared in onSuccess or onFailure; onPause copies it into
     * reissueOnResume.
     */
    private boolean isLoading = false;
    private boolean retried = false;
    private boolean reissueOnResume = false;
    /**
     * Task of the last issued request (null for the initial load, or "send"), so onResume can
     * reissue the same request.
     */
    private String pendingTask;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);
        Intent profileData = getIntent();
        profileId = profileData.getIntExtra("profile_id", 0);
        profileGender = profileData.getIntExtra("profile_pol", 0);
        profileUsername = profileData.getStringExtra("profile_username");
        profilePhoto = profileData.getStringExtra("profile_photo");
        fromActivity = profileData.getStringExtra("from_activity");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Призыв к ответу");
        StatusBarHelper statusBarHelper = new StatusBarHelper(AnswerActivity.this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));

        // Must come before the first request, since requestAnswer and its handler use the prefs
        // and apiClient created here.
        initViews();

        // A null task sends only user_id, which fetches the page state without sending anything.
        this.requestAnswer(null, 0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending requests are cancelled when the screen leaves the foreground and sent again on
        // resume. The resumed flag is handed to handleSession so it knows whether the screen is
        // visible.
        reissueOnResume = isLoading;
        apiClient.cancelRequests();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The request is resent only if the screen was paused mid-request and no response has
        // cleared isLoading since. It restarts with failCount 0.
        if (reissueOnResume && isLoading) {
            reissueOnResume = false;
            requestAnswer(pendingTask, 0, 0);
        }
    }

    /**
     * Builds a fresh parameter set on each call, so nothing carries over from an earlier request.
     * failCount goes to ApiClient unchanged; the 401 path calls again with 1 for its single retry.
     * offsetId is only carried into that retry.
     */
    public void requestAnswer(String task, final int offsetId, final int failCount) {
        requestParams = new RequestParams();
        requestParams.put("user_id", profileId);
        isLoading = true;
        pendingTask = task;

        if (task != null)
            requestParams.put("task", task);

        apiClient.request(failCount, "my_pms_answer.php", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // secondaryProgressBar is null until setupLayout has inflated the page, so the
                // initial request shows only the main bar, and later requests show only the
                // secondary one.
                if (firstLoad)
                    progressBar.setVisibility(View.VISIBLE);
                if (secondaryProgressBar != null)
                    secondaryProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                isLoading = false;
                AppUtils.log("answer json", response.toString());
                if (statusCode == 200) {
                    retried = false;

                    try {
                        // A token in the body replaces the stored one before
                        // AppUtils.handleResponse runs.
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", response.getString("token"));
                            editor.apply();

                            // Reload preferences after the token update
                            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        }

                        // resumed tells the helper whether the screen is currently in the
                        // foreground.
                        AppUtils.handleResponse(AnswerActivity.this, response, resumed);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs for every 200 response, even when reading the token threw a
                    // JSONException.
                    showResult(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                isLoading = false;
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));

                // Status 0 means no HTTP response arrived, so only a toast is shown.
                if (statusCode == 0) {
                    Toast.makeText(getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(response));
                    try {
                        // error stays 0 when the body is null or has no "error", which leads to
                        // the retry path rather than to logout.
                        int error = 0;
                        if (response != null && !response.isNull("error")) {
                            error = response.getInt("error");
                        }
                        // Error code 2 ends the session: the stored credentials are removed and
                        // the login screen replaces this one.
                        if (error == 2) {
                            // Clear session data and redirect to login page
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("token");
                            editor.remove("user_id");
                            editor.remove("user_email");
                            editor.remove("user_password");
                            editor.apply();

                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            finish();
                            return;
                        }

                        // Any other 401 gets one retry. The first marks retried and reissues with
                        // failCount 1; a second 401 in a row clears the flag and shows a toast. A
                        // 200 response also clears the flag.
                        if (!retried) {
                            requestAnswer(task, offsetId, 1);
                            retried = true;
                        } else {
                            retried = false;
                            Toast.makeText(getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "Произошла ошибка", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFinish() {
                // Mirrors onStart, so each bar hides under the same condition that showed it.
                if (firstLoad)
                    progressBar.setVisibility(View.GONE);
                if (secondaryProgressBar != null)
                    secondaryProgressBar.setVisibility(View.GONE);
            }
        });
    }

    public void initViews() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);

        answerCard = (CardView) findViewById(R.id.vernost_content);
        contentScroll = (ScrollView) findViewById(R.id.content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    /**
     * If "task" is missing, getString throws and currentTask stays empty, so the send branch is
     * skipped. errorMessage is only ever assigned, so it holds the last non-null error_message
     * received.
     */
    public void showResult (JSONObject response) {
        String currentTask = "";

        try {
            if (!response.isNull("error_message"))
                errorMessage = response.getString("error_message");

            currentTask = response.getString("task");
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

        // Only the first response inflates the page; later responses reuse the existing views and
        // sendButton.
        if(firstLoad) {
            setupLayout(currentTask);

            firstLoad = false;
        }

        // Example: {"task":"send","error_message":"Limit"} hides the button and shows "Limit" in
        // the error panel. {"task":"send"} with no error message shows a toast and ends the screen
        // with RESULT_OK.
        if(currentTask.equals("send")) {
            if(errorMessage != null && !errorMessage.equals("")) {
                LinearLayout defaultError = (LinearLayout) findViewById(R.id.vernost_default_error);
                TextView defaultErrorText = (TextView) findViewById(R.id.txt_vernost_default_error);

                sendButton.setVisibility(View.GONE);

                defaultError.setVisibility(View.VISIBLE);
                defaultErrorText.setText(errorMessage);
            } else {
                Toast.makeText(getApplicationContext(), "Призыв к ответу отправлен успешно", Toast.LENGTH_LONG).show();
                if(this.dialog != null) {
                    this.dialog.dismiss();
                    this.dialog = null;
                }
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        }

        // The content scroll becomes visible only once a response is handled, and the main bar is
        // hidden whatever the value of firstLoad.
        progressBar.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Adds page_answer_default to the card, then looks up the send button and secondary progress
     * bar, which exist only after this inflation. currentTask is not used here.
     */
    public void setupLayout(String currentTask) {
        LinearLayout answerView = (LinearLayout) View.inflate(this, R.layout.page_answer_default, null);
        answerCard.addView(answerView);

        sendButton = (Button) findViewById(R.id.btn_vernost_send);
        secondaryProgressBar = (ProgressBar) findViewById(R.id.progressBar2);
        ImageView profileImg = (ImageView) findViewById(R.id.img_vernost_profile);

        // The placeholder is shown while the photo loads and also when loading fails; the corners
        // are rounded with a radius of 6.
        Glide
                .with(this)
                .load(profilePhoto)
                .placeholder(R.drawable.profile_thumb_empty)
                .error(R.drawable.profile_thumb_empty)
                .transform(new RoundedCornersTransform(6))
                .into(profileImg);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button hides as soon as the send is issued, so it can't be tapped twice
                // while the request runs.
                requestAnswer("send", 0, 0);
                sendButton.setVisibility(View.GONE);
            }
        });
    }
}
