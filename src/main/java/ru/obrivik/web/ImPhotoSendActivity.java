package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import api.ApiClient;
import cz.msebera.android.httpclient.Header;

/**
 * Picks a photo for the chat and uploads it (im_photo_upload.php: user_id = the partner,
 * task=upload, photo_file). Returns the uploaded file's name in "pmfile_filename", which the chat
 * then sends as a photo message. In: "profile_id".
 */
public class ImPhotoSendActivity extends AppCompatActivity {
    private static final int PICK_PHOTO = 1;

    private int profileId;
    private ApiClient apiClient;
    private ProgressBar progressBar;
    private Button chooseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imphotosend);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Фото в сообщении");
        profileId = getIntent().getIntExtra("profile_id", 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        chooseButton = (Button) findViewById(R.id.btn_im_photo_choose);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PHOTO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            File file = copyToCache(data.getData());
            if (file != null) {
                upload(file, 0);
            } else {
                Toast.makeText(this, "Не удалось открыть фотографию", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private File copyToCache(Uri uri) {
        File file = new File(getCacheDir(), "im_photo.jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return file;
        } catch (IOException | NullPointerException e) {
            return null;
        }
    }

    private void upload(final File file, final int auth) {
        RequestParams params = new RequestParams();
        params.put("user_id", profileId);
        params.put("task", "upload");
        try {
            params.put("photo_file", file);
        } catch (FileNotFoundException e) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        chooseButton.setEnabled(false);
        apiClient.request(auth, "im_photo_upload.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressBar.setVisibility(View.GONE);
                chooseButton.setEnabled(true);
                if (!response.isNull("token")) {
                    PreferenceManager.getDefaultSharedPreferences(ImPhotoSendActivity.this).edit()
                            .putString("token", response.optString("token")).apply();
                }
                String name = response.optString("photo_name", "");
                if (name.isEmpty()) {
                    Toast.makeText(ImPhotoSendActivity.this, "Фотография не загружена", Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<String> names = new ArrayList<>();
                names.add(name);
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("pmfile_filename", names));
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressBar.setVisibility(View.GONE);
                chooseButton.setEnabled(true);
                if (statusCode == 401 && auth == 0) {
                    upload(file, 1);
                } else {
                    Toast.makeText(ImPhotoSendActivity.this, statusCode == 0
                            ? "Отсутствует подключение к сети" : "Произошла ошибка " + statusCode, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        apiClient.cancelRequests();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
