/*
 * Drives the image picker screen: it loads images through the interactor, starts the camera and
 * passes captured images to the view. Loading results arrive through callbacks and are posted to
 * the main thread. There the view is checked again before use, because it may have been detached
 * in the meantime. removeMissingFiles drops entries whose files no longer exist on disk.
 */
package ru.obrivik.web.ImagePicker.ui.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import aa.BasePresenter;

import ba.ImagePickerInteractor;
import ba.ImagePickerView;

import java.io.File;
import java.util.List;

import ru.obrivik.web.R;

import x9.ImagesCallback;

import y9.PickerConstants;
import y9.PickedImage;
import y9.ImageFolder;

import z9.CameraModule;
import z9.DefaultCameraModule;
import z9.ResultCallback;

public class ImagePickerPresenter extends BasePresenter<ImagePickerView> {

    private Handler handler;
    private ImagePickerInteractor interactor;
    private CameraModule cameraModule;

    public ImagePickerPresenter(ImagePickerInteractor interactor) {
        this.interactor = interactor;
        cameraModule = new DefaultCameraModule();
        // Bound to the main looper, so the view is updated on the UI thread even when the
        // interactor calls back from another thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public void release() {
        interactor.release();
    }

    public void startCamera(Activity activity,
                     PickerConstants pickerConstants,
                     int RC_CAMERA) {
        Context context = activity.getApplicationContext();
        /* Want create photo and upload */
        Intent intent = cameraModule.createIntent(activity, pickerConstants);

        // A null intent means the camera module could not prepare a capture; the user sees a long
        // toast and no activity is started.
        if (intent == null) {
            Toast.makeText(context, context.getString(R.string.imagepicker_error_create_image_file), Toast.LENGTH_LONG).show();
        } else {
            // The capture result comes back to the activity with RC_CAMERA as its request code.
            activity.startActivityForResult(intent, RC_CAMERA);
        }
    }

    public void handleCameraResult(Context context, Intent data, final PickerConstants constants) {
        cameraModule.handleResult(context, data, new ResultCallback() {
            @Override
            public void onResult(List<PickedImage> images) {
                // Multi-choice pickers add the captured images to the selection; single-choice
                // pickers select them directly.
                if (!constants.isSingleChoice()) {
                    getView().addCapturedImages(images);
                } else {
                    getView().selectCapturedImage(images);
                }

            }
        });
    }

    public void fetchImages(boolean isFolderMode) {
        // With no view attached, nothing is loaded and the loading state is never set.
        if (!isViewAttached()) {
            return;
        }

        getView().setLoading(true);

        interactor.loadImages(isFolderMode, new ImagesCallback() {
            @Override
            public void onImagesLoaded(final List<PickedImage> images, final List<ImageFolder> sections) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().showImages(images, sections);

                            // When sections is non-null, emptiness is judged on it rather than on
                            // images, so zero folders shows the empty state even if images is not
                            // empty.
                            List<?> finalImages = sections == null ? images : sections;

                            if (finalImages.isEmpty()) {
                                getView().showEmptyState();
                            } else {
                                getView().setLoading(false);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailed(final Throwable throwable) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().showError(throwable);
                        }
                    }
                });
            }
        });
    }

    public List<PickedImage> removeMissingFiles(List<PickedImage> images) {
        // Null and empty lists come back unchanged; any other list is edited in place and the same
        // list is returned.
        if (images == null || images.isEmpty()) return images;

        for (int i = 0; i < images.size(); i++) {
            PickedImage image = images.get(i);

            File file = new File(image.getPath());

            if (!file.exists()) {
                images.remove(i);
                // Stepping back after remove(i) makes the next pass check the element that shifted
                // into slot i. With [missing, ok], i goes 0 → -1 → 0, so ok is still checked.
                i--;
            }
        }

        return images;
    }
}
