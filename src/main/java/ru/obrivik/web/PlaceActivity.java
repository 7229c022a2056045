/*
 * Shows one program (a place) fetched from the server by its id, and lets the user join or leave
 * it. onCreate reads program_id from the launching intent, initPreferences creates the API client
 * and finds the container views, and loadPlace posts to place.php. Every 200 response goes to
 * showPlace, which parses the JSON and, on the first response only, inflates the three cards
 * through setupViews and fills in the texts and the user grid. The join and leave buttons call
 * loadPlace again with a task, and the task returned in the response decides which button and
 * member label are shown. The firstLoad, visible and retryPending flags coordinate lifecycle
 * reloads and a single retry after a 401.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.util.StatusBarHelper;
import app.util.AppUtils;

import app.adapter.ImageGridAdapter;

import model.UserItem2;

import api.ApiClient;

import dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.view.GridViewWrapCont;

public class PlaceActivity extends AppCompatActivity {

    /**
     * Read from the "program_id" extra, defaulting to 0 when it is absent, then sent as "id" with
     * every request and passed on to MainActivity.
     */
    public int programId;

    /**
     * Stays true until the first showPlace call. It gates the card inflation, the full-screen
     * progressBar and the reload in onResume.
     */
    private boolean firstLoad = true;

    private ApiClient api;
    private RequestParams requestParams;
    private ProgressBar progressBar;
    /**
     * Stays null until setupViews inflates the page layouts, which is why the request callbacks
     * null-check it.
     */
    private ProgressBar loadingBar;

    /**
     * Only a non-null error_message assigns this field, so once it is set the error panel appears
     * again on every later showPlace call.
     */
    private String errorMessage = "";

    private ScrollView scrollView;
    private CardView contentCard;
    private CardView infoCard;
    private CardView usersCard;

    private ImageGridAdapter usersAdapter;
    private GridViewWrapCont usersGrid;

    private Button addButton;
    private Button removeButton;
    private Button searchButton;
    private Button locationButton;

    /**
     * False from onPause until the next onResume. It is passed to AppUtils.handleResponse with
     * each response.
     */
    private boolean visible = true;
    private boolean loadingFlag = false;
    /**
     * Set when a 401 without error code 2 triggers one repeat of the request. A second 401 while
     * it is set gives up, and any 200 response clears it.
     */
    private boolean retryPending = false;

    /**
     * Dismissed and cleared when an add or remove result arrives in showPlace.
     */
    private MessageDialog dialog;
    private SharedPreferences prefs;

    /**
     * Starts MainActivity with the go_location_program_users flag and this program id. This
     * activity is not finished, so it stays on the back stack.
     */
    private void openLocation() {
        Intent intent = new Intent(PlaceActivity.this,
                MainActivity.class);
        intent.putExtra("go_location_program_users", 1);
        intent.putExtra("program_id", programId);
        startActivity(intent);
    }

    /**
     * Same as openLocation, but sets the go_search_program_users flag.
     */
    private void openSearch() {
        Intent intent = new Intent(PlaceActivity.this,
                MainActivity.class);
        intent.putExtra("go_search_program_users", 1);
        intent.putExtra("program_id", programId);
        startActivity(intent);
    }

    /**
     * Each field starts at 0 or an empty string, so a missing or null key keeps its default. A
     * JSONException stops parsing at that key and keeps the values read so far, and the view
     * update below still runs.
     */
    public void showPlace(JSONObject json) {

        List<UserItem2> users = new ArrayList<>();
        int program_member = 0;
        int program_ontime = 0;
        String program_title = "";
        String program_full_text = "";
        String program_address = "";
        String program_start = "";
        String program_until;
        program_until = "";
        String program_disclaimer = "";
        String program_insctruction = "";
        String task = "";

        try {
            // finish() only requests that the activity close, so the rest of this method still
            // runs and updates the views.
            if (!json.isNull("error_page")) {
                finish();
            }

            if (!json.isNull("error_message")) {
                errorMessage = json.getString("error_message");
            }

            if (!json.isNull("task")) {
                task = json.getString("task");
            }

            if (!json.isNull("program_title")) {
                program_title = json.getString("program_title");
            }

            if (!json.isNull("program_full_text")) {
                program_full_text = json.getString("program_full_text");
            }

            if (!json.isNull("program_address")) {
                program_address = json.getString("program_address");
            }

            if (!json.isNull("program_start")) {
                program_start = json.getString("program_start");
            }

            if (!json.isNull("program_until")) {
                program_until = json.getString("program_until");
            }

            if (!json.isNull("program_ontime")) {
                program_ontime = json.getInt("program_ontime");
            }

            if (!json.isNull("program_users")) {
                // The value is first read as a string. An empty string skips the loop, while an
                // empty array reads as "[]" (length 2) and reaches the cast below, where the loop
                // then runs zero times.
                if (json.getString("program_users").length() > 0) {

                    JSONArray usersJson = (JSONArray) json.get("program_users");

                    for (int i = 0; i < usersJson.length(); i++) {
                        JSONObject client = usersJson.getJSONObject(i);
                        // Each entry needs an author object with all six keys. A missing key
                        // throws, which also leaves program_member, disclaimer and insctruction at
                        // their defaults, because those are parsed after this loop.
                        JSONObject author = client.getJSONObject("author");

                        UserItem2 user = new UserItem2();

                        user.profileId = author.getInt("profile_id");
                        // profile_photo is appended to ApiClient.siteUrl(), so it is used as a
                        // path relative to the site.
                        user.photoUrl = ApiClient.siteUrl() + author.getString("profile_photo");
                        user.age = author.getInt("profile_age");
                        user.username = author.getString("profile_username");
                        user.online = author.getInt("profile_online");
                        user.inList = author.getInt("in_list");

                        users.add(user);
                    }
                }
            }

            if (!json.isNull("program_member")) {
                program_member = json.getInt("program_member");
            }

            if (!json.isNull("disclaimer")) {
                program_disclaimer = json.getString("disclaimer");
            }

            if (!json.isNull("insctruction")) {
                program_insctruction = json.getString("insctruction");
            }


        } catch (JSONException json2) {
            AppUtils.log("JSON Parser", "Error parsing data " + json2.toString());
        }

        // Static content is filled only from the first response. Later add and remove responses
        // change only the membership controls, so the texts and the user grid are not refreshed.
        if (firstLoad) {
            setupViews(task);
            firstLoad = false;

            if (users.size() > 0) {
                usersAdapter.addItems(users);
            } else {
                // The grid is hidden when no users were parsed, including when parsing failed
                // before the loop.
                final GridViewWrapCont felGrid = findViewById(R.id.grid_place_users);
                felGrid.setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.place_title)).setText(program_title);
            ((TextView) findViewById(R.id.place_full_text)).setText(Html.fromHtml(program_full_text));
            ((TextView) findViewById(R.id.place_address)).setText(program_address);
            ((TextView) findViewById(R.id.place_starttime)).setText(program_start);
            ((TextView) findViewById(R.id.place_endtime)).setText(program_until);
            ((TextView) findViewById(R.id.place_disclaimer)).setText(program_disclaimer);
            ((TextView) findViewById(R.id.place_insctruction)).setText(Html.fromHtml(program_insctruction));

            // Only the value 1 shows the on-time block and wires its location button. Any other
            // value leaves the block in its layout state.
            if (program_ontime == 1) {
                final LinearLayout layout = findViewById(R.id.layout_place_ontime);
                layout.setVisibility(View.VISIBLE);

                final Button buttonLocation = findViewById(R.id.place_btn_location);

                buttonLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLocation();
                    }
                });
            }
        }

        // A non-empty error message takes precedence over task and program_member: it shows the
        // error panel and hides both the join and the leave button.
        if (!errorMessage.equals("")) {
             //Обёртка
            final LinearLayout errorWrapper = findViewById(R.id.place_default_error);
            errorWrapper.setVisibility(View.VISIBLE);

            final TextView textError = findViewById(R.id.txt_place_default_error);
            textError.setText(errorMessage);

            addButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);

        } else {
            // The server echoes task "add" after a join. The member label and the remove button
            // appear, and the add button stays hidden from its own click handler.
            if (task.equals("add")) {
                final TextView textOk = findViewById(R.id.place_user_member);
                textOk.setVisibility(View.VISIBLE);

                if (dialog != null) {
                    dialog.dismiss();
                dialog = null;
                }

                Intent data = new Intent();
                data.putExtra("info_updated", 1);
                // Returns RESULT_OK with info_updated=1 to a caller that used
                // startActivityForResult, telling it that membership changed.
                setResult(RESULT_OK, data);

                removeButton.setVisibility(View.VISIBLE);

            } else if (task.equals("remove")) {
                final TextView textOk = findViewById(R.id.place_user_member);
                textOk.setVisibility(View.GONE);

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                Intent data = new Intent();
                data.putExtra("info_updated", 1);
                setResult(RESULT_OK, data);

                addButton.setVisibility(View.VISIBLE);
            } else {
                // With no task (the plain load), program_member 1 shows the leave controls. Any
                // other value, including the default 0, shows the join button.
                if (program_member != 1) {
                    addButton.setVisibility(View.VISIBLE);
                    removeButton.setVisibility(View.GONE);
                    final TextView textOk = findViewById(R.id.place_user_member);
                    textOk.setVisibility(View.GONE);

                } else {
                    addButton.setVisibility(View.GONE);
                    removeButton.setVisibility(View.VISIBLE);
                    final TextView textOk = findViewById(R.id.place_user_member);
                    textOk.setVisibility(View.VISIBLE);
                }
            }
        }

        // Runs on every call, so the scroll content is revealed even after a parse error or an
        // error message.
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Must run once, before any button is used. The buttons, the grid and loadingBar live inside
     * the inflated card layouts, so findViewById finds them only after these addView calls.
     */
    public void setupViews(String task) {
        contentCard.addView((LinearLayout)View.inflate(this, R.layout.page_place_content, null));
        infoCard.addView((LinearLayout)View.inflate(this, R.layout.page_place_info, null));
        usersCard.addView((LinearLayout)View.inflate(this, R.layout.page_place_users, null));

        addButton = findViewById(R.id.btn_place_add);
        removeButton = findViewById(R.id.btn_place_remove);
        searchButton = findViewById(R.id.place_btn_search);
        locationButton = findViewById(R.id.place_btn_location2);

        loadingBar = findViewById(R.id.progressBar2);

        usersGrid = findViewById(R.id.grid_place_users);

        usersAdapter = new ImageGridAdapter(this, 0);

        usersGrid.setColumnWidth(AppUtils.getColumnWidth(this));
        usersGrid.setAdapter(usersAdapter);

        // The button hides itself as soon as the request is sent, which blocks repeated taps.
        // restoreTaskButton shows it again if the request fails or is cancelled.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPlace("add", 0);
                addButton.setVisibility(View.GONE);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPlace("remove", 0);
                removeButton.setVisibility(View.GONE);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocation();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);

        Intent intent = getIntent();
        // Missing extra gives id 0, which is still sent to the server.
        programId = intent.getIntExtra("program_id", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Место");

        StatusBarHelper statusBar = new StatusBarHelper(this);
        statusBar.setStatusBarTintEnabled(true);
        statusBar.setNavigationBarTintEnabled(true);
        statusBar.setTintColor(getResources().getColor(R.color.colorStatusbar));

        // initPreferences must come before loadPlace, because it creates api and progressBar, both
        // of which loadPlace uses.
        initPreferences();
        loadPlace(null, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.program, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen and the search item opens user search. Both still fall through to
        // the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.search:
                openSearch();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pending requests are cancelled when the screen pauses; the initial load is sent again on
     * resume if the page was not shown yet. The visible flag is passed to
     * AppUtils.handleResponse with each response.
     */
    @Override
    protected void onPause() {
        super.onPause();
        api.cancelRequests();
        visible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first page is reloaded only if the screen was paused before it was shown, because
        // onPause cancelled that request. visible starts true, so the onResume that follows
        // onCreate does not send a second load.
        if (firstLoad && !visible) {
            loadPlace(null, 0);
        }
        visible = true;
    }

    /**
     * task is null for the plain load and "add" or "remove" for a membership change. retry is
     * passed straight to api.request: 0 on a normal call and 1 on the repeat after a 401. Each
     * call replaces requestParams with a fresh instance.
     */
    public void loadPlace(final String task, final int retry) {

        requestParams = new RequestParams();
        requestParams.put("id", programId);
        if (task != null) {
            requestParams.put("task", task);
        }

        api.request(retry, "place.php", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // The full-screen spinner is used only before the first page appears. After that,
                // only the small loadingBar shows activity.
                if (firstLoad) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinish() {
                if (firstLoad) {
                    progressBar.setVisibility(View.GONE);
                }

                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(int statusCode, final Header[] headers, final JSONObject response) {
                AppUtils.log("answer json", response.toString());
                if(statusCode == 200) {
                    retryPending = false;
                    try {
                        // A token in the response is saved under "token" before the response is
                        // handled, and prefs is then reloaded from the application context.
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", response.getString("token"));
                            editor.apply();
                            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        }
                        AppUtils.handleResponse(PlaceActivity.this, response, visible);

                    } catch (JSONException json) {
                        json.printStackTrace();
                    }
                    // Runs after handleResponse even when the token parse above threw.
                    showPlace(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));

                // Status 0 means no HTTP response reached the client, so a connectivity toast is
                // shown and the pressed button comes back.
                if(statusCode == 0) {
                    Toast.makeText(getApplicationContext(),
                            "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
                    restoreTaskButton(task);
                } else if(statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(response));
                    try {
                        // A missing body or a missing "error" key counts as 0, which leads to the
                        // retry branch rather than the logout.
                        int errorCode = response != null && !response.isNull("error") ? response.getInt("error") : 0;
						// Error code 2 removes the stored token, user id, email and password,
						// opens LoginActivity and closes this screen.
						if (errorCode == 2) {
                            // Logout
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("token");
                            editor.remove("user_id");
                            editor.remove("user_email");
                            editor.remove("user_password");
                            editor.apply();
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            finish();
                        } else {
                            // Example: a first 401 resends the same task with retry 1 and sets
                            // retryPending. If that repeat also gets a 401, the flag is cleared, a
                            // toast is shown and the button is restored.
                            if (!retryPending) {
                                loadPlace(task, 1);
                                retryPending = true;
                            } else {
                                retryPending = false;
                                Toast.makeText(getApplicationContext(),
                                        "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                                restoreTaskButton(task);
                            }
                        }
                    } catch(JSONException json) {
                        json.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Произошла ошибка", Toast.LENGTH_LONG).show();
                    restoreTaskButton(task);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                restoreTaskButton(task);
            }

            @Override
            public void onCancel() {
                restoreTaskButton(task);
            }
        });
    }

    /**
     * Shows again the button that sent a join or leave request that did not complete.
     */
    private void restoreTaskButton(String task) {
        // Calling equals on the literal handles a null task, so after a failed plain load no
        // button is changed.
        if ("add".equals(task)) {
            addButton.setVisibility(View.VISIBLE);
        } else if ("remove".equals(task)) {
            removeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up views from activity_place, so it must run after setContentView. It also creates the
     * ApiClient with the default shared preferences.
     */
    public void initPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        api = new ApiClient(this, prefs);

        contentCard = findViewById(R.id.place_content);
        infoCard = (CardView) findViewById(R.id.place_info);
        usersCard = findViewById(R.id.place_users);

        scrollView = (ScrollView) findViewById(R.id.content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }
}
