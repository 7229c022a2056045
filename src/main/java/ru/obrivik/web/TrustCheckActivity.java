/*
 * Screen that checks the profile passed in the intent extras and shows the outcome. onCreate reads
 * the extras, sets up the toolbar and views, and starts a load; requestTrustCheck posts the
 * profile id to my_checktrust.php with a ResultHandler that writes back into the package-private
 * fields. firstLoad, resumed and retried are shared with that handler: firstLoad marks that the
 * initial load has not completed, resumed gates dialogs, and retried limits 401 retries.
 * showResult then opens ErrorActivity, adds a coloured result view, or on the first load shows the
 * number of checks left.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;

import app.util.AppUtils;
import app.util.GenderHelper;
import app.util.StatusBarHelper;

import image.RoundedCornersTransform;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;

public class TrustCheckActivity extends AppCompatActivity {
    /**
     * True until showResult first runs; while true, showResult reads only trust_num, and onResume
     * reloads.
     */
    boolean firstLoad = true;
    /**
     * Starts true so that the first onResume does not repeat the request already sent from
     * onCreate.
     */
    boolean resumed = true;
    /**
     * Set and cleared by ResultHandler so that a failed authorization is retried at most once in a
     * row.
     */
    boolean retried = false;
    private int profileId, profileGender;
    private String profileUsername, photoUrl;
    /**
     * Created in ResultHandler.onStart for modes 1–3 and dismissed and nulled in onFinish.
     */
    MessageDialog progressDialog;

    ApiClient requestManager;
    SharedPreferences preferences;

    private RequestParams requestParams;
    private LinearLayout trustCheckLayout;
    private Button sendButton;
    private GenderHelper genderText = new GenderHelper();


    Button firstLoadButton;
    ProgressBar progressBar;
    private ScrollView contentView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trustcheck);
        // FLAG_SECURE blocks screenshots and display on non-secure screens for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Both int extras default to 0 when absent.
        profileId = getIntent().getIntExtra("profile_id", 0);
        profileGender = getIntent().getIntExtra("profile_pol", 0);
        profileUsername = getIntent().getStringExtra("profile_username");
        // The profile_photo extra must be present, since replace runs on it directly; each "toto"
        // in the URL becomes "thumb" before initViews loads it.
        photoUrl = getIntent().getStringExtra("profile_photo").replace("toto", "thumb");

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_ab_back, null);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Проверка на честность");

        StatusBarHelper statusbar = new StatusBarHelper(this);
        statusbar.setStatusBarTintEnabled(true);
        statusbar.setNavigationBarTintEnabled(true);
        statusbar.setTintColor(getResources().getColor(R.color.colorStatusbar));

        // Must run before requestTrustCheck, because it creates requestManager and preferences; it
        // also uses photoUrl and profileUsername read above.
        initViews();
        requestTrustCheck(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending requests are cancelled, and resumed is cleared so that ResultHandler opens no
        // dialogs while paused.
        requestManager.cancelRequests();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A load cancelled by onPause before it finished is sent again on return.
        if (!resumed && firstLoad) {
            requestTrustCheck(0, 0);
        }
        resumed = true;
    }

    /**
     * retry also becomes the handler's mode: 1 adds task=docheck to run a check, while 0 only
     * loads the screen state. skip_answer goes to ApiClient.request unchanged; ResultHandler
     * passes 1 when it retries after a 401.
     */
    public void requestTrustCheck(int retry, int skip_answer) {

        // New params on each call, so task=docheck never carries over from an earlier check into a
        // load.
        requestParams = new RequestParams();
        requestParams.put("user_id", profileId);
        if (retry == 1) {
            requestParams.put("task", "docheck");
        }
        requestManager.request(skip_answer, "my_checktrust.php", requestParams, new ResultHandler(this, retry));
    }

    public void initViews() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        requestManager = new ApiClient(this, preferences);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        contentView = (ScrollView) findViewById(R.id.content);

        firstLoadButton = (Button) findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTrustCheck(0, 0);
            }
        });

        trustCheckLayout  = (LinearLayout) findViewById(R.id.layout_trustcheck);
        // The profile thumbnail gets rounded corners, and the empty-thumb drawable is shown while
        // loading and on error.
        Glide.with(this).load(photoUrl)
                .placeholder(R.drawable.profile_thumb_empty)
                .error(R.drawable.profile_thumb_empty)
                .transform(new RoundedCornersTransform(6))
                .into((android.widget.ImageView) findViewById(R.id.img_trustcheck_photo));

        ((android.widget.TextView) findViewById(R.id.img_trustcheck_name)).setText(Html.fromHtml("Проверяться будет <b>"+profileUsername+"</b><br><font color=\"#909090\">"+genderText.byGender(profileGender,"она","он")+" не узнает о проверке</font>"));

        // The send button runs an actual check (retry 1), which uses the progress dialog rather
        // than the progress bar.
        sendButton = (Button)findViewById(R.id.btn_trustcheck_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTrustCheck(1, 0);
            }
        });

    }

    //-----------------------------------------------------------


    public void showResult(JSONObject result) {
        // These defaults are what gets displayed when a field is missing, for example a remaining
        // count of 0.
        int trust_num = 0;
        int sended_pm = 0;
        int users_num = 0;
        String last_msg_date = "";
        String result_text = "";
        String result_date = "";
        int checkResult = 0;  //0 результата ещё нет, -1 отрицательный, иначе положительный

        // An error_page reply opens ErrorActivity and finishes this screen; error_submit_btn is
        // optional and defaults to empty. Execution still continues below, so on the first load
        // the count block also runs, with trust_num 0.
        if (!result.isNull("error_page")) {

            try {

                String errorSubmitLabel = "";
                if (!result.isNull("error_submit_btn")) {
                    errorSubmitLabel = result.getString("error_submit_btn");
                }

                Intent errorPage = new Intent(this, ErrorActivity.class);
                errorPage.putExtra("error_header_text", result.getString("error_header_text"));
                errorPage.putExtra("error_message_text", result.getString("error_message_text"));
                errorPage.putExtra("error_submit_btn", errorSubmitLabel);
                startActivity(errorPage);
                finish();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            // Check results are parsed only after the first load; "result" only flags their
            // presence, and the data comes from check_result and result_vs.
            if (!firstLoad) {

                try {
                    if (!result.isNull("result")) {

                        checkResult = result.getInt("check_result");
                        result_text = result.getString("result_vs");
                        result_date = "";

                        // The counts and last message date are read only for a negative result,
                        // using the key names exactly as spelled.
                        if (checkResult == -1) {

                            users_num = result.getInt("users_num");
                            sended_pm = result.getInt("sendindg_pm");
                            last_msg_date = result.getString("last_pm_date");

                        }

                        // When result_date is present, it is turned into a note placed before the
                        // result text.
                        if (!result.isNull("result_date")) {

                            result_date = result.getString("result_date");
                            result_date = "<small><i>Показан результат проверки " + result_date + ", проверять чаще чем раз в сутки нецелесообразно</i></small><br><br>";

                        }

                    }
                } catch (JSONException e) {
                    AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
                }

            } else {

                // The first load only needs the remaining count, which stays 0 if absent.
                try {
                    if (!result.isNull("trust_num")) {
                        trust_num = result.getInt("trust_num");
                    }
                } catch (JSONException e) {
                    AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
                }


            }

        }

        // checkResult 0 means no result yet, so no view is added and the send button stays.
        if (checkResult != 0) {

            String resultpressetext;
            TextView resultTextView;
            if (checkResult == -1) {
                // byGender chooses between the feminine and masculine wording by profileGender,
                // and plural picks the word form for the count.
                resultpressetext = genderText.byGender(profileGender,
                        " общалась с " + users_num + AppUtils.plural(users_num, " человеком", " людьми", " людьми") + " и написала ",
                        " общался с " + users_num + AppUtils.plural(users_num, " человеком", " людьми", " людьми") + " и написал ");
                String pm_word = AppUtils.plural(sended_pm, " сообщение", " сообщения", " сообщений");
                resultTextView = new TextView(this);
                resultTextView.setBackgroundColor(getResources().getColor(R.color.chk_neg_bg));
                resultTextView.setTextSize(16);
                resultTextView.setPadding(16, 16, 16, 16);
                resultTextView.setTextColor(getResources().getColor(R.color.chk_neg_txt));
                resultTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.trust_check_false, 0, 0);
                resultTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                // The text is assembled as HTML: date note, headline, the server's result_vs text,
                // then the counts and the last message date.
                result_text = result_date + "<big>Проверка показала <b><font color=\"#ffb32424\">отрицательный</font></b> результат</big><br><br>" + result_text
                        + "<br><br>Помимо Вас, " + profileUsername  + resultpressetext
                        + sended_pm + pm_word  + ", последнее из них было отправлено " + last_msg_date + "*"
                        + " <br><br>Сделайте правильные выводы для себя<br><br>\n" +
                        "Рекомендуем предложить включить режим \"Верности\", чтобы ограничить общение только между собой!";

            } else {
                resultTextView = new TextView(this);
                resultTextView.setBackgroundColor(getResources().getColor(R.color.chk_poz_bg));
                resultTextView.setTextSize(16);
                resultTextView.setPadding(16, 16, 16, 16);
                resultTextView.setTextColor(getResources().getColor(R.color.chk_poz_txt));
                resultTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.trust_check_true, 0, 0);
                resultTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                result_text = result_date + "<big>Проверка показала <b><font color=\"#355a2d\">положительный</font></b> результат</big><br><br>" + result_text
                        + "<br><br>За проверяемый период " + profileUsername  + genderText.byGender(profileGender," общалась"," общался") + " только с Вами*.";

            }

            // Each result adds a new TextView to the layout, and the send button is hidden so that
            // no further check is sent from this screen.
            resultTextView.setText(Html.fromHtml(result_text));
            ((android.widget.TextView) findViewById(R.id.txt_trustcheck_resultinfo)).setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            trustCheckLayout.addView(resultTextView);

        }

        // Runs only on the first reply. Because firstLoad is cleared only here, after parsing, the
        // first reply is never treated as a check result.
        if (firstLoad) {
            firstLoad = false;
            ((android.widget.TextView) findViewById(R.id.txt_trustcheck_num)).setText(Html.fromHtml("У вас осталось <b>" + trust_num + AppUtils.plural(trust_num, " проверка", " проверки", " проверок") + "</b>"));
            contentView.setVisibility(View.VISIBLE);
        }
    }
}
