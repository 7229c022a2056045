package z9;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import y9.PickerConstants;

/**
 * The picker's camera module: builds the capture intent and turns its result into images.
 */
public interface CameraModule {
    Intent createIntent(Activity activity, PickerConstants constants);

    void handleResult(Context context, Intent data, ResultCallback callback);
}
