/*
 * Runs a chain of screens that ends in an upload. ImagePickerPresenter fetches device images and
 * reports back through the ImagePickerView methods, which fill the grid or show the empty or error
 * state. A grid tap or a camera result goes to selectCapturedImage, which opens the preview.
 * onActivityResult then moves from preview to crop to uploadPhoto by request code. The handler in
 * uploadPhoto stores the token and then either returns the result or shows the server's message;
 * it resends once after a 401, governed by authRetried.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import ba.ImagePickerInteractor;
import ba.ImagePickerView;
import cz.msebera.android.httpclient.Header;
import dialog.MessageDialog;
import ru.obrivik.web.ImagePicker.ui.imagepicker.ImagePickerPhotoViewActivity;
import ru.obrivik.web.ImagePicker.ui.imagepicker.ImagePickerPresenter;
import ru.obrivik.web.ImagePicker.widget.ImagePickerToolbar;
import y9.PickedImage;
import y9.PickerConstants;
import y9.ImageFolder;

/**
 * Adds a photo to one's profile: the device's images (or a camera shot) are listed through
 * ImagePickerPresenter, the chosen one is shown in ImagePickerPhotoViewActivity, cropped square in
 * CropImageActivity and uploaded to my_photo_upload2.php. A stored upload returns RESULT_OK with
 * the server's "upload_photo" value.
 */
public class UploadPhotoActivity extends AppCompatActivity implements ImagePickerView {
    /**
     * Request codes for the three screens this activity starts; onActivityResult tells their
     * results apart by them.
     */
    static final int REQUEST_CAMERA = 1, REQUEST_PREVIEW = 2, REQUEST_CROP = 3;

    /**
     * One config is shared by the toolbar, the camera, the camera result and the preview, so they
     * all use the same setup.
     */
    private final PickerConstants config = new PickerConstants("Загрузить", true, true);
    private ImagePickerPresenter presenter;
    private ArrayAdapter<PickedImage> gridAdapter;
    private ApiClient apiClient;
    private SharedPreferences prefs;
    /**
     * Created in the upload's onStart and dismissed in its onFinish.
     */
    private MessageDialog progressDialog;
    /**
     * Set by the first 401 of an upload, and cleared on success or before each new upload from the
     * crop screen.
     */
    private boolean authRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadphoto);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);

        ImagePickerToolbar toolbar = findViewById(R.id.imagepicker_toolbar);
        toolbar.bind(config);
        toolbar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setOnCameraClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.startCamera(UploadPhotoActivity.this, config, REQUEST_CAMERA);
            }
        });

        // getView is overridden, so the resource id 0 is never inflated. A recycled ImageView is
        // reused, and each cell is 300 px high and centre-cropped.
        gridAdapter = new ArrayAdapter<PickedImage>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                image.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(UploadPhotoActivity.this).load(getItem(position).getPath())
                        .placeholder(R.drawable.imagepicker_image_placeholder).into(image);
                return image;
            }
        };
        GridView grid = findViewById(R.id.grid_upload_images);
        grid.setAdapter(gridAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap wraps the single image in a list so it takes the same path as camera
                // images.
                ArrayList<PickedImage> picked = new ArrayList<>();
                picked.add(gridAdapter.getItem(position));
                selectCapturedImage(picked);
            }
        });

        presenter = new ImagePickerPresenter(new ImagePickerInteractor(this));
        // The view is attached before fetchImages so the presenter's callbacks have a view to
        // report to.
        presenter.attachView(this);
        presenter.fetchImages(false);
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        presenter.release();
        super.onDestroy();
    }

    @Override
    public void setLoading(boolean loading) {
        findViewById(R.id.progressBar).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showImages(List<PickedImage> images, List<ImageFolder> sections) {
        // Clearing first makes a repeated fetch replace the grid rather than add to it.
        gridAdapter.clear();
        gridAdapter.addAll(presenter.removeMissingFiles(images));
    }

    @Override
    public void showEmptyState() {
        // The empty and error states both hide the spinner themselves.
        setLoading(false);
        findViewById(R.id.txt_upload_empty).setVisibility(View.VISIBLE);
    }

    @Override
    public void showError(Throwable throwable) {
        setLoading(false);
        Toast.makeText(this, "Не удалось открыть фотографии устройства", Toast.LENGTH_LONG).show();
    }

    @Override
    public void addCapturedImages(List<PickedImage> images) {
        selectCapturedImage(images);
    }

    @Override
    public void selectCapturedImage(List<PickedImage> images) {
        // An empty selection is ignored, so the preview never opens with nothing.
        if (images.isEmpty()) return;
        Intent intent = new Intent(this, ImagePickerPhotoViewActivity.class);
        // Copied into an ArrayList because a List cannot be passed to putExtra.
        intent.putExtra("images", new ArrayList<>(images));
        intent.putExtra("config", config);
        startActivityForResult(intent, REQUEST_PREVIEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are dropped for all three codes, so a camera
        // result with no Intent is ignored too.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_CAMERA) {
            presenter.handleCameraResult(this, data, config);
        } else if (requestCode == REQUEST_PREVIEW) {
            ArrayList<PickedImage> images = data.getParcelableArrayListExtra("ImagePickerImages");
            // Only the first previewed image is cropped, passed by its file path.
            if (images != null && !images.isEmpty())
                startActivityForResult(new Intent(this, CropImageActivity.class)
                        .putExtra("image_path", images.get(0).getPath()), REQUEST_CROP);
        } else if (requestCode == REQUEST_CROP) {
            // Each new upload gets its own single 401 resend.
            authRetried = false;
            uploadPhoto(data.getStringExtra("image_path"), 0);
        }
    }

    /**
     * Sends the photo file as "photo" with task=upload; auth is 1 on the resend after a 401.
     */
    void uploadPhoto(final String path, int auth) {
        RequestParams params = new RequestParams();
        params.put("task", "upload");
        // A file that cannot be opened stops here with a toast, and no request is sent.
        try {
            params.put("photo", new File(path));
        } catch (FileNotFoundException e) {
            Toast.makeText(this, "Файл фотографии не найден", Toast.LENGTH_LONG).show();
            return;
        }
        apiClient.request(auth, "my_photo_upload2.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // The dialog is not cancelable and has no buttons, so the user cannot dismiss it
                // until the request ends.
                progressDialog = new MessageDialog.DialogBuilder(UploadPhotoActivity.this)
                        .content("Загрузка фотографии")
                        .progress(true, 100, false)
                        .cancelable(false)
                        .show();
            }

            @Override
            public void onFinish() {
                if (progressDialog != null) progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                authRetried = false;
                try {
                    if (!response.isNull("token"))
                        prefs.edit().putString("token", response.getString("token")).apply();
                    // If upload_photo is present, the screen closes with it. Otherwise
                    // error_message is shown, and with neither the screen just stays open.
                    if (!response.isNull("upload_photo")) {
                        setResult(RESULT_OK, new Intent().putExtra("upload_photo", response.getString("upload_photo")));
                        finish();
                    } else if (!response.isNull("error_message")) {
                        Toast.makeText(getApplicationContext(), response.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // No network is checked first. A 401 is resent once with the same path and auth 1,
                // and a second one in a row shows the error toast with its code.
                if (statusCode == 0) {
                    Toast.makeText(getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_LONG).show();
                } else if (statusCode == 401 && !authRetried) {
                    authRetried = true;
                    uploadPhoto(path, 1);
                } else {
                    Toast.makeText(getApplicationContext(), "Произошла ошибка " + statusCode, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
