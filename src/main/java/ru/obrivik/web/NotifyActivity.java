/*
 * Loads the notification list from notify.php and shows it. onCreate wires the views and calls
 * load(0). The response handler of load toggles the progress bar and, on success, rebuilds the
 * adapter from the "notify" array. On failure it resends once with auth 1 after a 401, reveals the
 * load button when there is no network, or otherwise shows a generic error. The authRetried flag
 * is shared between the original request and its resend, and it limits the 401 resend to one until
 * a success clears it.
 */
package ru.obrivik.web;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import app.adapter.NotifyAdapter;
import cz.msebera.android.httpclient.Header;
import model.NotifyItem;

/**
 * The user's notifications (notify.php), newest first, each with its title, date, text and what
 * to do about it; the server marks them read once they were sent here.
 */
public class NotifyActivity extends AppCompatActivity {
    private ApiClient apiClient;
    private SharedPreferences prefs;
    private NotifyAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout contentLayout;
    private TextView emptyText;
    private Button firstLoadButton;
    /**
     * Set by the first 401 so the resend happens once. Only a successful response clears it, so
     * after a second 401 later loads get no resend until one succeeds.
     */
    private boolean authRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Уведомления");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);
        progressBar = findViewById(R.id.progressBar);
        contentLayout = findViewById(R.id.content);
        emptyText = findViewById(R.id.content_empty);
        firstLoadButton = findViewById(R.id.btn_first_load);
        firstLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is shown only after a no-network failure; tapping it restarts the
                // load with auth 0.
                load(0);
            }
        });
        adapter = new NotifyAdapter(this, 0);
        ((ListView) findViewById(R.id.list_notify)).setAdapter(adapter);
        // The refresh control is disabled here and nothing in this class enables it again.
        findViewById(R.id.refresh).setEnabled(false);
        load(0);
    }

    /**
     * auth is 0 for a normal request and 1 only for the resend after a 401 below.
     */
    void load(int auth) {
        apiClient.request(auth, "notify.php", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // Hides the load button while any request, including a resend, is running.
                firstLoadButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                authRetried = false;
                if (!response.isNull("token")) {
                    prefs.edit().putString("token", response.optString("token")).apply();
                }
                List<NotifyItem> items = new ArrayList<>();
                JSONArray list = response.optJSONArray("notify");
                // A missing "notify" array gives an empty list, which then shows the empty text
                // instead of failing.
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject json = list.optJSONObject(i);
                    NotifyItem item = new NotifyItem();
                    item.date = json.optString("notify_date");
                    // For example notify_icon "bell" gives siteUrl() + "images/new/bell.png".
                    item.iconUrl = ApiClient.siteUrl() + "images/new/" + json.optString("notify_icon") + ".png";
                    item.title = json.optString("notify_title");
                    item.body = json.optString("notify_body");
                    item.todo = json.optString("notify_todo");
                    // optInt yields 0 when notify_view is absent or not a number.
                    item.read = json.optInt("notify_view");
                    items.add(item);
                }
                // Clearing first means a reload replaces the list rather than appending to it.
                adapter.clear();
                adapter.addItems(items);
                emptyText.setText("Уведомлений пока нет");
                emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                // The content stays hidden until the first success, so a failed first load shows
                // only the button or a toast.
                contentLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // 401 is checked before 0; a second 401 in a row falls through to the generic
                // error toast.
                if (statusCode == 401 && !authRetried) {
                    authRetried = true;
                    load(1);
                } else if (statusCode == 0) {
                    Toast.makeText(NotifyActivity.this, "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
                    firstLoadButton.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(NotifyActivity.this, "Произошла ошибка", Toast.LENGTH_LONG).show();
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
}
