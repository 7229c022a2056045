/*
 * Shows one program's details, its member users in a grid and join/leave buttons, all loaded from
 * program.php for the id passed in the "program_id" intent extra. onCreate binds the base views,
 * then loadProgram sends the request. Its handler toggles the progress bars, retries a 401 once,
 * and hands a 200 response to showProgram. The first showProgram call inflates the page through
 * setupViews and fills the title, text and grid. Later calls, triggered by the join/leave buttons
 * with task "add" or "remove", only switch the membership label, the buttons and the error panel.
 * onPause cancels pending requests.
 */
package ru.obrivik.web;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.view.GridViewWrapCont;

import dialog.MessageDialog;

public class ProgramActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    /**
     * Read in onCreate and 0 when the extra is absent; sent with every program.php request and
     * handed on to the search and location screens.
     */
    public int programId;

    private ApiClient apiClient;
    /**
     * Replaced by a fresh object on every loadProgram call, so a task sent earlier is not carried
     * into a plain load.
     */
    private RequestParams requestParams;

    /**
     * progressBar is the full-screen bar shown only during the first load; loadingBar lives in the
     * inflated page, so it stays null until setupViews runs, hence the null checks in the handler.
     */
    private ProgressBar progressBar;
    private ProgressBar loadingBar;

    private ScrollView contentScroll;

    private CardView contentCard;
    /**
     * These buttons are null until setupViews; restoreTaskButton touches them only for tasks "add"
     * and "remove", which are sent only from their own click listeners after binding.
     */
    private Button addButton;
    private Button removeButton;
    private Button searchButton;
    private Button locationButton;

    /**
     * Only ever overwritten, never reset to empty, so once a response carries "error_message"
     * every later showProgram call takes the error branch.
     */
    private String errorMessage = "";
    /**
     * When set, showProgram dismisses and clears it after a successful add or remove.
     */
    private MessageDialog dialog;

    /**
     * Program users grid
     */
    private ImageGridAdapter usersAdapter;
    /**
     * Bound in setupViews together with usersAdapter, which it displays.
     */
    private GridViewWrapCont usersGrid;

    /**
     * Decides whether the full-screen bar shows and whether showProgram inflates the page; cleared
     * right after setupViews so the page is added to contentCard once.
     */
    private boolean firstLoad = true;
    /**
     * False between onPause and onResume. It is handed to AppUtils.handleResponse with every
     * successful response.
     */
    private boolean resumed = true;
    /**
     * Set after the one automatic retry on a 401 and reset on a 200 or on the second 401, so
     * consecutive 401s alternate between a silent retry and an error toast.
     */
    private boolean retried = false;

    public ProgramActivity() {
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program);

        Intent intent = getIntent();
        programId = intent.getIntExtra("program_id", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Программа");

        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setNavigationBarTintEnabled(true);
        statusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));

        // Must precede loadProgram: the request needs apiClient and the handler's onStart uses
        // progressBar.
        initPreferencesAndViews();
        loadProgram(null,0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.program, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow closes this screen; the search menu item opens the same search as
        // the in-page button.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.search) {
            openSearchUsers();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops pending program.php requests; resumed becomes false so onResume can tell that a
        // first load may have been cut off.
        apiClient.cancelRequests();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A first load cancelled by onPause is sent again.
        if (firstLoad && !resumed) {
            loadProgram(null, 0);
        }
        resumed = true;
    }

    private void openSearchUsers() {
        // MainActivity receives the flag go_search_program_users set to 1 plus the program id;
        // this activity stays open underneath.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("go_search_program_users", 1);
        intent.putExtra("program_id", programId);
        startActivity(intent);
    }

    private void openLocationUsers() {
        // Same as openSearchUsers but with the go_location_program_users flag.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("go_location_program_users", 1);
        intent.putExtra("program_id", programId);
        startActivity(intent);
    }

    /**
     * Load program data
     */
    public void loadProgram(final String task, int attempt) {

        // task is null for a plain load and "add" or "remove" from the page buttons; attempt is
        // passed to apiClient.request, 0 for a fresh call and 1 for the automatic 401 retry.
        requestParams = new RequestParams();
        requestParams.put("program_id", programId);
        if(task != null) {
            requestParams.put("task", task);
        }
        // The anonymous handler captures task, so each failure or cancel path knows which button
        // to show again.
        apiClient.request(attempt, "program.php", requestParams, new JsonHttpResponseHandler() {

            /**
             * Handles missing network, failed authorization and other errors
             */
            @Override
            public void onFailure (int statusCode, Header[] headers,
                                   Throwable throwable, JSONObject errorResponse) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                // Status 0 arrives when no HTTP response was received, and is reported as a
                // missing network connection.
                if(statusCode == 0) {
                    Toast.makeText(getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
                    restoreTaskButton(task);
                } else if (statusCode == 401){
                    AppUtils.log("onFailure: ", String.valueOf(errorResponse));
                    // errorId stays 0 when the body is absent or has no "error" field, which leads
                    // to the retry path below.
                    int errorId = 0;
                    try {
                        if (errorResponse != null && !errorResponse.isNull("error")) {
                            errorId = errorResponse.getInt("error");
                        }
                        if (errorId == 2) { // delete credentials and start again

                            // Only error code 2 removes the stored token and credentials and opens
                            // LoginActivity; the return skips the retry logic.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("token");
                            editor.remove("user_id");
                            editor.remove("user_email");
                            editor.remove("user_password");
                            editor.apply();

                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();

                            return;
                        }
                        if(!retried) { // retry automatically
                            // Retries with the same task and attempt 1; retried is set so a second
                            // 401 shows the toast instead of looping.
                            loadProgram(task, 1);
                            retried = true;
                        } else {
                            // Reset so that a later, separate 401 again gets one automatic retry.
                            retried = false;
                            Toast.makeText(getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                            restoreTaskButton(task);
                        }
                    } catch (JSONException e) {
                        // On this path no toast is shown and no button is restored.
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Произошла ошибка", Toast.LENGTH_LONG).show();
                    restoreTaskButton(task);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Called for responses whose body is not JSON; it only logs and restores the task
                // button, with no toast.
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                restoreTaskButton(task);
            }

            @Override
            public void onCancel() {
                // Reached when onPause cancels the request, so a hidden join or leave button
                // becomes visible again.
                restoreTaskButton(task);
            }

            @Override
            public void onStart() {
                // Later add/remove requests skip the full-screen bar and use only the smaller
                // loadingBar.
                if(firstLoad) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinish() {
                if(firstLoad) {
                    progressBar.setVisibility(View.GONE);
                }
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.log("answer json", response.toString());
                // Other success codes are ignored and leave the screen unchanged.
                if (statusCode == 200) {
                    retried = false;
                    try {
                        // A refreshed token in the response replaces the stored one, so later
                        // requests built from prefs use it.
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", response.getString("token"));
                            editor.apply();
                            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        }
                        // Runs before showProgram, receiving whether the screen is currently
                        // between onResume and onPause.
                        AppUtils.handleResponse(ProgramActivity.this, response, resumed);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Outside the try, so the program is shown even if saving the token or
                    // handleResponse threw a JSONException.
                    showProgram(response);
                }
            }
        });

    }

    /**
     * Show program data
     */
    public void showProgram(JSONObject jsonObjectResponse) {

        // Defaults used when a field is missing: a missing "task" stays "" so neither the add nor
        // the remove branch runs, and programMember 0 counts as not a member.
        String task = "";
        String programTitle = "";
        String programFullText = "";
        String programUntil = "";
        int programMember = 0;
        List<UserItem2> usersList = new ArrayList<UserItem2>();

        try {

            // finish() does not return from this method, so the remaining fields are still read
            // and the views still filled.
            if(!jsonObjectResponse.isNull("error_page")) {
                finish();
            }

            if(!jsonObjectResponse.isNull("error_message")) {
                errorMessage = jsonObjectResponse.getString("error_message");
            }
            if(!jsonObjectResponse.isNull("task")) {
                task = jsonObjectResponse.getString("task");
            }
            if(!jsonObjectResponse.isNull("program_title")) {
                programTitle = jsonObjectResponse.getString("program_title");
            }
            if(!jsonObjectResponse.isNull("program_full_text")) {
                programFullText = jsonObjectResponse.getString("program_full_text");
            }
            if(!jsonObjectResponse.isNull("program_until")) {
                programUntil = jsonObjectResponse.getString("program_until");
            }
            // Each array entry must hold an "author" object with all six profile fields; one
            // missing field throws, stops parsing, keeps the users added so far and skips
            // program_member.
            if(!jsonObjectResponse.isNull("program_users")) {
                // getString on an array yields its JSON text, so an empty array "[]" has length 2
                // and enters the loop adding nothing, while an empty string "" skips the cast.
                if(jsonObjectResponse.getString("program_users").length() > 0 ) {
                    JSONArray programUsersArray = (JSONArray) jsonObjectResponse.get("program_users");
                    for(int u = 0; u < programUsersArray.length(); u++) {

                        JSONObject logJsonObject = programUsersArray.getJSONObject(u);
                        JSONObject userObject = logJsonObject.getJSONObject("author");

                        UserItem2 user = new UserItem2();
                        user.profileId = userObject.getInt("profile_id");
                        // The photo URL is built by prefixing ApiClient.siteUrl() to the returned
                        // profile_photo value.
                        user.photoUrl = ApiClient.siteUrl() + userObject.getString("profile_photo");
                        user.age = userObject.getInt("profile_age");
                        user.username = userObject.getString("profile_username");
                        user.online = userObject.getInt("profile_online");
                        user.inList = userObject.getInt("in_list");
                        usersList.add(user);
                    }
                }
            }
            if(!jsonObjectResponse.isNull("program_member")) {
                programMember = jsonObjectResponse.getInt("program_member");
            }

        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

        // Title, text and grid are filled only from the first response; responses to add or remove
        // leave them as they were.
        if(firstLoad) {
            setupViews(task);
            firstLoad = false;

            if(usersList.size() > 0) {
                usersAdapter.addItems(usersList);
            } else {
                // With no members the grid is hidden instead of left empty.
                findViewById(R.id.program_users).setVisibility(View.GONE);
            }
            ((TextView) findViewById(R.id.program_title)).setText(programTitle);
            ((TextView) findViewById(R.id.program_full_text)).setText(Html.fromHtml(programFullText));
            ((TextView) findViewById(R.id.program_until)).setText(programUntil);
        }
        // A task echoed by the server wins over program_member: for task "add" the member label
        // and remove button show whatever program_member says.
        if(errorMessage.equals("")) {
            if(task.equals("add")) {
                ((TextView) findViewById(R.id.program_user_member)).setVisibility(View.VISIBLE);
                if(dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                Intent data = new Intent();
                data.putExtra("info_updated", 1);
                // RESULT_OK with info_updated=1 lets the calling screen know membership changed.
                setResult(Activity.RESULT_OK, data);

                // The add button was already hidden by its click listener, so only the remove
                // button needs showing.
                removeButton.setVisibility(View.VISIBLE);
            } else if (task.equals("remove")) {
                ((TextView) findViewById(R.id.program_user_member)).setVisibility(View.GONE);
                if(dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                Intent data = new Intent();
                data.putExtra("info_updated", 1);
                setResult(Activity.RESULT_OK, data);

                addButton.setVisibility(View.VISIBLE);
            } else if(programMember != 1) {
                addButton.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.program_user_member)).setVisibility(View.GONE);
            } else {
                addButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.program_user_member)).setVisibility(View.VISIBLE);
            }
        } else {
            ((LinearLayout) findViewById(R.id.vernost_default_error)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txt_vernost_default_error)).setText(errorMessage);
            addButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
        }
        // Hidden on every call, not just the first, so the scroll content replaces the full-screen
        // bar.
        progressBar.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Shows again the button that sent a join or leave request that did not complete
     */
    private void restoreTaskButton(String task) {
        // Calling equals on the literal makes a null task, used for plain loads, restore nothing.
        if ("add".equals(task)) {
            addButton.setVisibility(View.VISIBLE);
        } else if ("remove".equals(task)) {
            removeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the program page and binds its views
     */
    public void setupViews(String task) {
        // The page layout is added to contentCard first, so the findViewById calls below can find
        // its buttons, grid and loadingBar.
        LinearLayout view = (LinearLayout) View.inflate(this, R.layout.page_program_default, null);
        contentCard.addView(view);

        addButton = (Button) findViewById(R.id.btn_program_add);
        removeButton = (Button) findViewById(R.id.btn_program_remove);
        searchButton = (Button) findViewById(R.id.program_btn_search);
        locationButton = (Button) findViewById(R.id.program_btn_location);
        loadingBar = (ProgressBar) findViewById(R.id.progressBar2);
        usersGrid = (GridViewWrapCont) findViewById(R.id.program_users);
        usersAdapter = new ImageGridAdapter(this, 0);

        // Column width comes from AppUtils.getColumnWidth, computed for this activity.
        usersGrid.setColumnWidth(AppUtils.getColumnWidth(this));
        usersGrid.setAdapter(usersAdapter);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden right after queuing the request so it cannot be tapped
                // again; showProgram or restoreTaskButton shows a button again.
                loadProgram("add", 0);
                addButton.setVisibility(View.GONE);
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the add listener with task "remove".
                loadProgram("remove", 0);
                removeButton.setVisibility(View.GONE);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchUsers();
            }
        });
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationUsers();
            }
        });
    }

    /**
     * Creates prefs and apiClient and binds the views that exist in activity_program; views of the
     * inflated page are bound later in setupViews.
     */
    public void initPreferencesAndViews() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);

        contentCard = (CardView) findViewById(R.id.vernost_content);
        contentScroll = (ScrollView) findViewById(R.id.content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

}
