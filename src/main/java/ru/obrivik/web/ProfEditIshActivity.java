/*
 * Loads, shows and saves one profile's partner-search answers through the API endpoint
 * my_profedit.php. onCreate wires the views and calls sendRequest in load mode, and the JSON reply
 * goes to applyProfile. On the first successful load, applyProfile copies the anketa object into
 * the fields below, builds the form and attaches listeners that write each change back into those
 * fields and set edited. Saving sends every field in one request through sendRequest in mode 1,
 * and a reply with a saved key ends the activity with RESULT_OK. The flags firstLoad, resumed,
 * edited and retrying are shared by the request callbacks, the lifecycle methods and the
 * back-press dialog, and they decide which progress view, dialog or retry each path uses.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.util.StatusBarHelper;
import app.util.GenderHelper;
import app.util.AppUtils;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.Utils.RangeSeekBar;

import dialog.MessageDialog;

/**
 * Screen that edits the ish_ answers of the signed-in profile; all of its state lives in the
 * fields below and is read back only when a save request is built.
 */
public class ProfEditIshActivity extends AppCompatActivity {

    /**
     * Holds the form; it stays hidden until applyProfile has filled every control on the first
     * load.
     */
    private ScrollView scrollView;
    /**
     * Shown only while the first load is running; save requests use progressDialog instead.
     */
    ProgressBar progressBar;
    /**
     * Set in onStart of a save request and cleared in onFinish, so a non-null value means a save
     * dialog is on screen.
     */
    MessageDialog progressDialog;
    /**
     * Manual reload button, made visible when the first load fails with no network and hidden
     * again when a load starts.
     */
    Button loadButton;

    /**
     * Also holds the token written after each successful reply; cleared completely when the server
     * answers 401 with error 2.
     */
    SharedPreferences prefs;
    /**
     * Created in initViews, so it is null until then and every sendRequest must come after
     * initViews.
     */
    ApiClient apiClient;

    /**
     * True until applyProfile has built the form once. It switches the callbacks between
     * first-load behaviour (progress bar, load button) and later behaviour (dialogs), and it keeps
     * the form from being built twice.
     */
    boolean firstLoad = true;
    /**
     * Starts true so the first onResume after onCreate does not start a second load; onPause sets
     * it false and dialogs are only shown while it is true.
     */
    boolean resumed = true;

    /**
     * Set by every form listener; back navigation asks about saving only while it is true.
     */
    private boolean edited = false;
    /**
     * Supplies one of two wordings per option, chosen by the profile_pol value read during the
     * first load.
     */
    private GenderHelper genderTexts = new GenderHelper();

//  data
    private String goals = "";
    /**
     * 0 means no radio button is selected in code; 1 and 2 match the ish_pol1 and ish_pol2
     * buttons.
     */
    private int partnerGender;
    /**
     * The four range fields below use 0 as "no limit": the loader skips setting a thumb for 0, and
     * the seek-bar listeners store 0 when a thumb sits at the bar's absolute end.
     */
    private int ageMin;
    private int ageMax;
    private int heightMin;
    private int heightMax;
    private int weightMin;
    private int weightMax;
    /**
     * 0 to 7, matching the ish_teloslojenie0..7 radio buttons.
     */
    private int bodyType;
    /**
     * One character per checked option ('1'..'9', 'q', 'w', 'e', 'r'), in the order the options
     * were checked.
     */
    private String character = "";
    /**
     * One character per checked option ('0', '1', '2').
     */
    private String nationality = "";
    /**
     * 0 to 2, matching the ish_otnoshenkrel0..2 radio buttons.
     */
    private int relationAttitude;
    /**
     * 0 to 2, matching the ish_deti0..2 radio buttons.
     */
    private int hasChildren;
    /**
     * Kept equal to the whole text field content by the TextWatcher in applyProfile.
     */
    private String aboutText = "";
    private EditText textField;

    /**
     * Rebuilt on every sendRequest call, so a retry always sends the current field values.
     */
    private RequestParams requestParams;
    /**
     * Marks that one 401 retry is already in flight, so a second 401 in a row stops retrying
     * instead of looping.
     */
    boolean retrying = false;

    /**
     * Sends a save (mode 1) or a load (any other mode) to my_profedit.php. attempt is passed to
     * ApiClient unchanged: normal calls use 0 and the one automatic 401 retry uses 1. All results
     * come back through the handler below on the callback thread, so the fields read here are a
     * snapshot taken when the call starts.
     */
    public void sendRequest(final int mode, int attempt) {

        requestParams = new RequestParams();

        // Save mode sends every field as it stands, including 0 or empty strings for options left
        // unset, so the server always receives the full set of ish_ keys.
        if (mode == 1) {
            requestParams.put("task", "dosave_ish");
            requestParams.put("ish_pol", partnerGender);
            requestParams.put("ish_cel", goals);
            requestParams.put("ish_vozrastot", ageMin);
            requestParams.put("ish_vozrastdo", ageMax);
            requestParams.put("ish_rostot", heightMin);
            requestParams.put("ish_rostdo", heightMax);
            requestParams.put("ish_vesot", weightMin);
            requestParams.put("ish_vesdo", weightMax);
            requestParams.put("ish_teloslojenie", bodyType);
            requestParams.put("ish_harakter", character);
            requestParams.put("ish_nacia", nationality);
            requestParams.put("ish_otnoshenkrel", relationAttitude);
            requestParams.put("ish_deti", hasChildren);
            requestParams.put("ish_text", aboutText);
        } else {
            // Load mode sends only the task name; the reply carries profile_pol and the anketa
            // object read by applyProfile.
            requestParams.put("task", "show_ish");
        }

        // Each callback below captures mode, so retries from the no-network dialog and from the
        // 401 path repeat the same kind of request.
        apiClient.request(attempt, "my_profedit.php", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Logs the full reply, including any token it carries.
                AppUtils.log("answer json", response.toString());

                // Replies with any other success code are dropped without effect.
                if (statusCode == 200) {

                    // A success ends any 401 retry sequence, so a later 401 may retry once again.
                    retrying = false;

                    try {
                        // A non-null token replaces the stored one before the reply is handled, so
                        // the next request made through ApiClient can use it.
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putString("token", response.getString("token"));
                            editor.apply();

                            // Re-reads the default preferences, the same store initViews opened,
                            // so prefs stays the object that ApiClient was given.
                            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs even when the token handling threw, because the exception is caught
                    // above.
                    applyProfile(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {

                // Failure handling is split by code: 0 (no connection), 401 (authorisation) and
                // anything else.
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));

                // Status 0 is treated as no network and reported with a toast before either
                // recovery path.
                if (statusCode == 0) {
                    Toast.makeText(getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();

                    // During the first load no form exists yet, so instead of a dialog the load
                    // button is shown for a manual retry.
                    if (firstLoad) {
                        apiClient.cancelRequests();
                        loadButton.setVisibility(View.VISIBLE);
                    } else {
                        // Dialogs are shown only while the activity is in the foreground; when
                        // paused, the failure is only toasted.
                        if (resumed) {
                            new MessageDialog.DialogBuilder(ProfEditIshActivity.this)
                                    .title("Отсутствует сеть")
                                    .content("Проверьте наличие доступа в интернет")
                                    .positiveText("Повторить")
                                    .negativeText("Закрыть")
                                    .cancelable(true)
                                    .callback(new MessageDialog.DialogCallback() {
                                        @Override
                                        public void onPositive(MessageDialog dialog) {
                                            // Retries with attempt 0, which starts a fresh 401
                                            // sequence.
                                            sendRequest(mode, 0);
                                        }

                                        @Override
                                        public void onNegative(MessageDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(response));

                    try {
                        // A null body or a missing error key gives 0, which takes the single-retry
                        // branch below.
                        int error = (response != null && !response.isNull("error")) ?
                                response.getInt("error") : 0;

                        // Error 2 signs the user out: all preferences, the token included, are
                        // wiped, and the login screen replaces this one.
                        if (error == 2) {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.clear();
                            editor.apply();

                            startActivity(new Intent(ProfEditIshActivity.this, LoginActivity.class));
                            finish();

                        } else {
                            // First 401 with another error code: repeat the same request once with
                            // attempt 1. The flag is set after the call, which is fine because the
                            // reply arrives later through this handler.
                            if (!retrying) {
                                sendRequest(mode, 1);
                                retrying = true;
                            } else {
                                // Second 401 in a row: reset the flag so a later user action can
                                // retry again, and tell the user that authorisation failed.
                                retrying = false;
                                Toast.makeText(getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Any other code is only reported by number; nothing is retried.
                    Toast.makeText(getApplicationContext(), "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG).show();
                }
            }

            // Chooses the progress indicator: a modal dialog for saves and the inline progress bar
            // for the first load; later loads show neither.
            @Override
            public void onStart() {
                if (mode == 1) {
                    if (resumed) {
                        // The dialog cannot be dismissed by back or outside touch; its cancel
                        // button aborts the request through ApiClient.
                        progressDialog = new MessageDialog.DialogBuilder(ProfEditIshActivity.this)
                                .content("Сохранение")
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
                } else {
                    // Hiding the load button here keeps it from being pressed again while the load
                    // it started is running.
                    if (firstLoad) {
                        loadButton.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFinish() {
                // A save closes its dialog when one is open and the activity is in the foreground;
                // otherwise it falls back to hiding the first-load progress bar.
                if (mode == 1) {
                    if (progressDialog != null && resumed) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } else {
                        if (firstLoad)
                            progressBar.setVisibility(View.GONE);
                    }
                } else {
                    if (firstLoad)
                        progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Must run before the first sendRequest because it creates apiClient and looks up the views
     * that the request callbacks touch.
     */
    public void initViews() {

        // The same default store is re-read after each token update in sendRequest.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        apiClient = new ApiClient(this, prefs);

        progressBar = findViewById(R.id.progressBar);
        scrollView = findViewById(R.id.content);

        loadButton = findViewById(R.id.btn_first_load);
        // Manual reload after a failed first load, using attempt 0.
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest(0,0);
            }
        });
    }

    /**
     * Handles every successful reply. The keys are checked in a fixed order: saved closes the
     * screen, not_saved shows the server's error message, and otherwise the reply is treated as
     * form data, but only before the form has been built once. A load reply that arrives after
     * firstLoad is false changes nothing.
     */
    public void applyProfile(JSONObject data) {
        // RESULT_OK with an empty Intent tells the calling screen that the save succeeded.
        if (!data.isNull("saved")) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else if (!data.isNull("not_saved")) {
            try {
                // A missing error_message throws and is caught below, in which case no toast
                // appears.
                Toast mToastToShow = Toast.makeText(getApplicationContext(),"Произошла ошибка: "
                        + data.getString("error_message"), Toast.LENGTH_LONG);

                View v = mToastToShow.getView();
                // null for text toasts on Android 11 and later: the default look is kept
                if (v != null) v.setBackgroundColor(Color.parseColor("#FFFF8D76"));

                // Shown at the top of the screen with no offset.
                mToastToShow.setGravity(Gravity.TOP, 0, 0);
                mToastToShow.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (firstLoad) {

            // Stays 0 if the reply has no profile_pol, and that value then chooses the wordings
            // used below.
            int profilePol = 0;

            try {
                // Parsing stops at the first missing or mistyped key; fields read before it keep
                // their new values and the rest keep their defaults (0 or ""), and the form is
                // still built from them.
                profilePol = data.getInt("profile_pol");

                JSONObject anketa = (JSONObject) data.get("anketa");

                goals = anketa.getString("ish_cel");
                partnerGender = anketa.getInt("ish_pol");
                ageMin = anketa.getInt("ish_vozrastot");
                ageMax = anketa.getInt("ish_vozrastdo");
                heightMin = anketa.getInt("ish_rostot");
                heightMax = anketa.getInt("ish_rostdo");
                weightMin = anketa.getInt("ish_vesot");
                weightMax = anketa.getInt("ish_vesdo");
                bodyType = anketa.getInt("ish_teloslojenie");
                character = anketa.getString("ish_harakter");
                nationality = anketa.getString("ish_nacia");
                relationAttitude = anketa.getInt("ish_otnoshenkrel");
                hasChildren = anketa.getInt("ish_deti");
                aboutText = anketa.getString("ish_text");

            } catch (JSONException e) {
                AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
            }

            // Each control is set from the loaded value before its listener is attached, so
            // filling the form does not set edited or rewrite the fields.
            final CheckBox goal1 = findViewById(R.id.profedit_ish_cel1);
            final CheckBox goal2 = findViewById(R.id.profedit_ish_cel2);

            // A key is checked when its character appears anywhere in goals, so "21" and "12"
            // check the same boxes.
            if (goals.contains("1")) goal1.setChecked(true);
            if (goals.contains("2")) goal2.setChecked(true);

            // This listener and the one for goal2 keep the code string in step with the boxes. For
            // example, with goals "1", checking goal2 gives "12", and unchecking goal1 then gives
            // "2". replace removes every copy of the character, so a duplicate from the server
            // also goes away on uncheck.
            goal1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (goals.contains("1")) {
                        if (!isChecked)
                            goals = goals.replace("1", "");
                    } else {
                        if (isChecked)
                            goals += "1";
                    }
                }
            });

            goal2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (goals.contains("2")) {
                        if (!isChecked)
                            goals = goals.replace("2", "");
                    } else {
                        if (isChecked)
                            goals += "2";
                    }
                }
            });

            final RadioGroup genderGroup = findViewById(R.id.profedit_ish_pol);

            // Only 1 and 2 select a button here; 0 or any other value leaves the group as the
            // layout defines it.
            switch (partnerGender) {
                case 1:
                    RadioButton radioButton1 = findViewById(R.id.ish_pol1);
                    radioButton1.setChecked(true);
                    break;

                case 2:
                    RadioButton radioButton2 = findViewById(R.id.ish_pol2);
                    radioButton2.setChecked(true);
                    break;
            }

            // Checking ish_pol0 sets partnerGender to 0; ids not listed leave it unchanged.
            genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    edited = true;
                    if (checkedId == R.id.ish_pol0) {
                        partnerGender = 0;
                    } else if (checkedId == R.id.ish_pol1) {
                        partnerGender = 1;
                    } else if (checkedId == R.id.ish_pol2) {
                        partnerGender = 2;
                    }
                }
            });

            // The age, height and weight bars share one pattern: a non-zero stored value moves its
            // thumb, and 0 leaves the thumb at the bar's absolute end.
            final RangeSeekBar ageBar = findViewById(R.id.profedit_ish_vozrast);

            if (ageMin != 0)
                ageBar.setSelectedMinValue(ageMin);

            if (ageMax != 0)
                ageBar.setSelectedMaxValue(ageMax);

            // Stores 0 when a thumb is at its absolute end, so dragging it back to the edge clears
            // the limit in the same form the loader reads. The values arrive as Object, so they
            // are parsed from their text form.
            ageBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeChangeListener() {
                @Override
                public void onRangeChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                    edited = true;

                    // equals compares with the bar's boxed absolute value, so the end test depends
                    // on both values having the same boxed type.
                    if (!minValue.equals(ageBar.getAbsoluteMinValue())) {
                        ageMin = Integer.parseInt(minValue.toString());
                    } else {
                        ageMin = 0;
                    }

                    if (!maxValue.equals(ageBar.getAbsoluteMaxValue())) {
                        ageMax = Integer.parseInt(maxValue.toString());
                    } else {
                        ageMax = 0;
                    }
                }
            });

            // Same handling as the age bar, for heightMin and heightMax.
            final RangeSeekBar heightBar = findViewById(R.id.profedit_ish_rost);

            if (heightMin != 0)
                heightBar.setSelectedMinValue(heightMin);

            if (heightMax != 0)
                heightBar.setSelectedMaxValue(heightMax);

            heightBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeChangeListener() {
                @Override
                public void onRangeChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                    edited = true;

                    if (!minValue.equals(heightBar.getAbsoluteMinValue())) {
                        heightMin = Integer.parseInt(minValue.toString());
                    } else {
                        heightMin = 0;
                    }

                    if (!maxValue.equals(heightBar.getAbsoluteMaxValue())) {
                        heightMax = Integer.parseInt(maxValue.toString());
                    } else {
                        heightMax = 0;
                    }
                }
            });

            // Same handling as the age bar, for weightMin and weightMax.
            final RangeSeekBar weightBar = findViewById(R.id.profedit_ish_ves);

            if (weightMin != 0)
                weightBar.setSelectedMinValue(weightMin);

            if (weightMax != 0)
                weightBar.setSelectedMaxValue(weightMax);

            weightBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeChangeListener() {
                @Override
                public void onRangeChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                    edited = true;

                    if (!minValue.equals(weightBar.getAbsoluteMinValue())) {
                        weightMin = Integer.parseInt(minValue.toString());
                    } else {
                        weightMin = 0;
                    }

                    if (!maxValue.equals(weightBar.getAbsoluteMaxValue())) {
                        weightMax = Integer.parseInt(maxValue.toString());
                    } else {
                        weightMax = 0;
                    }
                }
            });

            // The body-type options are inflated into a new group and added to this container
            // once, which is one reason the form is built only while firstLoad is true.
            final LinearLayout layoutBody = findViewById(R.id.layout_profedit_ish_teloslojenie);
            RadioGroup radioBodyGroup = (RadioGroup) View.inflate(this, R.layout.profedit_ish_teloslojenie, null);

            RadioButton bodyTypeRadio1 = radioBodyGroup.findViewById(R.id.ish_teloslojenie1);
            // Each option's text is one of two wordings picked by profilePol through GenderHelper.
            bodyTypeRadio1.setText(genderTexts.byGender(profilePol, "Стройный", "Стройная"));

            RadioButton bodyTypeRadio2 = radioBodyGroup.findViewById(R.id.ish_teloslojenie2);
            bodyTypeRadio2.setText(genderTexts.byGender(profilePol, "Худощавый", "Худощавая"));

            RadioButton bodyTypeRadio3 = radioBodyGroup.findViewById(R.id.ish_teloslojenie3);
            bodyTypeRadio3.setText(genderTexts.byGender(profilePol, "Обычный", "Обычная"));

            RadioButton bodyTypeRadio4 = radioBodyGroup.findViewById(R.id.ish_teloslojenie4);
            bodyTypeRadio4.setText(genderTexts.byGender(profilePol, "Спортивный", "Спортивная"));

            RadioButton bodyTypeRadio5 = radioBodyGroup.findViewById(R.id.ish_teloslojenie5);
            bodyTypeRadio5.setText(genderTexts.byGender(profilePol, "Мускулистый", "Мускулистая"));

            RadioButton bodyTypeRadio6 = radioBodyGroup.findViewById(R.id.ish_teloslojenie6);
            bodyTypeRadio6.setText(genderTexts.byGender(profilePol, "Плотный", "Плотная"));

            RadioButton bodyTypeRadio7 = radioBodyGroup.findViewById(R.id.ish_teloslojenie7);
            bodyTypeRadio7.setText(genderTexts.byGender(profilePol, "Полный", "Полная"));

            // Only 1 to 7 select a button; 0 or an unknown value leaves the group unchecked in
            // code.
            switch (bodyType) {
                case 1:
                    bodyTypeRadio1.setChecked(true);
                    break;
                case 2:
                    bodyTypeRadio2.setChecked(true);
                    break;
                case 3:
                    bodyTypeRadio3.setChecked(true);
                    break;
                case 4:
                    bodyTypeRadio4.setChecked(true);
                    break;
                case 5:
                    bodyTypeRadio5.setChecked(true);
                    break;
                case 6:
                    bodyTypeRadio6.setChecked(true);
                    break;
                case 7:
                    bodyTypeRadio7.setChecked(true);
                    break;
            }

            // ish_teloslojenie0 exists only in the inflated layout and maps back to 0.
            radioBodyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    edited = true;
                    if (checkedId == R.id.ish_teloslojenie0) {
                        bodyType = 0;
                    } else if (checkedId == R.id.ish_teloslojenie1) {
                        bodyType = 1;
                    } else if (checkedId == R.id.ish_teloslojenie2) {
                        bodyType = 2;
                    } else if (checkedId == R.id.ish_teloslojenie3) {
                        bodyType = 3;
                    } else if (checkedId == R.id.ish_teloslojenie4) {
                        bodyType = 4;
                    } else if (checkedId == R.id.ish_teloslojenie5) {
                        bodyType = 5;
                    } else if (checkedId == R.id.ish_teloslojenie6) {
                        bodyType = 6;
                    } else if (checkedId == R.id.ish_teloslojenie7) {
                        bodyType = 7;
                    }
                }
            });

            // Added after its buttons are set, so the group appears already in its loaded state.
            layoutBody.addView(radioBodyGroup);

            // The character options follow the same inflate, label, check, listen and add order as
            // the body-type group, but use 13 check boxes instead of radio buttons.
            final LinearLayout layoutCharacter = findViewById(R.id.layout_profedit_ish_harakter);
            LinearLayout layoutCharacterInflated = (LinearLayout) View.inflate(this, R.layout.profedit_ish_harakter, null);

            final CheckBox charButton1 = layoutCharacterInflated.findViewById(R.id.ish_harakter1);
            charButton1.setText(genderTexts.byGender(profilePol, "Общительного", "Общительную"));

            final CheckBox charButton2 = layoutCharacterInflated.findViewById(R.id.ish_harakter2);
            charButton2.setText(genderTexts.byGender(profilePol, "Осторожного", "Осторожную"));

            final CheckBox charButton3 = layoutCharacterInflated.findViewById(R.id.ish_harakter3);
            charButton3.setText(genderTexts.byGender(profilePol, "Добродушного", "Добродушную"));

            final CheckBox charButton4 = layoutCharacterInflated.findViewById(R.id.ish_harakter4);
            charButton4.setText(genderTexts.byGender(profilePol, "Импульсивного", "Импульсивную"));

            final CheckBox charButton5 = layoutCharacterInflated.findViewById(R.id.ish_harakter5);
            charButton5.setText(genderTexts.byGender(profilePol, "Стеснительного", "Стеснительную"));

            final CheckBox charButton6 = layoutCharacterInflated.findViewById(R.id.ish_harakter6);
            charButton6.setText(genderTexts.byGender(profilePol, "Эмоционального", "Эмоциональную"));

            final CheckBox charButton7 = layoutCharacterInflated.findViewById(R.id.ish_harakter7);
            charButton7.setText(genderTexts.byGender(profilePol, "Сдержанного", "Сдержанную"));

            final CheckBox charButton8 = layoutCharacterInflated.findViewById(R.id.ish_harakter8);
            charButton8.setText(genderTexts.byGender(profilePol, "Спокойного", "Спокойную"));

            final CheckBox charButton9 = layoutCharacterInflated.findViewById(R.id.ish_harakter9);
            charButton9.setText(genderTexts.byGender(profilePol, "Агрессивного", "Агрессивную"));

            final CheckBox charButtonQ = layoutCharacterInflated.findViewById(R.id.ish_harakterq);
            charButtonQ.setText(genderTexts.byGender(profilePol, "Настойчивого", "Настойчивую"));

            final CheckBox charButtonW = layoutCharacterInflated.findViewById(R.id.ish_harakterw);
            charButtonW.setText(genderTexts.byGender(profilePol, "Мужественного", "Мужественную"));

            final CheckBox charButtonE = layoutCharacterInflated.findViewById(R.id.ish_haraktere);
            charButtonE.setText(genderTexts.byGender(profilePol, "Терпеливого", "Терпеливую"));

            final CheckBox charButtonR = layoutCharacterInflated.findViewById(R.id.ish_harakterr);
            charButtonR.setText(genderTexts.byGender(profilePol, "Надежного", "Надежную"));

            // Each key is one character, which lets a plain contains test decide every box: "1q"
            // checks the first and the ish_harakterq boxes.
            if (character.contains("1")) charButton1.setChecked(true);
            if (character.contains("2")) charButton2.setChecked(true);
            if (character.contains("3")) charButton3.setChecked(true);
            if (character.contains("4")) charButton4.setChecked(true);
            if (character.contains("5")) charButton5.setChecked(true);
            if (character.contains("6")) charButton6.setChecked(true);
            if (character.contains("7")) charButton7.setChecked(true);
            if (character.contains("8")) charButton8.setChecked(true);
            if (character.contains("9")) charButton9.setChecked(true);
            if (character.contains("q")) charButtonQ.setChecked(true);
            if (character.contains("w")) charButtonW.setChecked(true);
            if (character.contains("e")) charButtonE.setChecked(true);
            if (character.contains("r")) charButtonR.setChecked(true);

            // The 13 listeners below all follow the goals pattern, each with its own key: append
            // the key on check and remove it on uncheck. With character "3", checking box 1 gives
            // "31".
            charButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (character.contains("1")) {
                        if (!isChecked)
                            character = character.replace("1", "");
                    } else {
                        if (isChecked)
                            character += "1";
                    }
                }
            });

            charButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (character.contains("2")) {
                        if (!isChecked)
                            character = character.replace("2", "");
                    } else {
                        if (isChecked)
                            character += "2";
                    }
                }
            });

            charButton3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (character.contains("3")) {
                        if (!isChecked)
                            character = character.replace("3", "");
                    } else {
                        if (isChecked)
                            character += "3";
                    }
                }
            });

            charButton4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (character.contains("4")) {
                        if (!isChecked)
                            character = character.replace("4", "");
                    } else {
                        if (isChecked)
                            character += "4";
                    }
                }
            });

            charButton5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (character.contains("5")) {
                        if (!isChecked)
                            character = character.replace("5", "");
                    } else {
                        if (isChecked)
                            character += "5";
                    }
                }
            });

            charButton6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (character.contains("6")) {
                        if (!isChecked)
                            character = character.replace("6", "");
                    } else {
                        if (isChecked)
                            character += "6";
                    }
                }
            });

            charButton7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (character.contains("7")) {
                        if (!isChecked)
                            character = character.replace("7", "");
                    } else {
                        if (isChecked)
                            character += "7";
                    }
                }
            });

            charButton8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (character.contains("8")) {
                        if (!isChecked)
                            character = character.replace("8", "");
                    } else {
                        if (isChecked)
                            character += "8";
                    }
                }
            });

            charButton9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (character.contains("9")) {
                        if (!isChecked)
                            character = character.replace("9", "");
                    } else {
                        if (isChecked)
                            character += "9";
                    }
                }
            });

            charButtonQ.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (character.contains("q")) {
                        if (!isChecked)
                            character = character.replace("q", "");
                    } else {
                        if (isChecked)
                            character += "q";
                    }
                }
            });

            charButtonW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (character.contains("w")) {
                        if (!isChecked)
                            character = character.replace("w", "");
                    } else {
                        if (isChecked)
                            character += "w";
                    }
                }
            });

            charButtonE.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (character.contains("e")) {
                        if (!isChecked)
                            character = character.replace("e", "");
                    } else {
                        if (isChecked)
                            character += "e";
                    }
                }
            });

            charButtonR.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (character.contains("r")) {
                        if (!isChecked)
                            character = character.replace("r", "");
                    } else {
                        if (isChecked)
                            character += "r";
                    }
                }
            });

            // Added only after every box has its state and listener.
            layoutCharacter.addView(layoutCharacterInflated);

            final LinearLayout layoutNation = findViewById(R.id.layout_profedit_ish_nacia);
            LinearLayout layoutNationInflated = (LinearLayout) View.inflate(this, R.layout.profedit_ish_nacia, null);

            // nationButton0 keeps the text from its layout; only options 1 and 2 get wordings
            // picked by profilePol.
            final CheckBox nationButton0 = layoutNationInflated.findViewById(R.id.ish_nacia0);
            final CheckBox nationButton1 = layoutNationInflated.findViewById(R.id.ish_nacia1);
            nationButton1.setText(genderTexts.byGender(profilePol, "Татарина", "Татарку"));

            final CheckBox nationButton2 = layoutNationInflated.findViewById(R.id.ish_nacia2);
            nationButton2.setText(genderTexts.byGender(profilePol, "Башкира", "Башкирку"));

            // Option 0 is an ordinary key like the others, so "0" in nationality checks
            // nationButton0.
            if (nationality.contains("0")) nationButton0.setChecked(true);
            if (nationality.contains("1")) nationButton1.setChecked(true);
            if (nationality.contains("2")) nationButton2.setChecked(true);

            // These three listeners use the same append-or-remove rule as goals and character,
            // each with its own key.
            nationButton0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (nationality.contains("0")) {
                        if (!isChecked)
                            nationality = nationality.replace("0", "");
                    } else {
                        if (isChecked)
                            nationality += "0";
                    }
                }
            });

            nationButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (nationality.contains("1")) {
                        if (!isChecked)
                            nationality = nationality.replace("1", "");
                    } else {
                        if (isChecked)
                            nationality += "1";
                    }
                }
            });

            nationButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edited = true;
                    if (nationality.contains("2")) {
                        if (!isChecked)
                            nationality = nationality.replace("2", "");
                    } else {
                        if (isChecked)
                            nationality += "2";
                    }
                }
            });

            layoutNation.addView(layoutNationInflated);

            // Relation and children groups follow the body-type pattern with three choices each (0
            // to 2).
            final LinearLayout layoutRelation = findViewById(R.id.layout_profedit_ish_otnoshenkrel);
            RadioGroup radioRelationGroup = (RadioGroup) View.inflate(this, R.layout.profedit_ish_otnoshenkrel, null);

            final RadioButton relateButton1 = radioRelationGroup.findViewById(R.id.ish_otnoshenkrel1);
            relateButton1.setText(genderTexts.byGender(profilePol, "Верующего", "Верующую"));

            final RadioButton relateButton2 = radioRelationGroup.findViewById(R.id.ish_otnoshenkrel2);
            relateButton2.setText(genderTexts.byGender(profilePol, "Верующего и соблюдающего", "Верующую и соблюдающую"));

            // Only 1 and 2 select a button in code.
            switch (relationAttitude) {
                case 1:
                    relateButton1.setChecked(true);
                    break;
                case 2:
                    relateButton2.setChecked(true);
                    break;
            }

            // ish_otnoshenkrel0 maps back to 0; other ids leave relationAttitude unchanged.
            radioRelationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    edited = true;
                    if (checkedId == R.id.ish_otnoshenkrel0) {
                        relationAttitude = 0;
                    } else if (checkedId == R.id.ish_otnoshenkrel1) {
                        relationAttitude = 1;
                    } else if (checkedId == R.id.ish_otnoshenkrel2) {
                        relationAttitude = 2;
                    }
                }
            });

            layoutRelation.addView(radioRelationGroup);

            // Only childrenRadio1 gets a wording picked by profilePol; childrenRadio2 keeps its
            // layout text.
            final LinearLayout layoutChildren = findViewById(R.id.layout_profedit_ish_deti);
            RadioGroup radioChildrenGroup = (RadioGroup) View.inflate(this, R.layout.profedit_ish_deti, null);

            RadioButton childrenRadio1 = radioChildrenGroup.findViewById(R.id.ish_deti1);
            childrenRadio1.setText(genderTexts.byGender(profilePol, "Чтобы был без детей", "Чтобы была без детей"));

            RadioButton childrenRadio2 = radioChildrenGroup.findViewById(R.id.ish_deti2);

            // Only 1 and 2 select a button in code.
            switch (hasChildren) {
                case 1:
                    childrenRadio1.setChecked(true);
                    break;
                case 2:
                    childrenRadio2.setChecked(true);
                    break;
            }

            radioChildrenGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    edited = true;
                    if (checkedId == R.id.ish_deti0) {
                        hasChildren = 0;
                    } else if (checkedId == R.id.ish_deti1) {
                        hasChildren = 1;
                    } else if (checkedId == R.id.ish_deti2) {
                        hasChildren = 2;
                    }
                }
            });

            layoutChildren.addView(radioChildrenGroup);

            textField = findViewById(R.id.profedit_ish_text);

            // An empty text from the server leaves the field with its layout content.
            if (aboutText != null && !aboutText.equals(""))
                textField.setText(aboutText);

            // Обработчик редактирования полей ввода текста
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Copies the whole current text on every change, so aboutText never falls
                    // behind what is typed.
                    aboutText = s.toString();
                    edited = true;;
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            // Attached after setText above, so loading the saved text does not count as an edit.
            textField.addTextChangedListener(textWatcher);

            // Cleared only after every control is built; from here on load replies are ignored and
            // failures use dialogs instead of the load button.
            firstLoad = false;

            // The form is revealed only once fully built, so the user never edits a half-filled
            // screen.
            scrollView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Intercepts back navigation (the hardware key, the toolbar home button and a save with no
     * edits) so unsaved edits are not lost silently.
     */
    @Override
    public void onBackPressed() {
        // With no edits, the screen closes normally without a result.
        if (!edited) {
            super.onBackPressed();
        } else {
            // With edits while paused, the press does nothing, because no dialog can be shown.
            if (resumed) {
                new MessageDialog.DialogBuilder(ProfEditIshActivity.this)
                        .title("Не сохранены изменения")
                        .content("Вы уверены что не хотите сохранить внесенные изменения?")
                        .positiveText("Сохранить")
                        .negativeText("Не сохранять")
                        .cancelable(true)
                        .callback(new MessageDialog.DialogCallback() {
                            @Override
                            public void onPositive(MessageDialog dialog) {
                                // Saves; a saved reply then closes the screen through
                                // applyProfile, while a failure keeps it open with the edits.
                                sendRequest(1, 0);
                            }
                            @Override
                            public void onNegative(MessageDialog dialog) {
                                dialog.dismiss();
                                // Clearing edited first makes the recursive call below take the
                                // plain back path and close the screen.
                                edited = false;
                                onBackPressed();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Sets up the toolbar and status bar, then builds the API client and views, then starts the
     * first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profedit_ish);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Анкета");
        toolbar.setSubtitle("Познакомлюсь");

        StatusBarHelper statusBar = new StatusBarHelper(this);
        statusBar.setStatusBarTintEnabled(true);
        statusBar.setNavigationBarTintEnabled(true);
        statusBar.setTintColor(getResources().getColor(R.color.colorStatusbar));

        // initViews must come before sendRequest, since the request callbacks use apiClient,
        // progressBar and loadButton.
        initViews();

        // First load with attempt 0; the form appears when applyProfile handles its reply.
        sendRequest(0,0);
    }

    /**
     * Inflates the profedit menu, which holds the save action handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profedit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save sends only when something changed; otherwise it behaves like back, which then
        // closes at once because edited is false.
        switch (item.getItemId()) {
            case R.id.save:
                if (edited) {
                    sendRequest(1, 0);
                } else {
                    onBackPressed();
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Returns the superclass result for every item, including the ones handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Going to the background cancels every running request through ApiClient, so no reply is
     * handled while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling a first load leaves firstLoad true, which lets onResume start it again.
        apiClient.cancelRequests();

        // Marks the activity as paused, so dialogs and the save progress dialog are not shown
        // until onResume.
        resumed = false;
    }

    /**
     * Re-enables dialogs after a pause and, when needed, repeats the first load.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A first load cancelled by onPause is started again when the activity returns.
        if (firstLoad && !resumed)
            sendRequest(0, 0);

        // Set after the check so the check still sees the paused state from onPause.
        resumed = true;
    }
}
