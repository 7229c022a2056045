/*
 * Shows one program fetched from event.php by the id in the launching intent, and lets the user
 * join or leave it. onCreate binds the base views through initViews and starts loadEvent with no
 * task. Each JSON reply goes to showEvent: the first one builds the card layouts through
 * setupViews and fills the texts and users grid, and every reply sets the add/remove buttons from
 * the echoed task or program_member. Add and remove taps call loadEvent with a task, and failed or
 * cancelled requests show the tapped button again through restoreMemberButton. The flags
 * firstLoad, pending, retrying and resumed are shared by the lifecycle callbacks and the response
 * handler.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.view.GridViewWrapCont;

import dialog.MessageDialog;

import api.ApiClient;

public class EventActivity extends AppCompatActivity {

    /**
     * Default shared preferences that hold the session token and stored credentials; a token in a
     * reply is written here, and a 401 with error 2 clears it.
     */
    private SharedPreferences preferences;
    private ApiClient apiClient;
    private RequestParams requestParams;
    private ProgressBar progressBar;
    /**
     * Stays null until setupViews runs, which is why onStart and onFinish check it before use.
     */
    private ProgressBar footerProgressBar;
    private ScrollView contentScroll;
    private CardView eventContentCard;
    private CardView eventInfoCard;
    private CardView eventUsersCard;

    /**
     * Both membership buttons are assigned only in setupViews, so they exist only after the first
     * reply has reached showEvent.
     */
    private Button addButton;
    private Button removeButton;
    private Button searchButton;
    private Button locationButton;

    /**
     * Never reset once set, so after one reply carries error_message, every later showEvent call
     * shows the error panel and hides both buttons.
     */
    private String errorMessage = "";

    /**
     * Sent as the "id" request parameter and forwarded to MainActivity by both start methods.
     */
    public int programId;
    private GridViewWrapCont usersGrid;
    private ImageGridAdapter usersAdapter;

    private MessageDialog loadingDialog;

    /**
     * True until the first reply is shown; it gates the one-time view setup and the full-screen
     * progress bar.
     */
    private boolean firstLoad = true;
    /**
     * Tracks whether the activity is in the foreground and is passed to AppUtils.handleResponse.
     */
    private boolean resumed = true;

    /**
     * Set in onPause when the first load has not finished, so onResume repeats the cancelled
     * request.
     */
    private boolean pending = false;
    /**
     * Marks that the single retry after a 401 without error code 2 has been issued.
     */
    private boolean retrying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        // Falls back to 0 when the extra is missing.
        programId = getIntent().getIntExtra("program_id", 0);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Мероприятие");

        StatusBarHelper mStatusBarHelper = new StatusBarHelper(this);
        mStatusBarHelper.setStatusBarTintEnabled(true);
        mStatusBarHelper.setNavigationBarTintEnabled(true);
        mStatusBarHelper.setTintColor(getResources().getColor(R.color.colorStatusbar));

        initViews();

        // Plain load with no task: the buttons are then chosen from program_member.
        loadEvent(null, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.program, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.search:
                startSearchActivity();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only an unfinished first load is refetched on resume; once content is shown, a pause
        // loses nothing that needs reloading.
        pending = firstLoad;
        // Cancelling fires onCancel, which shows the add or remove button again if that request
        // was in flight.
        apiClient.cancelRequests();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (pending) {
            // Cleared before reloading so a later resume does not start a second request.
            pending = false;
            loadEvent(null, 0);
        }
    }

    public void loadEvent(String task, int retryLimit) {
        // Built fresh on each call, so a plain reload never carries a task left over from an
        // earlier add or remove.
        requestParams = new RequestParams();
        requestParams.put("id", programId);
        if(task != null)
            requestParams.put("task", task);
		// The handler captures task, so each callback restores the button that belongs to this
		// request.
		apiClient.request(retryLimit, "event.php", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // The full-screen spinner is only for the first load; later requests show only the
                // footer bar.
                if (firstLoad) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (footerProgressBar != null) {
                    footerProgressBar.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.log("answer json", response.toString());
                // Only status 200 is handled; other success codes leave the screen unchanged.
                if (statusCode == 200) {
                    retrying = false;
                    try {
                        // A token in the reply replaces the stored one before the response is
                        // handled further.
                        if (!response.isNull("token")) {
                            final SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("token", response.getString("token"));
                            editor.apply();
                            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        }
                        AppUtils.handleResponse(EventActivity.this, response, resumed);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs even when the token or handleResponse step threw a JSONException.
                    showEvent(response);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e,
                                  JSONObject response) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                String errToast;
                // A status of 0 means no HTTP response arrived, so this branch reports a missing
                // network connection.
                if (statusCode == 0) {
                    errToast = "Отсутствует подключение к сети";
                    Toast.makeText(getApplicationContext(), errToast, Toast.LENGTH_LONG).show();
                    restoreMemberButton(task);
                } else if (statusCode == 401) {
                    AppUtils.log("onFailure: ", String.valueOf(response));
                    try {
                        int errorCode = 0;
                        // errorCode stays 0 when the body is absent or has no "error" key, which
                        // leads to the retry branch.
                        if (response != null && !response.isNull("error")) {
                            errorCode = response.getInt("error");
                        }
                        if (errorCode == 2) {
                            // Session is invalid: clear stored credentials and return to login
                            final SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("token");
                            editor.remove("user_id");
                            editor.remove("user_email");
                            editor.remove("user_password");
                            editor.apply();
                            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            finish();
                        } else {
                            // Retry once before reporting the authorization failure
                            int retryLmt = 0;
                            // retryLmt starts at 0, so the retry passes 1 as retryLimit. The flag
                            // is set after the call, so a second 401 goes to the else branch,
                            // which clears it and shows the toast; a 200 also clears it.
                            if (!retrying) {
                                loadEvent(task, ++retryLmt);
                                retrying = true;
                            } else {
                                retrying = false;
                                errToast = "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже";
                                Toast.makeText(getApplicationContext(), errToast, Toast.LENGTH_LONG).show();
                                restoreMemberButton(task);
                            }
                        }
                    } catch (JSONException er) {
                        er.printStackTrace();
                    }
                } else {
                    // Any other status code gets a generic error toast and the tapped button back.
                    errToast = "Произошла ошибка";
                    Toast.makeText(getApplicationContext(), errToast, Toast.LENGTH_LONG).show();
                    restoreMemberButton(task);
                }
            }

            // Handles failures whose body is not a JSON object, with the same generic toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable e) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode));
                Toast.makeText(getApplicationContext(), "Произошла ошибка", Toast.LENGTH_LONG).show();
                restoreMemberButton(task);
            }

            @Override
            public void onCancel() {
                restoreMemberButton(task);
            }

            @Override
            public void onFinish() {
                // The full-screen bar is hidden only while firstLoad is still true; in practice
                // showEvent has already hidden it after a success.
                if (firstLoad) {
                    progressBar.setVisibility(View.GONE);
                }
                if (footerProgressBar != null) {
                    footerProgressBar.setVisibility(View.GONE);
                }
            }
        });
	}

    /**
     * Every field defaults to an empty string or 0. A JSONException stops parsing at that point,
     * leaves the remaining values at their defaults, and the UI is still updated with them.
     */
    public void showEvent(JSONObject json) {

        String title = "", full_text = "", address = "", insctruction = "", start = "", until = "",
                task = "", disclaimer = "";
        int user_member = 0;
        int program_ontime = 0;

        List<UserItem2> usersItems = new ArrayList<>();

        try {
            // finish() is called, but parsing and the UI updates below still run in this call.
            if (!json.isNull("error_page"))
                finish();
            if (!json.isNull("error_message"))
                errorMessage = json.getString("error_message");
            if (!json.isNull("task"))
                task = json.getString("task");
            if (!json.isNull("program_title"))
                title = json.getString("program_title");
            if (!json.isNull("program_full_text"))
                full_text = json.getString("program_full_text");
            if (!json.isNull("program_address"))
                address = json.getString("program_address");
            if (!json.isNull("program_start"))
                start = json.getString("program_start");
            if (!json.isNull("program_until"))
                until = json.getString("program_until");

            if (!json.isNull("program_ontime"))
                program_ontime = json.getInt("program_ontime");

            // The key is read first as a string so that an empty value skips the cast and the
            // loop.
            if (!json.isNull("program_users") && json.getString("program_users").length() > 0) {
                JSONArray json_users = (JSONArray) json.get("program_users");
                for (int i = 0; i < json_users.length(); i++) {
                    // Each entry wraps the user under "author"; the photo URL is
                    // ApiClient.siteUrl() followed by the profile_photo path.
                    JSONObject json_user = json_users.getJSONObject(i).getJSONObject("author");
                    UserItem2 us = new UserItem2();
                    us.profileId = json_user.getInt("profile_id");
                    us.photoUrl = ApiClient.siteUrl() + json_user.getString("profile_photo");
                    us.age = json_user.getInt("profile_age");
                    us.username = json_user.getString("profile_username");
                    us.online = json_user.getInt("profile_online");
                    us.inList = json_user.getInt("in_list");
                    usersItems.add(us);
                }
            }
            if (!json.isNull("program_member")) {
                user_member = json.getInt("program_member");
            }
            if (!json.isNull("disclaimer")) {
                disclaimer = json.getString("disclaimer");
            }
            if (!json.isNull("insctruction")) {
                insctruction = json.getString("insctruction");
            }

        } catch (JSONException e) {
            AppUtils.log("JSON Parser", "Error parsing data " + e.toString());
        }

        // Only the first reply builds the cards and fills the texts; later add or remove replies
        // only change membership widgets, so the texts are not refreshed.
        if (firstLoad) {
            setupViews(task);
            firstLoad = false;

            // An empty users list hides the grid instead of leaving an empty area.
            if (usersItems.size() > 0)
                usersAdapter.addItems(usersItems);
            else
                findViewById(R.id.grid_event_users).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.event_title)).setText(title);
            ((TextView) findViewById(R.id.event_full_text)).setText(Html.fromHtml(full_text));
            ((TextView) findViewById(R.id.event_address)).setText(address);
            ((TextView) findViewById(R.id.event_starttime)).setText(start);
            ((TextView) findViewById(R.id.event_endtime)).setText(until);
            ((TextView) findViewById(R.id.event_disclaimer)).setText(disclaimer);
            ((TextView) findViewById(R.id.event_insctruction)).setText(Html.fromHtml(insctruction));

            // Only program_ontime == 1 reveals the on-time block and wires its location button.
            if (program_ontime == 1) {
                ((LinearLayout)findViewById(R.id.layout_event_ontime)).setVisibility(View.VISIBLE);
                ((Button)findViewById(R.id.event_btn_location)).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startLocationActivity();
                            }
                        }
                );
            }
        }

        // A server error message replaces both membership buttons with the error panel.
        if (!errorMessage.equals("")) {
            ((LinearLayout) findViewById(R.id.event_default_error)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txt_event_default_error)).setText(errorMessage);
            addButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
        } else {
            // The reply echoes the task. For example, after tapping add, "add" comes back: the
            // member label shows, the result gets info_updated = 1 for the caller, and the remove
            // button appears in place of the hidden add button.
            if (task.equals("add")) {
                ((TextView) findViewById(R.id.event_user_member)).setVisibility(View.VISIBLE);

                if(loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Intent intent = new Intent();
                intent.putExtra("info_updated", 1);
                setResult(RESULT_OK, intent);
                removeButton.setVisibility(View.VISIBLE);
            } else if (task.equals("remove")) {
                ((TextView) findViewById(R.id.event_user_member)).setVisibility(View.GONE);

                if(loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Intent intent = new Intent();
                intent.putExtra("info_updated", 1);
                setResult(RESULT_OK, intent);
                addButton.setVisibility(View.VISIBLE);
            } else {
                // With no task, program_member == 1 shows the member state and the remove button;
                // any other value shows add.
                if (user_member == 1) {
                    addButton.setVisibility(View.GONE);
                    removeButton.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.event_user_member)).setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.VISIBLE);
                    removeButton.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.event_user_member)).setVisibility(View.GONE);
                }
            }
        }

        // Hides the loading bar and reveals the content on every reply that reaches here.
        progressBar.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Must run only once: a second call would add the card layouts again. The firstLoad check in
     * showEvent is what enforces this.
     */
    public void setupViews(String task) {
        eventContentCard.addView((LinearLayout) View.inflate(this, R.layout.page_event_content, null));
        eventInfoCard.addView((LinearLayout) View.inflate(this, R.layout.page_event_info, null));
        eventUsersCard.addView((LinearLayout) View.inflate(this, R.layout.page_event_users, null));
        addButton = findViewById(R.id.btn_event_add);
        removeButton = findViewById(R.id.btn_event_remove);
        searchButton = findViewById(R.id.event_btn_search);
        locationButton = findViewById(R.id.event_btn_location2);
        footerProgressBar = findViewById(R.id.progressBar2);

        usersGrid = (GridViewWrapCont) findViewById(R.id.grid_event_users);
        usersAdapter = new ImageGridAdapter(this, 0);
        usersGrid.setColumnWidth(AppUtils.getColumnWidth(this));
        usersGrid.setAdapter(usersAdapter);

        // The button hides on tap to prevent a second request. restoreMemberButton shows it again
        // on failure; on success showEvent shows the opposite button.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEvent("add", 0);
                addButton.setVisibility(View.GONE);
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEvent("remove", 0);
                removeButton.setVisibility(View.GONE);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchActivity();
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocationActivity();
            }
        });
    }

    /**
     * Only delegates to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A null task, as on a plain reload, changes nothing. Button fields are set by then because
     * add and remove tasks only come from those buttons.
     */
    private void restoreMemberButton(String task) {
        if ("add".equals(task)) {
            addButton.setVisibility(View.VISIBLE);
        } else if ("remove".equals(task)) {
            removeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run before loadEvent, since the request and its onStart use apiClient and progressBar.
     */
    public void initViews() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, preferences);
        eventContentCard = (CardView) findViewById(R.id.event_content);
        eventInfoCard = (CardView) findViewById(R.id.event_info);
        eventUsersCard = (CardView) findViewById(R.id.event_users);
        contentScroll = (ScrollView) findViewById(R.id.content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    /**
     * Opens MainActivity with a flag asking it to search this program's users.
     */
    private void startSearchActivity() {
        Intent intent = new Intent(EventActivity.this, MainActivity.class);
        intent.putExtra("go_search_program_users", 1);
        intent.putExtra("program_id", programId);
        startActivity(intent);
    }

    /**
     * Same target as search, but flagged for the location view of this program's users.
     */
    private void startLocationActivity() {
        Intent intent = new Intent(EventActivity.this, MainActivity.class);
        intent.putExtra("go_location_program_users", 1);
        intent.putExtra("program_id", programId);
        startActivity(intent);
    }
}
