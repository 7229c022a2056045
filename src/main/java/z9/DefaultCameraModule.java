package z9;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import y9.PickedImage;
import y9.PickerConstants;

/**
 * The default camera module. The camera app returns its picture in the result's "data" extra,
 * which is written to a JPEG file in the app's cache and handed on as one picked image.
 */
public class DefaultCameraModule implements CameraModule {

    @Override
    public Intent createIntent(Activity activity, PickerConstants constants) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // null when no camera app can take the intent
        return intent.resolveActivity(activity.getPackageManager()) != null ? intent : null;
    }

    @Override
    public void handleResult(Context context, Intent data, ResultCallback callback) {
        List<PickedImage> images = new ArrayList<>();
        Bitmap bitmap = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
        if (bitmap != null) {
            File file = new File(context.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                images.add(new PickedImage(0, file.getName(), file.getPath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        callback.onResult(images);
    }
}
