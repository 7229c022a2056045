/*
 * Runs the first signup step: it fetches agreement text from signup.php and leads the user through
 * up to two agreement screens before opening SignupActivity. requestAgree sends the current agree
 * status through a SignupAgreeResponseHandler, which passes a 200 response to showAgreement.
 * showAgreement shows agree_body1 with an accept button that sends agree=1, then agree_body2 whose
 * accept opens the signup form; a response with neither body goes straight to SignupActivity. The
 * progress bar is a static field read by the handler directly.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import app.util.StatusBarHelper;
import app.util.AppUtils;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupAgreeActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    private ApiClient apiClient;
    /**
     * Replaced by a new object on each requestAgree call.
     */
    private RequestParams requestParams;

    private Button acceptButton;
    private Button cancelButton;
    private TextView agreeText;

    private ScrollView contentScroll;

    /**
     * Static so the response handler can reach it as SignupAgreeActivity.loadingBar. It holds the
     * bar of the last activity created until that activity is destroyed.
     */
    static ProgressBar loadingBar;

    /**
     * Read by the response handler to decide whether to show the retry dialog, and passed on to
     * AppUtils.handleResponse.
     */
    boolean resumed = true;

	/**
	 * Button that resends the first request with agree=0; the handler hides it whenever a request
	 * starts.
	 */
	Button firstLoadButton;

    public SignupAgreeActivity() {
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signupagree);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Регистрация");
        getSupportActionBar().setSubtitle("Шаг 1 из 3");

        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));

        // Must run before requestAgree, since the handler's onStart uses loadingBar and
        // firstLoadButton.
        initViews();
        requestAgree(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending signup.php requests are dropped; resumed turning false also keeps the handler
        // from opening its retry dialog.
        apiClient.cancelRequests();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onDestroy() {
        // A reference comparison with this activity's own bar, so a newer instance's bar is left
        // in place.
        if (loadingBar == findViewById(R.id.progressBar)) {
            loadingBar = null;
        }
        super.onDestroy();
    }

    /**
     * Binds the views and their click listeners
     */
    public void initViews() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);

        contentScroll = (ScrollView) findViewById(R.id.content);

        agreeText = (TextView) findViewById(R.id.txt_signup_agree);
        acceptButton = (Button) findViewById(R.id.btn_accept_agree);
        cancelButton = (Button) findViewById(R.id.btn_accept_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Written to the static field, so the most recently initialised activity's bar is the one
        // the handler shows and hides.
        loadingBar = (ProgressBar) findViewById(R.id.progressBar);

        firstLoadButton = (Button) findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAgree(0);
            }
        });
    }

    /**
     * Check agree status
     */
    public void requestAgree(int status) {

        requestParams = new RequestParams();
        requestParams.put("agree", status);
        // status goes both into the request and into the handler, so the retry dialog can resend
        // the same step.
        apiClient.request(1, "signup.php", requestParams, new SignupAgreeResponseHandler(SignupAgreeActivity.this, status));
    }

    /**
     * Shows the agreement text for the current signup step,
     * or opens the signup form when no agreement is left.
     */
    public void showAgreement(JSONObject jsonObjectResponse) {

        String agreeMessage1 = "";
        String agreeMessage2 = "";

        try {

            // agree_body1 takes precedence: first response has body1, accept sends agree=1, the
            // next response has body2, and its accept opens SignupActivity.
            if(!jsonObjectResponse.isNull("agree_body1")) {
                agreeMessage1 = jsonObjectResponse.getString("agree_body1");

                contentScroll.setVisibility(View.VISIBLE);
                agreeText.setText(Html.fromHtml(agreeMessage1));
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Content is hidden while the second request runs; showAgreement makes it
                        // visible again when body2 arrives.
                        contentScroll.setVisibility(View.GONE);
                        requestAgree(1);
                    }
                });

            } else if(!jsonObjectResponse.isNull("agree_body2")) {
                agreeMessage2 = jsonObjectResponse.getString("agree_body2");

                // Scrolled back to the top because the view may still be scrolled from the first
                // text.
                contentScroll.scrollTo(0,0);
                contentScroll.setVisibility(View.VISIBLE);

                getSupportActionBar().setSubtitle("Шаг 2 из 3");
                agreeText.setText(Html.fromHtml(agreeMessage2));
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SignupAgreeActivity.this, SignupActivity.class);
                        SignupAgreeActivity.this.startActivity(intent);
                        finish();
                    }
                });

            } else {
                // With neither body present, the signup form is opened at once and this screen
                // closes.
                Intent intent = new Intent(this, SignupActivity.class);
                startActivity(intent);
                finish();
            }

        } catch (JSONException e) {
            // A parse error leaves the screen as it was, with no message to the user.
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
    }
}
