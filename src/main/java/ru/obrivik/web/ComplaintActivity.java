/*
 * Lets the user report a profile. A reason picked from five radio buttons, a required comment and
 * an optional blacklist flag are posted with task "dosend" to complaint.php through ApiClient.
 * initViews wires the form; the send button checks the comment, opens a progress dialog through
 * showProgressDialog and calls sendComplaint, whose handler passes a 200 response to
 * handleResponse. The dialog field is shared by these steps, and resumed decides whether a new
 * dialog may appear. A successful report finishes the screen with RESULT_OK and an add_inblack
 * extra.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.util.StatusBarHelper;
import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.MessageDialog;

import api.ApiClient;

public class ComplaintActivity extends AppCompatActivity {
    private RequestParams requestParams;
    private ApiClient apiClient;
    private SharedPreferences prefs;
    private MessageDialog dialog;

    private boolean resumed = true;
    private boolean retried = false;
    /**
     * 1 while the blacklist checkbox is checked, 0 otherwise. It starts at 0 and changes only
     * through the checkbox listener; it is sent as report_inblack and returned as add_inblack.
     */
    private int addToBlacklist;
    private int profileId;
    private String username;
    /**
     * 0 when the extra is missing, and 0 also keeps the age out of the subtitle.
     */
    private int profileAge;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);
        Intent profileData = getIntent();
        profileId = profileData.getIntExtra("profile_id", 0);
        username = profileData.getStringExtra("profile_username");
        profileAge = profileData.getIntExtra("profile_age", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Нарушение");
        StatusBarHelper statusBarHelper = new StatusBarHelper(ComplaintActivity.this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));

        // Example: username "user" with age 25 gives the subtitle "user, 25"; with age 0 it is
        // just "user".
        if(profileAge != 0)
            getSupportActionBar().setSubtitle(username + ", " + profileAge);
        else
            getSupportActionBar().setSubtitle(username);

        // Creates prefs and apiClient, which onPause and sendComplaint rely on.
        initViews();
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
        // A complaint cancelled here is not resent when the screen resumes.
        apiClient.cancelRequests();
        // While false, showProgressDialog and the error dialog in handleResponse show nothing.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Builds new params on each call and reads addToBlacklist at that moment, so the server gets
     * the checkbox state as it is when the request is sent. failCount 0 marks the first attempt
     * and 1 marks the single 401 retry.
     */
    public void sendComplaint(final int reason, final String details, final int failCount) {
        requestParams = new RequestParams();
        requestParams.put("user_id", profileId);
        requestParams.put("task", "dosend");
        requestParams.put("report_reason", reason);
        requestParams.put("report_details", details);
        requestParams.put("report_inblack", addToBlacklist);

        apiClient.request(failCount, "complaint.php", requestParams, new JsonHttpResponseHandler() {
            // onStart and onFinish do nothing, because progress is shown by the dialog opened
            // before this call.
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.log("answer json", response.toString());
                if (statusCode == 200) {
                    retried = false;

                    try {
                        // A token in the body replaces the stored one. A JSONException here is
                        // only printed, and the response is still handled.
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", response.getString("token"));
                            editor.apply();

                            // Reload preferences after the token update
                            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    handleResponse(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));

                // Status 0 means no HTTP response arrived. The retry flag is reset and the
                // progress dialog closed before the toast.
                if (statusCode == 0) {
                    retried = false;
                    if (dialog != null) { dialog.dismiss(); dialog = null; }
                    Toast.makeText(getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(response));
                    try {
                        // error stays 0 when the body is null or has no "error", which leads to
                        // the retry path.
                        int error = 0;
                        if (response != null && !response.isNull("error")) {
                            error = response.getInt("error");
                        }
                        // Error code 2 removes the stored credentials and opens the login screen
                        // in place of this one.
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

                        // One retry per run of 401s. The progress dialog stays open during the
                        // retry and closes only when the second 401 arrives or another outcome
                        // does.
                        if (!retried) {
                            sendComplaint(reason, details, 1);
                            retried = true;
                        } else {
                            retried = false;
                            if (dialog != null) { dialog.dismiss(); dialog = null; }
                            Toast.makeText(getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Any other status resets the retry flag, closes the progress dialog and shows
                    // a generic error toast.
                    retried = false;
                    if (dialog != null) { dialog.dismiss(); dialog = null; }
                    Toast.makeText(getApplicationContext(), "Произошла ошибка", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    public void initViews() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);

        RadioButton complaint0 = (RadioButton) findViewById(R.id.complaint_0);
        RadioButton complaint1 = (RadioButton) findViewById(R.id.complaint_1);
        RadioButton complaint2 = (RadioButton) findViewById(R.id.complaint_2);
        RadioButton complaint3 = (RadioButton) findViewById(R.id.complaint_3);
        RadioButton complaint4 = (RadioButton) findViewById(R.id.complaint_4);
        CheckBox inBlack = (CheckBox) findViewById(R.id.checkbox_add_inblack);
        final RadioGroup complaintGroup = (RadioGroup) findViewById(R.id.complaintGroup);

        // Options 1 to 3 are formatted with the username; options 0 and 4 keep their layout text.
        complaint1.setText(String.format(getResources().getString(R.string.activity_complaint_1), username));
        complaint2.setText(String.format(getResources().getString(R.string.activity_complaint_2), username));
        complaint3.setText(String.format(getResources().getString(R.string.activity_complaint_3), username));

        // Option 0 is preselected, so a reason is always chosen by default.
        complaint0.setChecked(true);

        inBlack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                addToBlacklist = isChecked ? 1 : 0;
            }
        });

        final EditText comment = (EditText) findViewById(R.id.complaint_comment);
        Button complaintSend = (Button) findViewById(R.id.complaint_send);

        complaintSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int checkedRadioButton;

                // An empty comment blocks sending: a toast appears near the top with a 48-pixel
                // offset and focus moves to the comment field. Only the length is checked, so text
                // made only of spaces passes.
                if(comment.getText().length() == 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Пожалуйста, опишите в комментарии причину жалобы, укажите возможные доказательства, чтобы у администрации была возможность быстрее обнаружить и пресечь нарушение.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 48);
                    toast.show();
                    comment.requestFocus();
                } else {
                    // The dialog opens before the request so the response handlers can close it.
                    showProgressDialog("Отправляется...");

                    // Maps the checked button to the report_reason code: complaint_1 to
                    // complaint_4 give 1 to 4, and complaint_0 or any other id gives 0.
                    switch (complaintGroup.getCheckedRadioButtonId()) {
                        case R.id.complaint_1:
                            checkedRadioButton = 1;
                            break;
                        case R.id.complaint_2:
                            checkedRadioButton = 2;
                            break;
                        case R.id.complaint_3:
                            checkedRadioButton = 3;
                            break;
                        case R.id.complaint_4:
                            checkedRadioButton = 4;
                            break;
                        default:
                            checkedRadioButton = 0;
                            break;
                    }

                    sendComplaint(checkedRadioButton, comment.getText().toString(), 0);
                }
            }
        });
    }

    /**
     * Only the presence of keys matters. A non-null "success", whatever its value, ends the
     * screen, and error_message is checked only when success is absent. A body with neither key
     * changes nothing.
     */
    public void handleResponse(JSONObject response) {
        try {
            if(!response.isNull("success")) {
                if(dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                Toast.makeText(getApplicationContext(), "Большое спасибо за помощь! Ваша информация по этому пользователю записана и в случае обнаружения админстрацией нарушения профиль будет заблокирован.", Toast.LENGTH_LONG).show();
                Intent data = new Intent();
                // Tells the caller whether the blacklist box was on (1) or off (0) when the report
                // was sent.
                data.putExtra("add_inblack", addToBlacklist);
                setResult(RESULT_OK, data);
                finish();
            } else if(!response.isNull("error_message")) {
                if(dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                // The error dialog replaces the progress dialog only while the screen is resumed;
                // when paused, the message is not shown.
                if(resumed) {
                    dialog = new MessageDialog.DialogBuilder(this)
                            .title("Информация")
                            .content(response.getString("error_message"))
                            .cancelable(true)
                            .positiveText("Закрыть")
                            .cancelable(true)
                            .callback(new MessageDialog.DialogCallback() {
                                @Override
                                public void onPositive(MessageDialog dialog) {
                                    // Closes through the field, which holds this dialog because
                                    // the builder chain's result was assigned to it before any tap
                                    // can happen.
                                    ComplaintActivity.this.dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }
    }

    /**
     * Shows a cancelable progress dialog with the given title and keeps it in dialog so the
     * response handlers can close it. While paused, nothing is shown and dialog keeps its previous
     * value.
     */
    public void showProgressDialog(String title) {
        if(resumed) {
            dialog = new MessageDialog.DialogBuilder(this)
                    .title(title)
                    .progress(true, 0)
                    .cancelable(true)
                    .show();
        }
    }
}
