/*
 * Runs one MediaStore query on a lazily created single-thread executor, builds the image list and
 * a folder map in the same pass, and reports through ImagesCallback from that worker thread;
 * release() stops the executor, and a later loadImages creates a new one.
 */
package ba;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import x9.ImagesCallback;
import y9.PickedImage;
import y9.ImageFolder;

/**
 * Loads the device's images from MediaStore on a background thread, newest first. In folder
 * mode it also groups them by folder.
 */
public class ImagePickerInteractor {
    private final Context context;
    /**
     * Null until the first load and again after release; with one thread, loads run one at a time
     * in the order they were requested.
     */
    private ExecutorService executor;

    public ImagePickerInteractor(Context context) {
        // The application context is kept, so a queued or running query holds no activity.
        this.context = context.getApplicationContext();
    }

    public void loadImages(final boolean folderMode, final ImagesCallback callback) {
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
                List<PickedImage> images = new ArrayList<>();
                LinkedHashMap<String, ImageFolder> folders = new LinkedHashMap<>();
                try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                    while (cursor != null && cursor.moveToNext()) {
                        // Column indexes follow the projection order: 0 id, 1 display name, 2 file
                        // path, 3 folder name.
                        String path = cursor.getString(2);
                        // Rows with no path, or whose file no longer exists on disk, are left out
                        // of both the list and the folders.
                        if (path == null || !new File(path).exists()) continue;
                        PickedImage image = new PickedImage(cursor.getLong(0), cursor.getString(1), path);
                        images.add(image);
                        String bucket = cursor.getString(3);
                        // Folders keep the order of first appearance, so the folder holding the
                        // newest image comes first; a null folder name is a valid key here.
                        if (!folders.containsKey(bucket)) folders.put(bucket, new ImageFolder(bucket));
                        folders.get(bucket).images.add(image);
                    }
                } catch (RuntimeException e) {
                    // On a query failure only onFailed is called, and onImagesLoaded is skipped.
                    callback.onFailed(e);
                    return;
                }
                // The folder list is passed only in folder mode, else null.
                callback.onImagesLoaded(images, folderMode ? new ArrayList<>(folders.values()) : null);
            }
        });
    }

    public void release() {
        if (executor != null) {
            // Drops queued loads and interrupts the one running.
            executor.shutdownNow();
            executor = null;
        }
    }
}
