/*
 * Loads and saves the user's "in active search" text through inactive.php. onCreate wires the
 * views and at once sends task "my". The save button sends task "add" only when the trimmed text
 * is not empty. Both tasks go through send, whose handler shows the progress bar and disables the
 * button while the request runs, then stores any returned token. On success it either fills the
 * screen (my) or returns the result and closes (add). A 401 is retried once with auth 1, and the
 * authRetried flag decides whether a retry has already happened.
 */
package ru.obrivik.web;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import api.ApiClient;
import cz.msebera.android.httpclient.Header;

/**
 * Places or changes the user's own entry "in active search" (inactive.php): it shows the entry the
 * server holds, and saving the text sends it and returns RESULT_OK to the caller, which reloads.
 */
public class AddInActiveActivity extends AppCompatActivity {
    private ApiClient apiClient;
    private SharedPreferences prefs;
    private EditText entryText;
    private TextView infoText;
    private Button saveButton;
    private ProgressBar progressBar;
    /**
     * Set before the single retry with auth 1 and cleared by any success, so a second 401 in a row
     * goes to the generic error toast.
     */
    private boolean authRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_inactive);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("В активном поиске");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);
        progressBar = findViewById(R.id.progressBar);
        infoText = findViewById(R.id.txt_inactive_info);
        entryText = findViewById(R.id.edit_inactive_text);
        saveButton = findViewById(R.id.btn_inactive_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text made only of whitespace counts as empty, using the same trim as the value
                // that is sent, so no blank entry is posted.
                if (entryText.getText().toString().trim().equals("")) {
                    Toast.makeText(AddInActiveActivity.this, "Напишите, кого и для чего вы ищете", Toast.LENGTH_LONG).show();
                } else {
                    send("add", 0);
                }
            }
        });
        // The current entry is fetched at once, and the save button stays disabled until that
        // request finishes.
        send("my", 0);
    }

    /** task "my" asks for the entry held now, task "add" places the typed text. */
    void send(final String task, int auth) {
        RequestParams params = new RequestParams();
        params.put("task", task);
        if (task.equals("add")) {
            // The text is read when the request is built, so a retry after a 401 posts whatever
            // the field holds at that moment.
            params.put("inactive_text", entryText.getText().toString().trim());
        }
        apiClient.request(auth, "inactive.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
                saveButton.setEnabled(false);
            }

            @Override
            public void onFinish() {
                progressBar.setVisibility(View.GONE);
                saveButton.setEnabled(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                authRetried = false;
                // A new token, when present, is saved before the error check, so it is kept even
                // when the reply reports an error.
                if (!response.isNull("token")) {
                    prefs.edit().putString("token", response.optString("token")).apply();
                }
                // A non-zero error decides the outcome before the task is looked at, and a reply
                // with no error field counts as success.
                if (response.optInt("error", 0) != 0) {
                    Toast.makeText(AddInActiveActivity.this, response.optString("error_message", "Произошла ошибка"), Toast.LENGTH_LONG).show();
                } else if (task.equals("add")) {
                    Toast.makeText(AddInActiveActivity.this, "Размещено", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                } else {
                    infoText.setText(response.optString("active_text", ""));
                    entryText.setText(response.optString("inactive_text", ""));
                    // The label depends on the server's text: the first label when there is no
                    // entry, the second when one exists.
                    saveButton.setText(response.optString("inactive_text", "").equals("") ? "Разместить" : "Изменить");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // Only the first 401 triggers a retry. Status 0 is taken as no connection, and any
                // other failure shows the generic toast.
                if (statusCode == 401 && !authRetried) {
                    authRetried = true;
                    send(task, 1);
                } else if (statusCode == 0) {
                    Toast.makeText(AddInActiveActivity.this, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AddInActiveActivity.this, "Произошла ошибка", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Requests are cancelled only when the activity is finishing, so a request still in flight
        // during an ordinary pause keeps running and can still update the views.
        if (isFinishing()) {
            apiClient.cancelRequests();
        }
    }
}
