/*
 * Screen for viewing and editing a people-search filter that is kept on the site. onCreate loads
 * the current filter with sendSearch(0, …), and the reply reaches handleSearchResponse through
 * SearchResponseHandler. On that first load it fills the fields and builds every input, with
 * listeners that write edits back into the fields and set hasChanges. Picking a full-search option
 * in a spinner sends action 2, whose reply replaces that block's options and redraws it through
 * renderFullBlock. Saving sends action 1 with all fields, and while the screen is resumed the
 * handler closes it once the site returns status 200.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.RequestParams;

import app.util.AppUtils;
import app.util.StatusBarHelper;

import app.adapter.AutocompleteAdapter;

import model.FilterOption;
import model.FullFilterBlock;
import model.ProgramItem;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.Utils.RangeSeekBar;
import ru.obrivik.web.view.DelayAutoCompleteTextView;

import dialog.MessageDialog;

/**
 * Filter state lives in plain fields: UI listeners write them and sendSearch(1, …) reads them.
 * SearchResponseHandler reads and sets firstLoad, resumed, retryPending, prefs, requestClient,
 * progressBar, firstLoadButton and progressDialog directly, so those stay package-visible.
 */
public class FilterSearchActivity extends AppCompatActivity {
    /**
     * firstLoad stays true until the first filter reply has built the form, and while it is true
     * the handler toggles progressBar and firstLoadButton. resumed follows onResume and onPause
     * and gates every dialog and the close after a save. retryPending is true while one resend
     * after a 401 is outstanding.
     */
    boolean firstLoad = true, resumed = true, retryPending = false;
    /**
     * Set by the edit listeners and cleared by the discard button; onBackPressed and the save menu
     * item check it to choose between prompting, sending and leaving.
     */
    private boolean hasChanges = false;
    private RequestParams requestParams;
    /**
     * Values exactly as posted on save. The flag fields hold 0 or 1, and ageFrom and ageTo hold 0
     * when the age slider sits at that end, so 0 means no bound was chosen.
     */
    private int ageFrom = 0, ageTo = 0, region = 0, hideBlack = 0, hideViewed = 0, ageOnly = 0, photoOnly = 0, singleProgram = 0;
    /**
     * goal and gender hold one digit per checked box, in the order the boxes were checked; for
     * example goal is "21" after ticking the second goal box and then the first. searchScript is
     * chosen once in onCreate.
     */
    private String goal = "", gender = "", city = "", searchScript;
    private int spareInt0 = 0, spareInt1 = 0;
    private String spareText0 = "", spareText1 = "", spareText2 = "", spareText3 = "", spareText4 = "", spareText5 = "", spareText6 = "", spareText7 = "", spareText8 = "", spareText9 = "", spareText10 = "", spareText11 = "", spareText12 = "", spareText13 = "", spareText14 = "", spareText15 = "", spareText16 = "", spareText17 = "", spareText18 = "", spareText19 = "", spareText20 = "", spareText21 = "", spareText22 = "", spareText23 = "", spareText24 = "";
    /**
     * interestsList and worksList mirror the chips in interestsFlow and worksFlow. programIds
     * holds, as strings, the ids of checked programs, events and places, or of the single program;
     * all three lists are posted as arrays on save.
     */
    private List<String> interestsList = new ArrayList<>(), worksList = new ArrayList<>(), programIds = new ArrayList<>();
    /**
     * Text currently typed in the interest and work inputs, posted alongside the chip lists even
     * when no suggestion was picked.
     */
    private String worksText = "", interestsText = "";
    Toolbar toolbar;
    SharedPreferences prefs;
    ApiClient requestClient;
    ProgressBar progressBar;
    Button firstLoadButton;
    /**
     * Created by SearchResponseHandler.onStart for a save while resumed, and dismissed and set
     * back to null in its onFinish.
     */
    MessageDialog progressDialog;
    private Button showFullSearchButton;
    private LinearLayout fullSearchLayout;
    private ScrollView contentScroll;
    private DelayAutoCompleteTextView cityInput, interestInput, workInput;
    private FlowLayout interestsFlow, worksFlow, programsFlow, eventsFlow, placesFlow;
    /**
     * One block per filter_full0 to filter_full5 key in the first reply, in key order, so a
     * missing key shifts later blocks down. The list index, not the block id, picks the spinner,
     * layout and button ids, and it is the number sent as full_id and in the filter_full<index>
     * save keys.
     */
    private List<FullFilterBlock> fullFilters = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_search);
        // Below Android O the screen is locked to portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A from_activity extra of 0, or none, saves through search_people.php. Any other value
        // saves through location_people.php, and in that case initViews also hides the city
        // fields.
        if (getIntent().getIntExtra("from_activity", 0) == 0)
            searchScript = "search_people.php";
        else
            searchScript = "location_people.php";

        toolbar = (Toolbar) findViewById(R.id.toolbar); //Инициализация тулбара
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null)); // кнопка назад
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Фильтр");
        getSupportActionBar().setSubtitle("Ручной поиск");
        StatusBarHelper statusBar = new StatusBarHelper(this);
        statusBar.setNavigationBarTintEnabled(true);
        statusBar.setStatusBarTintEnabled(true);
        statusBar.setTintColor(getResources().getColor(R.color.colorStatusbar));

        // initViews must run first: it creates requestClient, which sendSearch uses, and wires the
        // views that the first-load reply fills.
        initViews();
        // Action 0 posts no parameters, and because firstLoad is still true the reply builds the
        // whole form.
        sendSearch(0, 0, 0, ""); //Загрузка данных
    }

    /**
     * Builds the parameters for one action and posts them with requestClient. Action 1 saves every
     * filter field to searchScript, action 2 asks search_filter_full.php for the options of block
     * value0 under the title value1, and any other action loads search_filter.php with no
     * parameters. The new SearchResponseHandler keeps action, value0 and value1, so a 401 resend
     * or the retry dialog repeats the same request. retry is passed to the client unchanged and is
     * 1 only on the 401 resend.
     */
    final void sendSearch(final int action, int retry, final int value0, final String value1) {
        String script = "";
        // A fresh RequestParams on each call, so keys from an earlier action are never posted with
        // the next one.
        requestParams = new RequestParams();
        if (action == 1) { //Если отправка фильтра
            script = searchScript;
            requestParams.put("task", "dosearch");
            requestParams.put("setfltr", "1");
            requestParams.put("filter_vozrastot", ageFrom);
            requestParams.put("filter_vozrastdo", ageTo);
            requestParams.put("filter_region", region);
            requestParams.put("filter_cel", goal);
            requestParams.put("filter_pol", gender);
            requestParams.put("filter_city", city);
            requestParams.put("filter_hideblack", hideBlack);
            requestParams.put("filter_hideview", hideViewed);
            requestParams.put("filter_ageonly", ageOnly);
            requestParams.put("filter_photonly", photoOnly);
            requestParams.put("single", singleProgram);
            // Blocks whose options are null, because they were never loaded or were reset, post
            // nothing.
            for (int i = 0; i < fullFilters.size(); i++) {
                if (fullFilters.get(i).options != null) {
                    List<String> answers = new ArrayList<>();
                    String answer = "";
                    // Keys of checked checkbox options are concatenated without a separator, and
                    // numeric option values are collected. For example, checked keys "1" and "3"
                    // give "13", and values 18 and 25 give ["18", "25"].
                    for (int j = 0; j < fullFilters.get(i).options.size(); j++) {
                        if (fullFilters.get(i).options.get(j).type.equals("checkbox")) {
                            if (fullFilters.get(i).options.get(j).checked)
                                answer += fullFilters.get(i).options.get(j).key;
                        } else if (fullFilters.get(i).options.get(j).type.equals("edittext"))
                            answers.add(Integer.toString(fullFilters.get(i).options.get(j).value));
                    }
                    // A non-empty checkbox answer wins, so numeric values in the same block are
                    // dropped. Numeric values are joined with "|" (for example "18|25"), and a
                    // block with neither posts no key. Each posted key carries a two-item array of
                    // the block title and the answer.
                    if (!answer.equals(""))
                        requestParams.put("filter_full" + i, new String[]{fullFilters.get(i).title, answer});
                    else if (answers.size() > 0)
                        requestParams.put("filter_full" + i, new String[]{fullFilters.get(i).title, TextUtils.join("|", answers)});
                    AppUtils.log("answer json", answers.toString());
                }
            }
            // Typed but unpicked text goes out next to the confirmed chip lists.
            requestParams.put("interesses_text", interestsText);
            requestParams.put("interesses", interestsList);
            requestParams.put("works_text", worksText);
            requestParams.put("works", worksList);
            // Holds the single program id in single mode, otherwise the ids of checked programs,
            // events and places.
            requestParams.put("programs", programIds);
        } else if (action == 2) { //Если запрос опции
            // The reply carries full_block_info and filter_full_num and is handled at the top of
            // handleSearchResponse, where filter_full_num indexes fullFilters.
            script = "js/ajax/search_filter_full.php";
            requestParams.put("full_id", value0);
            requestParams.put("to_value", value1);
        } else { //Первая загрузка
            script = "search_filter.php";
        }
        AppUtils.log("params json", requestParams.toString());
        requestClient.request(retry, script, requestParams, new SearchResponseHandler(this, action, value0, value1)); //Отправка запроса
    }

    public void initViews() {
        // These default preferences are what SearchResponseHandler writes the new token and the
        // needUpdate flag into.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // requestClient is created here, so onPause, which cancels its requests, relies on
        // onCreate having reached initViews.
        requestClient = new ApiClient(this, prefs);
        progressBar = findViewById(R.id.progressBar);
        contentScroll = findViewById(R.id.content);
        firstLoadButton = findViewById(R.id.btn_first_load);
        // Shown by SearchResponseHandler.onFailure when the first load finds no network; a tap
        // repeats the first load.
        firstLoadButton.setOnClickListener(new View.OnClickListener() { //кнопка повтора сетевой операции
            @Override
            public void onClick(View v) {
                sendSearch(0, 0, 0, "");
            }
        });
        showFullSearchButton = findViewById(R.id.button_show_fullsearch);
        fullSearchLayout = findViewById(R.id.layout_fullsearch);
        interestsFlow = findViewById(R.id.flow_search_interes);
        worksFlow = findViewById(R.id.flow_search_works);
        programsFlow = findViewById(R.id.flow_search_programs);
        eventsFlow = findViewById(R.id.flow_search_events);
        placesFlow = findViewById(R.id.flow_search_places);
        // Reveals the full-search section and hides its own button. handleSearchResponse does the
        // same when the reply reports search_full_detect above 0.
        showFullSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullSearchLayout.setVisibility(View.VISIBLE);
                showFullSearchButton.setVisibility(View.GONE);
            }
        });

        cityInput = (DelayAutoCompleteTextView) findViewById(R.id.autoCompleteCity); //поле города
        // Suggestions are requested from the second typed character. Each adapter is given a query
        // URL prefix and the name of the JSON list to read.
        cityInput.setThreshold(2);
        cityInput.setAdapter(new AutocompleteAdapter(this, R.layout.item_autocompleteinteres, new String[]{
                ApiClient.siteUrl() + "js/ajax/search_city.php" + "?city_title=", "city_list"}));
        cityInput.setLoadingIndicator((ProgressBar) findViewById(R.id.progress_autocomp));
        cityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View arg1, int pos, long id) {
                // Only the field text is set here; the value reaches city through the TextWatcher
                // attached in handleSearchResponse.
                String city = (String) adapterView.getItemAtPosition(pos);
                cityInput.setText(city);
            }
        });

        interestInput = (DelayAutoCompleteTextView) findViewById(R.id.autoCompleteInteres);
        interestInput.setThreshold(2);
        interestInput.setAdapter(new AutocompleteAdapter(this, R.layout.item_autocompleteinteres, new String[]{
                ApiClient.siteUrl() + "js/ajax/interes_search.php" + "?type=filter&interes_title=", "interes_list"}));
        interestInput.setLoadingIndicator((ProgressBar) findViewById(R.id.progress_autocompI));
        interestInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View arg1, int pos, long id) {
                // At most 10 chips: with 10 already in the list, a pick only shows a toast. Chips
                // restored from the first reply count toward the 10.
                if (interestsList.size() < 10) {
                    final String interes = (String) adapterView.getItemAtPosition(pos);
                    final LinearLayout item = (LinearLayout) View.inflate(FilterSearchActivity.this, R.layout.item_grid_profile_interes, null);
                    final TextView interesText = item.findViewById(R.id.txt_profile_interes);
                    // The " x" suffix marks the chip as removable, and the tap handler strips " x"
                    // again to find the entry in interestsList.
                    interesText.setText(interes + " x");

                    interesText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            interestsFlow.removeView(item);
                            // indexOf finds the first equal entry, so with duplicate picks one tap
                            // removes one entry.
                            int index = interestsList.indexOf(((TextView) view).getText().toString().replace(" x", ""));
                            if (index >= 0)
                                interestsList.remove(index);
                        }
                    });

                    interestsFlow.addView(item);
                    interestsList.add(interes);
                    hasChanges = true;
                } else
                    Toast.makeText(getApplicationContext(), "Можно искать до 10 интересов", Toast.LENGTH_SHORT).show();
                // Runs in both branches, so the input is cleared after every pick. Once
                // handleSearchResponse has attached its TextWatcher, this also resets
                // interestsText to "" and sets hasChanges.
                interestInput.setText("");
            }
        });

        workInput = (DelayAutoCompleteTextView) findViewById(R.id.autoCompleteWorks);
        workInput.setThreshold(2);
        workInput.setAdapter(new AutocompleteAdapter(getApplicationContext(), R.layout.item_autocompleteinteres, new String[]{
                ApiClient.siteUrl() + "js/ajax/work_search.php" + "?work_title=", "work_list"}));
        workInput.setLoadingIndicator((ProgressBar) findViewById(R.id.progress_autocompW));
        workInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View arg1, int pos, long id) {
                // Same flow as interests, with its own cap of 10 on worksList.
                if (worksList.size() < 10) {
                    final String work = (String) adapterView.getItemAtPosition(pos);
                    final LinearLayout item = (LinearLayout) View.inflate(FilterSearchActivity.this, R.layout.item_grid_profile_interes, null);
                    final TextView workText = item.findViewById(R.id.txt_profile_interes);
                    workText.setText(work + " x");

                    workText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            worksFlow.removeView(item);
                            int index = worksList.indexOf(((TextView) view).getText().toString().replace(" x", ""));
                            if (index >= 0)
                                worksList.remove(index);
                        }
                    });

                    worksFlow.addView(item);
                    worksList.add(work);
                    hasChanges = true;
                } else
                    Toast.makeText(getApplicationContext(), "Можно искать до 10 профессий", Toast.LENGTH_SHORT).show();
                // As with interests, clearing also resets worksText through the TextWatcher once
                // that watcher is attached.
                workInput.setText("");
            }
        });

        // The city input is hidden whenever saves go to location_people.php, matching the choice
        // made in onCreate.
        if (getIntent().getIntExtra("from_activity", 0) != 0) { //скрываем поле города
            findViewById(R.id.txt_from_city).setVisibility(View.GONE);
            findViewById(R.id.lay_from_city).setVisibility(View.GONE);
        }
    }

    /**
     * Handles two kinds of reply. One with full_block_info answers action 2 and replaces the
     * options of one block. Any other reply is parsed only while firstLoad is true: it fills the
     * fields, builds all inputs with their listeners, then clears firstLoad and shows the content.
     * Later replies without full_block_info, such as a save reply, change nothing here.
     */
    public void handleSearchResponse(JSONObject response) {
        String fullOpt;
        List<String> fullOptions = new ArrayList<>();
        List<String> interes = new ArrayList<>();
        List<String> works = new ArrayList<>();
        // Parse results local to this call. The checkbox listeners built below also capture
        // programs, events and places and update their checked flags.
        ProgramItem filterProgramSingle = new ProgramItem();
        List<ProgramItem> programs = new ArrayList<>();
        List<ProgramItem> events = new ArrayList<>();
        List<ProgramItem> places = new ArrayList<>();

        if (!response.isNull("full_block_info")) {
            try {
                // filter_full_num is used directly as an index into fullFilters, which is the same
                // number sent as full_id.
                int fullNum = response.getInt("filter_full_num");
                if (fullFilters.get(fullNum) != null) {
                    JSONObject full = (JSONObject) response.get("full_block_info");
                    List<FilterOption> options = new ArrayList<>();
                    if (!full.isNull("desc")) {
                        JSONArray jOptions = (JSONArray) full.get("desc");
                        for (int k = 0; k < jOptions.length(); k++) {
                            JSONObject jOption = jOptions.getJSONObject(k);
                            FilterOption o = new FilterOption();
                            o.key = jOption.getString("key");
                            o.label = jOption.getString("option");
                            // An option with a value key becomes a numeric input, and any other
                            // option becomes a checkbox. Freshly fetched options start empty
                            // (value 0, unchecked), unlike first-load options, which keep their
                            // saved state.
                            String type = "checkbox";
                            if (!jOption.isNull("value")) {
                                type = "edittext";
                                o.value = 0;
                            } else
                                o.checked = false;
                            o.type = type;
                            options.add(o);
                        }
                    }
                    // Here id is set to the list index, while first-load blocks get their key
                    // number; title and options are replaced together.
                    fullFilters.get(fullNum).id = fullNum;
                    fullFilters.get(fullNum).title = full.getString("title");
                    fullFilters.get(fullNum).options = options;
                    // Rebuilds the block's views from the new options.
                    renderFullBlock(fullFilters.get(fullNum));
                }
            } catch (JSONException e) {
                // A parse error is only logged. Options are assigned to the block after the loop,
                // so an error while reading them leaves the block unchanged.
                AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
            }
        } else if (firstLoad) {
            // Both stay 0 when their keys are absent, which leaves the list note and the
            // full-search section as they are.
            int inListNum = 0;
            int fullSearchDetect = 0;
            try {
                // Each key overwrites its field only when present and not null, so absent keys
                // keep the defaults ("" or 0).
                if (!response.isNull("filter_cel"))
                    goal = response.getString("filter_cel");
                if (!response.isNull("filter_pol"))
                    gender = response.getString("filter_pol");
                if (!response.isNull("filter_v_ot"))
                    ageFrom = response.getInt("filter_v_ot");
                if (!response.isNull("filter_v_do"))
                    ageTo = response.getInt("filter_v_do");
                if (!response.isNull("filter_city"))
                    city = response.getString("filter_city");
                if (!response.isNull("filter_region"))
                    region = response.getInt("filter_region");
                if (!response.isNull("filter_hideblack"))
                    hideBlack = response.getInt("filter_hideblack");
                if (!response.isNull("filter_hideview"))
                    hideViewed = response.getInt("filter_hideview");
                if (!response.isNull("filter_ageonly"))
                    ageOnly = response.getInt("filter_ageonly");
                if (!response.isNull("filter_photonly"))
                    photoOnly = response.getInt("filter_photonly");

                if (!response.isNull("inlist_num"))
                    inListNum = response.getInt("inlist_num");
                if (!response.isNull("search_full_detect"))
                    fullSearchDetect = response.getInt("search_full_detect");

                //вид фильтра
                if (!response.isNull("filter_tmp"))
                    singleProgram = response.getInt("filter_tmp");
                // Read whatever the filter type, but shown only when filter_tmp is 1.
                if (!response.isNull("program_single_info")) {
                    JSONObject filterProgramJSON = response.getJSONObject("program_single_info");
                    filterProgramSingle.id = filterProgramJSON.getInt("program_id");
                    filterProgramSingle.title = filterProgramJSON.getString("program_title");
                    filterProgramSingle.type = filterProgramJSON.getInt("program_type");
                }

                //интересы
                if (!response.isNull("interesses")) {
                    // Saved interest and work names, which become chips further down.
                    JSONArray inter = (JSONArray) response.get("interesses");
                    for (int i = 0; i < inter.length(); i++)
                        interes.add(inter.getString(i));
                }
                //работы
                if (!response.isNull("works")) {
                    JSONArray wrk = (JSONArray) response.get("works");
                    for (int i = 0; i < wrk.length(); i++)
                        works.add(wrk.getString(i));
                }
                //программы события места
                if (!response.isNull("programs")) {
                    JSONArray jProgram = (JSONArray) response.get("programs");
                    for (int i = 0; i < jProgram.length(); i++) {
                        JSONObject jPrg = jProgram.getJSONObject(i);
                        ProgramItem prg = new ProgramItem();
                        prg.id = jPrg.getInt("program_id");
                        prg.title = jPrg.getString("program_title");
                        // An item counts as checked when filter_program_check has a non-null entry
                        // under its id as a string; for example, id 42 is checked if that object
                        // contains "42". Events and places use the same rule.
                        if (!response.isNull("filter_program_check") && !((JSONObject) response.get("filter_program_check")).isNull(String.valueOf(jPrg.getInt("program_id"))))
                            prg.checked = 1;
                        programs.add(prg);
                    }
                }
                if (!response.isNull("events")) {
                    JSONArray jEvents = (JSONArray) response.get("events");
                    for (int i = 0; i < jEvents.length(); i++) {
                        JSONObject jEvn = jEvents.getJSONObject(i);
                        ProgramItem evn = new ProgramItem();
                        evn.id = jEvn.getInt("program_id");
                        evn.title = jEvn.getString("program_title");
                        if (!response.isNull("filter_program_check") && !((JSONObject) response.get("filter_program_check")).isNull(String.valueOf(jEvn.getInt("program_id"))))
                            evn.checked = 1;
                        events.add(evn);
                    }
                }
                if (!response.isNull("places")) {
                    JSONArray jPlaces = (JSONArray) response.get("places");
                    for (int i = 0; i < jPlaces.length(); i++) {
                        JSONObject jPl = jPlaces.getJSONObject(i);
                        ProgramItem pl = new ProgramItem();
                        pl.id = jPl.getInt("program_id");
                        pl.title = jPl.getString("program_title");
                        if (!response.isNull("filter_program_check") && !((JSONObject) response.get("filter_program_check")).isNull(String.valueOf(jPl.getInt("program_id"))))
                            pl.checked = 1;
                        places.add(pl);
                    }
                }

                //варианты полного поиска
                if (!response.isNull("filter_full_options")) {
                    // The spinner entries shared by all six full-search spinners. Entry 0 acts as
                    // the empty choice, because picking it resets the block.
                    JSONArray options = (JSONArray) response.get("filter_full_options");
                    for (int i = 0; i < options.length(); i++) {
                        fullOpt = options.getString(i);
                        fullOptions.add(fullOpt);
                    }
                }
                // Reads filter_full0 to filter_full5. fb.id keeps the key number, while later code
                // uses the list position.
                for (int i = 0; i < 6; i++) {
                    if (!response.isNull("filter_full" + i)) {
                        JSONObject full = (JSONObject) response.get("filter_full" + i);
                        List<FilterOption> options = new ArrayList<>();
                        FullFilterBlock fb = new FullFilterBlock();
                        fb.id = i;
                        fb.title = full.getString("title");
                        if (!full.isNull("desc")) {
                            JSONArray jOptions = (JSONArray) full.get("desc");
                            for (int k = 0; k < jOptions.length(); k++) {
                                JSONObject jOption = jOptions.getJSONObject(k);
                                FilterOption o = new FilterOption();
                                o.key = jOption.getString("key");
                                o.label = jOption.getString("option");
                                String type = "checkbox";
                                if (!jOption.isNull("value")) {
                                    type = "edittext";
                                    // First-load options keep their saved state: a numeric value
                                    // as sent, and a checkbox checked only when its checked string
                                    // equals checked='checked' exactly.
                                    o.value = jOption.getInt("value");
                                } else
                                    o.checked = jOption.getString("checked").equals("checked='checked'");
                                o.type = type;
                                options.add(o);
                            }
                            // Without desc the options stay null, so renderFullBlock is not called
                            // for the block and sendSearch skips it.
                            fb.options = options;
                        }
                        fullFilters.add(fb);
                    }
                }
            } catch (JSONException e) {
                // On a parse error, everything read so far is kept and the UI below is still built
                // from it.
                AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
            }

            //отображаем вид фильтра
            if (singleProgram == 1) {
                // In single mode (filter_tmp 1), a banner names the program and opens a screen on
                // tap: EditActivity is not used; type 1 opens EventActivity, type 2 opens
                // PlaceActivity, and any other type opens ProgramActivity. The program, event and
                // place lists are not shown in this mode.
                if (filterProgramSingle.id != 0) {
                    TextView filterType = findViewById(R.id.txt_filter_program);
                    filterType.setVisibility(View.VISIBLE);
                    if (filterProgramSingle.type == 1) {
                        // htmlEncode stops markup in the title from being parsed by Html.fromHtml,
                        // so only the wrapping tags take effect.
                        filterType.setText(Html.fromHtml("Поиск по посетителям мероприятия<br><b>«" + TextUtils.htmlEncode(filterProgramSingle.title) + "»</b>"));
                        filterType.setBackground(AppUtils.getDrawable(this, R.drawable.style_event_fon));
                        filterType.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(FilterSearchActivity.this, EventActivity.class);
                                intent.putExtra("program_id", filterProgramSingle.id);
                                startActivity(intent);
                            }
                        });
                    } else if (filterProgramSingle.type == 2) {
                        filterType.setText(Html.fromHtml("Поиск по посетителям места<br><b>«" + TextUtils.htmlEncode(filterProgramSingle.title) + "»</b>"));
                        filterType.setBackground(AppUtils.getDrawable(this, R.drawable.style_place_fon));
                        filterType.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(FilterSearchActivity.this, PlaceActivity.class);
                                intent.putExtra("program_id", filterProgramSingle.id);
                                startActivity(intent);
                            }
                        });
                    } else {
                        filterType.setText(Html.fromHtml("Поиск по участникам программы<br><b>«" + TextUtils.htmlEncode(filterProgramSingle.title) + "»</b>"));
                        filterType.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(FilterSearchActivity.this, ProgramActivity.class);
                                intent.putExtra("program_id", filterProgramSingle.id);
                                startActivity(intent);
                            }
                        });
                    }
                }
                // In single mode this id is the only entry in programIds, since the program, event
                // and place checkboxes are not built.
                programIds.add(String.valueOf(filterProgramSingle.id));
            }
            //цель
            final CheckBox checkBoxGoal1 = findViewById(R.id.checkbox_filter_cel_obshen);
            // The first goal box stands for digit 1 and the second for digit 2. Both are restored
            // from goal before the listeners are attached, so restoring does not set hasChanges.
            final CheckBox checkBoxGoal2 = findViewById(R.id.checkbox_filter_cel_serotn);
            if (goal.contains("1"))
                checkBoxGoal1.setChecked(true);
            if (goal.contains("2"))
                checkBoxGoal2.setChecked(true);
            // Adds or removes this box's digit. Starting from "", ticking box 2 gives "2", ticking
            // box 1 then gives "21", and unticking box 2 leaves "1".
            checkBoxGoal1.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    hasChanges = true;
                    if (goal.contains("1")) {
                        if (!isChecked)
                            goal = goal.replace("1", "");
                    } else if (isChecked)
                        goal += "1";
                }
            });
            checkBoxGoal2.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    hasChanges = true;
                    if (goal.contains("2")) {
                        if (!isChecked)
                            goal = goal.replace("2", "");
                    } else if (isChecked)
                        goal += "2";
                }
            });
            //пол
            final CheckBox checkBoxGender1 = findViewById(R.id.checkbox_filter_pol_male);
            // Same scheme as goal, with digit 0 for the first box and digit 1 for the second.
            final CheckBox checkBoxGender2 = findViewById(R.id.checkbox_filter_pol_female);
            if (gender.contains("0"))
                checkBoxGender1.setChecked(true);
            if (gender.contains("1"))
                checkBoxGender2.setChecked(true);
            checkBoxGender1.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    hasChanges = true;
                    if (gender.contains("0")) {
                        if (!isChecked)
                            gender = gender.replace("0", "");
                    } else if (isChecked)
                        gender += "0";
                }
            });
            checkBoxGender2.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    hasChanges = true;
                    if (gender.contains("1")) {
                        if (!isChecked)
                            gender = gender.replace("1", "");
                    } else if (isChecked)
                        gender += "1";
                }
            });
            //возраст
            final RangeSeekBar ageSeekBar = (RangeSeekBar) findViewById(R.id.seek_filter_vozrast);
            // The slider spans 16 to 60, and a stored 0 leaves that thumb at its end.
            ageSeekBar.setRangeValues(16, 60);
            if (ageFrom != 0)
                ageSeekBar.setSelectedMinValue(ageFrom);
            if (ageTo != 0)
                ageSeekBar.setSelectedMaxValue(ageTo);

            ageSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeChangeListener() {
                @Override
                public void onRangeChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                    hasChanges = true;
                    // A thumb at the slider's end is stored as 0. Dragging the lower thumb to 16
                    // stores 0 and to 25 stores 25; the upper thumb at 60 stores 0.
                    if (!minValue.equals(ageSeekBar.getAbsoluteMinValue()))
                        ageFrom = Integer.parseInt(minValue.toString());
                    else
                        ageFrom = 0;
                    if (!maxValue.equals(ageSeekBar.getAbsoluteMaxValue()))
                        ageTo = Integer.parseInt(maxValue.toString());
                    else
                        ageTo = 0;
                }
            });
            //город
            if (!city.equals(""))
                cityInput.setText(city);
            // Attached after the saved city is written, so restoring it does not set hasChanges.
            // From then on, every change, typed or picked, copies the text into city.
            cityInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    city = charSequence.toString();
                    hasChanges = true;
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            //регион
            final CheckBox checkBoxRegion = findViewById(R.id.checkbox_filter_region);
            // Any non-zero region checks the box, and the listener then stores only 0 or 1.
            if (region != 0)
                checkBoxRegion.setChecked(true);
            checkBoxRegion.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    hasChanges = true;
                    if (!isChecked)
                        region = 0;
                    else
                        region = 1;
                }
            });
            //доп
            final CheckBox checkBoxHideBlack = findViewById(R.id.checkbox_filter_hideblack);
            final CheckBox checkBoxHideView = findViewById(R.id.checkbox_filter_hideview);
            final CheckBox checkBoxAgeOnly = findViewById(R.id.checkbox_filter_ageonly);
            final CheckBox checkBoxPhotoOnly = findViewById(R.id.checkbox_filter_photonly);
            // Only a value of exactly 1 checks each box, and the listeners store 0 or 1.
            if (hideBlack == 1)
                checkBoxHideBlack.setChecked(true);
            if (hideViewed == 1)
                checkBoxHideView.setChecked(true);
            if (ageOnly == 1)
                checkBoxAgeOnly.setChecked(true);
            if (photoOnly == 1)
                checkBoxPhotoOnly.setChecked(true);
            checkBoxHideBlack.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    hasChanges = true;
                    if (!isChecked)
                        hideBlack = 0;
                    else
                        hideBlack = 1;
                }
            });
            checkBoxHideView.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    hasChanges = true;
                    if (!isChecked)
                        hideViewed = 0;
                    else
                        hideViewed = 1;
                }
            });
            checkBoxAgeOnly.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    hasChanges = true;
                    if (!isChecked)
                        ageOnly = 0;
                    else
                        ageOnly = 1;
                }
            });
            checkBoxPhotoOnly.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    hasChanges = true;
                    if (!isChecked)
                        photoOnly = 0;
                    else
                        photoOnly = 1;
                }
            });
            //пометки
            if (inListNum > 0) {
                // checkBoxHideBlack's label gets the count, with a noun form chosen by
                // AppUtils.plural from three forms.
                checkBoxHideBlack.setText(Html.fromHtml("Скрывать из моего списка «не в моем вкусе» <font color=\"#808080\">(" + inListNum + AppUtils.plural(inListNum, " человек", " человека", " человек") + ")</font>"));
            }
            // Opens the full-search section as if its button had been pressed.
            if (fullSearchDetect > 0) {
                fullSearchLayout.setVisibility(View.VISIBLE);
                showFullSearchButton.setVisibility(View.GONE);
            }

            //интересы
            interestInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Every keystroke is kept, so the text can be posted even if no suggestion is
                    // picked.
                    interestsText = charSequence.toString();
                    hasChanges = true;
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            // Restored interests become chips with the same tap-to-remove handler, which also sets
            // hasChanges. They are added to interestsList in reply order and count toward the cap
            // of 10.
            if (interes.size() > 0) {
                for (int i = 0; i < interes.size(); i++) {
                    final LinearLayout item = (LinearLayout) View.inflate(this, R.layout.item_grid_profile_interes, null);
                    final TextView interesText = item.findViewById(R.id.txt_profile_interes);
                    interesText.setText(interes.get(i) + " x");

                    interesText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            interestsFlow.removeView(item);
                            int index = interestsList.indexOf(((TextView) view).getText().toString().replace(" x", ""));
                            if (index >= 0)
                                interestsList.remove(index);
                            hasChanges = true;
                        }
                    });

                    interestsFlow.addView(item);
                    interestsList.add(interes.get(i));
                }
            }

            //профессии
            workInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    worksText = charSequence.toString();
                    hasChanges = true;
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            // Restored works are handled the same way, with worksFlow and worksList.
            if (works.size() > 0) {
                for (int i = 0; i < works.size(); i++) {
                    final LinearLayout item = (LinearLayout) View.inflate(this, R.layout.item_grid_profile_interes, null);
                    final TextView interesText = item.findViewById(R.id.txt_profile_interes);
                    interesText.setText(works.get(i) + " x");

                    interesText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            worksFlow.removeView(item);
                            int index = worksList.indexOf(((TextView) view).getText().toString().replace(" x", ""));
                            if (index >= 0)
                                worksList.remove(index);
                            hasChanges = true;
                        }
                    });

                    worksFlow.addView(item);
                    worksList.add(works.get(i));
                }
            }

            //программы, события и места
            if (singleProgram != 1 && programs.size() > 0) {
                // Built only outside single mode and only when the reply listed programs; events
                // and places below follow the same pattern.
                LinearLayout layoutPrograms = findViewById(R.id.layout_filter_programs);
                layoutPrograms.setVisibility(View.VISIBLE);
                // Tint states are matched in order: checked gives red, and the empty state list
                // matches everything else and gives black.
                int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
                int[] colors = new int[]{Color.RED, getResources().getColor(R.color.black)};

                for (int i = 0; i < programs.size(); i++) {
                    // Items checked in the reply go into programIds right away, so an unchanged
                    // save still posts them.
                    if (programs.get(i).checked == 1)
                        programIds.add(String.valueOf(programs.get(i).id));
                    CheckBox programBox = new CheckBox(getApplicationContext());
                    programBox.setText(programs.get(i).title);
                    programBox.setTextSize(16);
                    programBox.setTextColor(getResources().getColor(R.color.black));
                    programBox.setHighlightColor(getResources().getColor(R.color.black));
                    programBox.setButtonTintList(new ColorStateList(states, colors));
                    programBox.setChecked(programs.get(i).checked == 1);
                    // The item is found by comparing titles with the box text, so the first item
                    // with an equal title is updated. Checking adds its id only if missing, and
                    // unchecking removes one occurrence.
                    programBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton bttn, boolean isChecked) {
                            hasChanges = true;
                            int index = -1;
                            for (int j = 0; j < programs.size(); j++) {
                                if (programs.get(j).title.equals(bttn.getText().toString())) {
                                    index = j;
                                    break;
                                }
                            }
                            if (index != -1) {
                                if (isChecked) {
                                    programs.get(index).checked = 1;
                                    if (!programIds.contains(String.valueOf(programs.get(index).id)))
                                        programIds.add(String.valueOf(programs.get(index).id));
                                } else {
                                    programs.get(index).checked = 0;
                                    programIds.remove(String.valueOf(programs.get(index).id));
                                }
                            }
                        }
                    });

                    programsFlow.addView(programBox);
                }
            }
            // Events use the same checkbox scheme and add their ids to the shared programIds.
            if (singleProgram != 1 && events.size() > 0) {
                LinearLayout layoutEvents = findViewById(R.id.layout_filter_events);
                layoutEvents.setVisibility(View.VISIBLE);
                int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
                int[] colors = new int[]{Color.RED, getResources().getColor(R.color.black)};

                for (int i = 0; i < events.size(); i++) {
                    if (events.get(i).checked == 1)
                        programIds.add(String.valueOf(events.get(i).id));
                    CheckBox programBox = new CheckBox(getApplicationContext());
                    programBox.setText(events.get(i).title);
                    programBox.setTextSize(16);
                    programBox.setTextColor(getResources().getColor(R.color.black));
                    programBox.setHighlightColor(getResources().getColor(R.color.black));
                    programBox.setButtonTintList(new ColorStateList(states, colors));
                    programBox.setChecked(events.get(i).checked == 1);
                    programBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton bttn, boolean isChecked) {
                            hasChanges = true;
                            int index = -1;
                            for (int j = 0; j < events.size(); j++) {
                                if (events.get(j).title.equals(bttn.getText().toString())) {
                                    index = j;
                                    break;
                                }
                            }
                            if (index != -1) {
                                if (isChecked) {
                                    events.get(index).checked = 1;
                                    if (!programIds.contains(String.valueOf(events.get(index).id)))
                                        programIds.add(String.valueOf(events.get(index).id));
                                } else {
                                    events.get(index).checked = 0;
                                    programIds.remove(String.valueOf(events.get(index).id));
                                }
                            }
                        }
                    });

                    eventsFlow.addView(programBox);
                }
            }
            // Places likewise add their ids to the shared programIds.
            if (singleProgram != 1 && places.size() > 0) {
                LinearLayout layoutPlaces = findViewById(R.id.layout_filter_places);
                layoutPlaces.setVisibility(View.VISIBLE);
                int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
                int[] colors = new int[]{Color.RED, getResources().getColor(R.color.black)};

                for (int i = 0; i < places.size(); i++) {
                    if (places.get(i).checked == 1)
                        programIds.add(String.valueOf(places.get(i).id));
                    CheckBox programBox = new CheckBox(getApplicationContext());
                    programBox.setText(places.get(i).title);
                    programBox.setTextSize(16);
                    programBox.setTextColor(getResources().getColor(R.color.black));
                    programBox.setHighlightColor(getResources().getColor(R.color.black));
                    programBox.setButtonTintList(new ColorStateList(states, colors));
                    programBox.setChecked(places.get(i).checked == 1);
                    programBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton bttn, boolean isChecked) {
                            hasChanges = true;
                            int index = -1;
                            for (int j = 0; j < places.size(); j++) {
                                if (places.get(j).title.equals(bttn.getText().toString())) {
                                    index = j;
                                    break;
                                }
                            }
                            if (index != -1) {
                                if (isChecked) {
                                    places.get(index).checked = 1;
                                    if (!programIds.contains(String.valueOf(places.get(index).id)))
                                        programIds.add(String.valueOf(places.get(index).id));
                                } else {
                                    places.get(index).checked = 0;
                                    programIds.remove(String.valueOf(places.get(index).id));
                                }
                            }
                        }
                    });

                    placesFlow.addView(programBox);
                }
            }

            //полный поиск
            final int s[] = {R.id.spinner_filter_full1, R.id.spinner_filter_full2, R.id.spinner_filter_full3, R.id.spinner_filter_full4, R.id.spinner_filter_full5, R.id.spinner_filter_full6};
            // s, l and b hold, per position, the ids of a spinner, its option layout and its clear
            // button. fullFilters has at most 6 entries, so every position has a set.
            final int l[] = {R.id.layout_filter_full1_desc, R.id.layout_filter_full2_desc, R.id.layout_filter_full3_desc, R.id.layout_filter_full4_desc, R.id.layout_filter_full5_desc, R.id.layout_filter_full6_desc};
            final int b[] = {R.id.imagebutton_filter_full1, R.id.imagebutton_filter_full2, R.id.imagebutton_filter_full3, R.id.imagebutton_filter_full4, R.id.imagebutton_filter_full5, R.id.imagebutton_filter_full6};
            for (int i = 0; i < fullFilters.size(); i++) {
                fullFilters.get(i).spinner = (Spinner) findViewById(s[i]);
                fullFilters.get(i).layout = (LinearLayout) findViewById(l[i]);
                fullFilters.get(i).button = (ImageButton) findViewById(b[i]);

                // Each spinner gets its own adapter over the shared fullOptions list.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, fullOptions);
                fullFilters.get(i).spinner.setAdapter(adapter);
                // A saved title not found among the options leaves the spinner on entry 0.
                int index = fullOptions.indexOf(fullFilters.get(i).title);
                if (index >= 0)
                    fullFilters.get(i).spinner.setSelection(index);
                // Android reports a spinner's initial selection through onItemSelected once the
                // listener is set. With selectionReady false, that first call only arms the flag,
                // so restoring a saved title sends no request and marks no change.
                fullFilters.get(i).selectionReady = false;

                // Copy of the loop index for the listeners, which use it to reach the block.
                final int position = i;
                fullFilters.get(i).spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                        String chose = parent.getItemAtPosition(pos).toString();
                        if (fullFilters.get(position).selectionReady) {
                            // Any entry but the first stores the title and asks the site for its
                            // options with action 2; the first entry clears the block instead.
                            if (!chose.equals(fullOptions.get(0))) {
                                fullFilters.get(position).title = chose;
                                sendSearch(2, 0, position, chose);
                            } else
                                resetFullFilter(fullFilters.get(position));
                            hasChanges = true;
                        }
                        // Set after the check, so only callbacks after the first act on the
                        // choice.
                        fullFilters.get(position).selectionReady = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                fullFilters.get(i).button.setOnClickListener(new ImageButton.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves the spinner back to the empty entry and clears the block's options
                        // and views.
                        fullFilters.get(position).spinner.setSelection(0);
                        resetFullFilter(fullFilters.get(position));
                        hasChanges = true;
                    }
                });

                // Blocks whose saved options came with the reply are drawn now; the rest wait for
                // a spinner choice.
                if (fullFilters.get(i).options != null && fullFilters.get(i).options.size() > 0)
                    renderFullBlock(fullFilters.get(i));
            }

            // From here on, replies without full_block_info skip this whole branch, and the
            // handler no longer touches progressBar.
            firstLoad = false;
            contentScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws one block: shows its clear button and layout, drops the old views, and adds a checkbox
     * or a numeric input per option, with listeners that write back into block.options.
     * block.button and block.layout must already be set, which happens in the first-load loop.
     */
    private void renderFullBlock(FullFilterBlock block) {
        block.button.setVisibility(View.VISIBLE);
        block.layout.setVisibility(View.VISIBLE);
        block.layout.removeAllViews();
        int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
        int[] colors = new int[]{Color.RED, getResources().getColor(R.color.black)};

        for (int k = 0; k < block.options.size(); k++) {
            if (block.options.get(k).type.equals("checkbox")) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = 10;
                CheckBox checkBox = new CheckBox(getApplicationContext());
                checkBox.setText(block.options.get(k).label);
                checkBox.setTextColor(getResources().getColor(R.color.black));
                checkBox.setHighlightColor(getResources().getColor(R.color.black));
                checkBox.setButtonTintList(new ColorStateList(states, colors));
                // The state is set before the listener is attached, so drawing does not set
                // hasChanges.
                checkBox.setChecked(block.options.get(k).checked);
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton bttn, boolean isChecked) {
                        hasChanges = true;
                        // The option is found by its label, so two options with one label both map
                        // to the first.
                        int index = -1;
                        for (int j = 0; j < block.options.size(); j++) {
                            if (block.options.get(j).label.equals(bttn.getText().toString())) {
                                index = j;
                                break;
                            }
                        }
                        if (index != -1)
                            block.options.get(index).checked = isChecked;
                    }
                });
                block.layout.addView(checkBox, params);
            } else {
                final EditText input = new EditText(getApplicationContext());
                input.setHint(block.options.get(k).label);
                // The view id is the option's position k. The text listener looks up the option
                // whose key equals that id plus 1, so the input at position 2 updates the option
                // with key "3"; with no such key nothing is stored.
                input.setId(k);
                input.setBackgroundTintList(new ColorStateList(states, colors));
                input.setHintTextColor(Color.GRAY);
                input.setHighlightColor(getResources().getColor(R.color.black));
                input.setTextColor(getResources().getColor(R.color.black));
                input.setSingleLine();
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                // A value of 0 shows an empty field, and an empty field stores 0, so blank and 0
                // mean the same.
                if (block.options.get(k).value != 0)
                    input.setText(Integer.toString(block.options.get(k).value));
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        int index = -1;
                        for (int j = 0; j < block.options.size(); j++) {
                            if (block.options.get(j).key.equals(Integer.toString(input.getId() + 1))) {
                                index = j;
                                break;
                            }
                        }
                        if (index != -1) {
                            try {
                                block.options.get(index).value = editable.toString().equals("") ? 0 : Integer.parseInt(editable.toString());
                            } catch (NumberFormatException e) {
                                // Text too long for an int keeps the previous value.
                                AppUtils.log("key", "Number out of range " + e.toString());
                            }
                        }
                        // Set on every edit, including one that stored nothing.
                        hasChanges = true;
                        AppUtils.log("key", block.options.get(0).key + "-" + Integer.toString(index) + "-" + Integer.toString(input.getId()));
                    }
                });

                block.layout.addView(input);
            }
        }
    }

    /**
     * Hides the clear button, removes the views and sets options to null so the block is skipped
     * on save. The title and the layout's visibility stay as they were.
     */
    private void resetFullFilter(FullFilterBlock fb) {
        fb.button.setVisibility(View.GONE);
        fb.layout.removeAllViews();
        fb.options = null;
    }

    @Override
    public void onBackPressed() {
        // With unsaved changes the user is asked, but only while resumed; without changes the
        // screen closes.
        if (hasChanges) {
            if (resumed) {
                new MessageDialog.DialogBuilder(FilterSearchActivity.this)
                        .title("Не сохранены изменения")
                        .content("Вы уверены что не хотите сохранить внесенные изменения?")
                        .positiveText("Сохранить")
                        .negativeText("Не сохранять")
                        .cancelable(true)
                        .callback(new MessageDialog.DialogCallback() {
                            @Override
                            public void onNegative(MessageDialog dialog) {
                                dialog.dismiss();
                                hasChanges = false;
                                // hasChanges is cleared first, so this call reaches
                                // super.onBackPressed instead of showing the dialog again.
                                onBackPressed();
                            }

                            @Override
                            public void onPositive(MessageDialog dialog) {
                                // The response handler closes the screen once the site has
                                // taken this save.
                                sendSearch(1, 0, 0, "");
                            }
                        })
                        .show();
            }
        } else
            super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels requests in flight. resumed false then stops late callbacks from showing dialogs
        // or closing the screen after a save.
        requestClient.cancelRequests();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The toolbar color is applied again on every resume.
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorToolbar));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The profedit menu provides the save item handled below.
        getMenuInflater().inflate(R.menu.profedit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.save:
                // Saving without changes goes back instead, and with hasChanges false,
                // onBackPressed closes at once.
                if (hasChanges)
                    sendSearch(1, 0, 0, "");
                else
                    onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
