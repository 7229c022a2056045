/*
 * Screen for editing who may write to the user: it loads the stored filter from my_filter_pm.php,
 * binds it to checkboxes, a radio group and an age range slider, and posts it back on save or
 * clears it on take-off. Requests go through sendFilter, whose FilterResponseHandler calls back
 * into bindFilter and reads or sets the shared fields firstLoad, resumed, retrying,
 * progressDialog, client and prefs. initViews must run before the first sendFilter, since the
 * handler uses the client, the progress bar and the load button. The changed flag, raised by any
 * control listener, makes back navigation ask whether to save first.
 */
package ru.obrivik.web;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import app.util.StatusBarHelper;
import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.Utils.RangeSeekBar;

import api.ApiClient;
import dialog.MessageDialog;

public class FilterMsgActivity extends AppCompatActivity {

    Toolbar toolbar;

    SharedPreferences prefs;
    /**
     * Both are created in initViews; FilterResponseHandler replaces prefs after storing a new
     * token and uses client to cancel requests.
     */
    ApiClient client;
    /**
     * Progress dialog of a running save or take-off; FilterResponseHandler.onStart sets it only
     * while resumed, and it is set back to null whenever it is dismissed.
     */
    MessageDialog progressDialog;

    ProgressBar progressBar;
    /**
     * Hidden when the initial load starts and shown again when that load fails for lack of
     * network; pressing it repeats the load.
     */
    Button firstLoadButton;
    private Button saveButton, takeOffButton;
    private ScrollView contentScroll;
    /**
     * True until bindFilter has filled the controls once; after that, replies leave the controls
     * untouched, and the handler uses it to tell the initial load from later requests.
     */
    boolean firstLoad = true;
    /**
     * False between onPause and onResume; every dialog this screen or its handler builds is shown
     * only while it is true.
     */
    boolean resumed = true;
    /**
     * Raised by any control listener; onBackPressed asks to save while it is set.
     */
    private boolean changed = false;
    /**
     * Values sent on save. An age of 0 means that side of the slider sits at its end of the 16 to
     * 60 range; regionOnly, photoOnly and veraOnly are 0 or 1, and listOnly is 0, 1 or 2.
     */
    private int
            ageMin = 0,
            ageMax = 0,
            regionOnly = 0,
            listOnly = 0,
            photoOnly = 0,
            veraOnly = 0;
    /**
     * Goal codes as a string of digit characters, e.g. "12" when both goal boxes are ticked; the
     * order follows the order of ticking.
     */
    private String goals = "";
    private RequestParams requestParams;
    /**
     * Kept on the activity because each retry builds a new FilterResponseHandler, so a 401 is
     * resent only once across handlers.
     */
    boolean retrying = false;

    /**
     * Action i is 0 for a load, 1 for a save and 2 for a take-off; retryCount goes straight to
     * client.request and is 0 from the buttons and 1 for the handler's single 401 retry.
     */
    public void sendFilter(final int i, final int retryCount) {
        // A new RequestParams on each call; a load (i = 0) gets no parameters at all, not even a
        // task.
        requestParams = new RequestParams();
        if (i == 1) {
            requestParams.put("task", "save");
            // Ages go out as stored, so 0 is sent for a side left at the slider's end.
            requestParams.put("filter_vozrastot", ageMin);
            requestParams.put("filter_vozrastdo", ageMax);
            requestParams.put("filter_region", regionOnly);
            requestParams.put("filter_cel", goals);
            requestParams.put("list_only", listOnly);
            requestParams.put("photo_only", photoOnly);
            requestParams.put("vera_only", veraOnly);
        } else if (i == 2) {
            requestParams.put("task", "take_off");
        }
        // The handler keeps i so its callbacks can tell a load from a save or take-off.
        client.request(retryCount, "my_filter_pm.php", requestParams, new FilterResponseHandler(this, i));
    }

    /**
     * Must run before sendFilter, which needs client, and before any reply arrives, since the
     * handler touches progressBar and firstLoadButton.
     */
    public void initViews() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        client = new ApiClient(this, prefs);

        progressBar = findViewById(R.id.progressBar);
        contentScroll = findViewById(R.id.content);

        firstLoadButton = findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFilter(0, 0);
            }
        });

        saveButton = findViewById(R.id.btn_filter_save);
        saveButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFilter(1, 0);
            }
        });

        takeOffButton = findViewById(R.id.btn_filter_takeoff);
        takeOffButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFilter(2, 0);
            }
        });

    }

    /**
     * Copies the filter from a reply into the fields and controls, but only on the first call;
     * later calls do nothing. Each control gets its stored value before its listener is attached,
     * so binding never sets changed.
     */
    public void bindFilter(JSONObject jFilter) {
        if (firstLoad) {
            JSONObject jObjectFilter;
            int listNum = 0, filterActive = 0;

            //получение данных
            try {
                jObjectFilter = jFilter;

                // A missing or null key keeps the field's current value, which on a first load is
                // 0 or the empty string.
                if (!jObjectFilter.isNull("filter_cel"))
                    goals = jObjectFilter.getString("filter_cel");
                if (!jObjectFilter.isNull("filter_v_ot"))
                    ageMin = jObjectFilter.getInt("filter_v_ot");
                if (!jObjectFilter.isNull("filter_v_do"))
                    ageMax = jObjectFilter.getInt("filter_v_do");
                if (!jObjectFilter.isNull("filter_region_only"))
                    regionOnly = jObjectFilter.getInt("filter_region_only");
                if (!jObjectFilter.isNull("filter_list_only"))
                    listOnly = jObjectFilter.getInt("filter_list_only");
                if (!jObjectFilter.isNull("filter_photo_only"))
                    photoOnly = jObjectFilter.getInt("filter_photo_only");
                if (!jObjectFilter.isNull("filter_vera_only"))
                    veraOnly = jObjectFilter.getInt("filter_vera_only");
                if (!jObjectFilter.isNull("filter_active"))
                    filterActive = jObjectFilter.getInt("filter_active");
                if (!jObjectFilter.isNull("list_num"))
                    listNum = jObjectFilter.getInt("list_num");

            } catch (JSONException e) {
                // A parse error keeps the values read so far, and the controls are still bound
                // from them.
                AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
            }

            //Состояния целей общения при загрузке
            final CheckBox checkObshen = findViewById(R.id.checkbox_filter_cel_obshen);
            final CheckBox checkSeroTn = findViewById(R.id.checkbox_filter_cel_serotn);
            // Codes are matched as substrings, so "21" ticks both boxes just as "12" does.
            if (goals.contains("1"))
                checkObshen.setChecked(true);
            if (goals.contains("2"))
                checkSeroTn.setChecked(true);
            //Слушаем для Цели общения
            checkObshen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    changed = true;
                    // A tick appends the digit once and an untick removes every copy, e.g. goals
                    // "12": untick gives "2", tick again gives "21".
                    if (goals.contains("1")) {
                        //убираем значение из строки если checkbox-ный чек снят
                        if (!isChecked)
                            goals = goals.replace("1", "");
                    } else {
                        //добавляем если отмечен
                        if (isChecked)
                            goals = goals + "1";
                    }
                }
            });
            //Для серьезных отношений
            checkSeroTn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    changed = true;
                    if (goals.contains("2")) {
                        if (!isChecked)
                            goals = goals.replace("2", "");
                    } else {
                        if (isChecked)
                            goals = goals + "2";
                    }
                }
            });

            //диапазон возраста
            final RangeSeekBar<Integer> ageRange = findViewById(R.id.seek_filter_vozrast);
            ageRange.setRangeValues(16, 60); //установим границы
            // A stored 0 leaves that thumb where the slider puts it; any other value selects that
            // age.
            if (ageMin != 0)
                ageRange.setSelectedMinValue(ageMin); //установим левое значение
            if (ageMax != 0)
                ageRange.setSelectedMaxValue(ageMax); //установим правое значение
            ageRange.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeChangeListener<Integer>() {
                @Override
                public void onRangeChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                    changed = true;
                    // отрабатывает изменения
                    if (!minValue.equals(ageRange.getAbsoluteMinValue()))
                        ageMin = Integer.parseInt(minValue.toString());
                    else ageMin = 0;
                    if (!maxValue.equals(ageRange.getAbsoluteMaxValue()))
                        ageMax = Integer.parseInt(maxValue.toString());
                    else ageMax = 0;
                }
            });

            //только в своем регионе
            final CheckBox checkRegion = findViewById(R.id.checkbox_filter_region);
            if (regionOnly != 0)
                checkRegion.setChecked(true);
            checkRegion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    changed = true;
                    // A tick stores 1 and an untick stores 0; the same mapping is used for the
                    // photo and vera boxes.
                    regionOnly = !isChecked ? 0 : 1;
                }
            });

            //радиогруппа
            if (listOnly == 0)
                ((RadioButton) findViewById(R.id.radio_filter_listonly0)).setChecked(true);
            else if (listOnly == 1)
                ((RadioButton) findViewById(R.id.radio_filter_listonly1)).setChecked(true);
            else if (listOnly == 2)
                ((RadioButton) findViewById(R.id.radio_filter_listonly2)).setChecked(true);
            ((RadioGroup) findViewById(R.id.radiogroup_filter_listonly)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    changed = true;
                    // Maps the checked radio back to 0, 1 or 2; any other id leaves listOnly
                    // unchanged.
                    if (checkedId == R.id.radio_filter_listonly0) listOnly = 0;
                    else if (checkedId == R.id.radio_filter_listonly1) listOnly = 1;
                    else if (checkedId == R.id.radio_filter_listonly2) listOnly = 2;
                }
            });

            //только с фото
            final CheckBox checkPhoto = findViewById(R.id.checkbox_filter_photoonly);
            if (photoOnly != 0)
                checkPhoto.setChecked(true);
            checkPhoto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    changed = true;
                    photoOnly = !isChecked ? 0 : 1;
                }
            });

            //только с вера-балом
            final CheckBox checkVera = findViewById(R.id.checkbox_filter_veraonly);
            if (veraOnly != 0)
                checkVera.setChecked(true);
            checkVera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    changed = true;
                    veraOnly = !isChecked ? 0 : 1;
                }
            });


            // With a positive count, the second radio's label is rebuilt from HTML with the number
            // of people and a noun form chosen by AppUtils.plural for that number, shown in a
            // separate font colour.
            if (listNum > 0)
                ((RadioButton) findViewById(R.id.radio_filter_listonly1)).setText(Html.fromHtml(
                        "Могут писать только из моего списка «Возможных» <font color=\"#808080\">(" +
                                listNum + AppUtils.plural(listNum, " человек", " человека", " человек") +
                                ")</font>")
                );

            // filterActive 0 hides the take-off button and shows the off status; any other value
            // shows take-off, relabels the save button and shows the on status.
            if (filterActive == 0) {
                takeOffButton.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.txt_filter_status)).setText(Html.fromHtml("Фильтр <i>выключен</i>"));
            } else {
                takeOffButton.setVisibility(View.VISIBLE);
                saveButton.setText("Сохранить");
                ((TextView) findViewById(R.id.txt_filter_status)).setText(Html.fromHtml("Фильтр <b>включен</b>"));
            }

            // Cleared only after every control is bound, and the content is shown only after that.
            firstLoad = false;
            contentScroll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // With no changes, back closes the screen as usual. With changes, a dialog offers to save;
        // while paused, the press does nothing.
        if (!changed) {
            super.onBackPressed();
        } else {
            if (resumed) {
                new MessageDialog.DialogBuilder(this)
                        .title("Не сохранены изменения")
                        .content("Вы уверены что не хотите сохранить внесенные изменения?")
                        .positiveText("Сохранить")
                        .negativeText("Не сохранять")
                        .cancelable(true)
                        .callback(new MessageDialog.DialogCallback() {
                            @Override
                            public void onNegative(MessageDialog d) {
                                // changed is cleared first so the repeated onBackPressed takes the
                                // default path and closes the screen.
                                changed = false;

                                d.dismiss();
                                onBackPressed();
                            }

                            @Override
                            public void onPositive(MessageDialog d) {
                                // Saves. The response handler closes the screen when the site
                                // has taken the save.
                                sendFilter(1, 0);
                            }
                        })
                        .show();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_msg);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Фильтр");
        getSupportActionBar().setSubtitle("Кто может писать Вам? ");

        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));

        // initViews comes first: sendFilter needs client, and the load's onStart hides
        // firstLoadButton and shows progressBar.
        initViews();
        sendFilter(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's home button goes through onBackPressed, so unsaved changes get the same
        // prompt.
        if (item.getItemId() == android.R.id.home)
            this.onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending requests are cancelled whenever the screen leaves the foreground.
        client.cancelRequests();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The toolbar colour is set again on each return to the screen.
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorToolbar));
    }
}
