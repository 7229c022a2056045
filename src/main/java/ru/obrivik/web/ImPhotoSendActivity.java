/*
 * Sends three kinds of request to im_photo_upload.php for one partner: list on start, delete from
 * the multi-choice action mode, and upload after the system content picker returns. The list reply
 * fills photoNames, the adapter's only data, whose indexes are also the grid's checked positions.
 * A picked image is first copied to one cache file and then posted. A non-empty upload name or a
 * delete reply ends the activity with a result. Both request and upload retry once with auth 1
 * after a 401. Pending requests are cancelled in onDestroy.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import api.ApiClient;
import app.util.AppUtils;
import app.util.GenderHelper;
import cz.msebera.android.httpclient.Header;

/**
 * Picks a photo for the chat and uploads it (im_photo_upload.php: user_id = the partner,
 * task=upload, photo_file). Returns the uploaded file's name in "pmfile_filename", which the chat
 * then sends as a photo message. In: "profile_id".
 * It also lists the photos already sent to this partner (task=list); the selected ones are deleted
 * on the site (task=delete, photo_delete = their file names) and returned in "pmfile_delete", by the
 * file names that the chat's photo messages carry.
 */
public class ImPhotoSendActivity extends AppCompatActivity {
    /**
     * The request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int PICK_PHOTO = 1;

    private int profileId;
    private ApiClient apiClient;
    private ProgressBar progressBar;
    private Button chooseButton;
    private GridView photoGrid;
    /**
     * Holds the file names from the latest list reply. Each reply with photo_list replaces it
     * entirely, and its indexes match the positions that isItemChecked uses.
     */
    private final ArrayList<String> photoNames = new ArrayList<>();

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
        photoGrid = (GridView) findViewById(R.id.gridPhotos);
        // The column width and each cell's height in getView come from the same AppUtils value.
        photoGrid.setColumnWidth(AppUtils.getColumnWidth(this));
        photoGrid.setAdapter(photoAdapter);
        // In this mode a long press starts the action mode, and every change in a check is
        // reported to deleteModeListener.
        photoGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        photoGrid.setMultiChoiceModeListener(deleteModeListener);
        RequestParams params = new RequestParams();
        params.put("user_id", profileId);
        params.put("task", "list");
        // The first try uses auth 0, and request retries with 1 after a 401.
        request(params, 0);
    }

    /** The photos sent to this partner, newest first; a checked one is framed. */
    private final BaseAdapter photoAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return photoNames.size();
        }

        @Override
        public String getItem(int position) {
            return photoNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is an ImageView. Layout, padding and
            // background are reset on every bind because the checked state changes between binds.
            ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ImPhotoSendActivity.this);
            image.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.getColumnWidth(ImPhotoSendActivity.this)));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setPadding(8, 8, 8, 8);
            // The background shows through the 8 px padding, so checked photos get a coloured
            // frame and unchecked ones a transparent one.
            image.setBackgroundColor(photoGrid.isItemChecked(position) ? getResources().getColor(R.color.profile_card_background_check) : Color.TRANSPARENT);
            // The address is built from the stored user_id (0 when it is missing) and the cell's
            // file name.
            int myUserId = PreferenceManager.getDefaultSharedPreferences(ImPhotoSendActivity.this).getInt("user_id", 0);
            Glide.with(ImPhotoSendActivity.this).load(new GenderHelper().resolvePhotoUrl(myUserId, photoNames.get(position)))
                    .placeholder(R.drawable.profile_thumb_empty).error(R.drawable.profile_thumb_empty).centerCrop().into(image);
            return image;
        }
    };

    /**
     * Runs the delete flow: the action mode shows how many photos are checked, and deleteAll sends
     * the checked names.
     */
    private final AbsListView.MultiChoiceModeListener deleteModeListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            mode.setSubtitle("Выбрано: " + photoGrid.getCheckedItemCount());
            // Redraws the grid so the changed cell gets or loses its frame.
            photoAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.im_photo_send_delete, menu);
            mode.setTitle("Удаление");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu needs no change after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() != R.id.deleteAll) {
                return false;
            }
            RequestParams params = new RequestParams();
            ArrayList<String> names = new ArrayList<>();
            // Checked positions must be read before mode.finish(), which clears them, or the list
            // would come out empty.
            for (int i = 0; i < photoNames.size(); i++) {
                if (photoGrid.isItemChecked(i)) {
                    names.add(photoNames.get(i));
                }
            }
            params.put("user_id", profileId);
            params.put("task", "delete");
            params.put("photo_delete", names);
            // Ending the action mode clears the checked photos.
            mode.finish();
            // With nothing checked, no request goes out and the screen stays open.
            if (!names.isEmpty()) {
                request(params, 0);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            photoAdapter.notifyDataSetChanged();
        }
    };

    /**
     * task=list answers photo_list (the file names, newest first); task=delete answers photo_delete,
     * the names deleted, which go back to the chat.
     */
    private void request(final RequestParams params, final int auth) {
        // The progress bar is hidden again in both success and failure.
        progressBar.setVisibility(View.VISIBLE);
        apiClient.request(auth, "im_photo_upload.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressBar.setVisibility(View.GONE);
                // Any returned token replaces the stored one.
                if (!response.isNull("token")) {
                    PreferenceManager.getDefaultSharedPreferences(ImPhotoSendActivity.this).edit()
                            .putString("token", response.optString("token")).apply();
                }
                // The two reply keys are checked on their own: photo_list refreshes the grid, and
                // photo_delete closes the screen.
                JSONArray list = response.optJSONArray("photo_list");
                if (list != null) {
                    photoNames.clear();
                    for (int i = 0; i < list.length(); i++) {
                        photoNames.add(list.optString(i));
                    }
                    photoAdapter.notifyDataSetChanged();
                }
                JSONArray deleted = response.optJSONArray("photo_delete");
                if (deleted != null) {
                    ArrayList<String> names = new ArrayList<>();
                    for (int i = 0; i < deleted.length(); i++) {
                        names.add(deleted.optString(i));
                    }
                    // The result carries the names returned by the server, not the names that were
                    // sent.
                    setResult(RESULT_OK, new Intent().putStringArrayListExtra("pmfile_delete", names));
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressBar.setVisibility(View.GONE);
                // The retry passes auth 1, so a second 401 goes to the toast.
                if (statusCode == 401 && auth == 0) {
                    request(params, 1);
                } else {
                    // Status 0 shows the no-connection text, and any other status shows the code,
                    // for example "Произошла ошибка 500".
                    Toast.makeText(ImPhotoSendActivity.this, statusCode == 0
                            ? "Отсутствует подключение к сети" : "Произошла ошибка " + statusCode, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures that arrive with a text body go to the JSON overload, so they get the
                // same retry and toasts.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a Uri, is ignored without a message.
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
        // The cache file name is fixed, so each pick overwrites the previous copy.
        File file = new File(getCacheDir(), "im_photo.jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns 0 or -1.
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
            // A missing file ends the upload before any request is made or the progress bar is
            // shown.
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The choose button stays disabled until the reply arrives, so a second pick cannot start
        // another upload in the meantime.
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
                // An empty or missing photo_name counts as a failed upload, and the screen stays
                // open for another try.
                if (name.isEmpty()) {
                    Toast.makeText(ImPhotoSendActivity.this, "Фотография не загружена", Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<String> names = new ArrayList<>();
                names.add(name);
                // The single name is wrapped in a list under pmfile_filename, the same list form
                // that pmfile_delete uses.
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("pmfile_filename", names));
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressBar.setVisibility(View.GONE);
                chooseButton.setEnabled(true);
                if (statusCode == 401 && auth == 0) {
                    // The same cache file is posted again with auth 1.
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
    protected void onDestroy() {
        super.onDestroy();
        // Pending list, delete and upload requests made through apiClient are cancelled here.
        apiClient.cancelRequests();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button finishes without calling setResult on this path, so the caller gets
            // RESULT_CANCELED.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
