/*
 * Custom toolbar view with a back button, a camera button, a title and a done label, all styled
 * from PickerConstants. Callers bind the constants first, then attach click listeners and show or
 * hide the done label through setDoneVisible.
 */
package ru.obrivik.web.ImagePicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import ru.obrivik.web.R;

import y9.PickerConstants;

public class ImagePickerToolbar extends RelativeLayout {

  private AppCompatImageView backButton;
  private AppCompatImageView cameraButton;
  private TextView titleView;
  private TextView doneView;

  public ImagePickerToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    View.inflate(context, R.layout.imagepicker_toolbar, this);

    // In the layout editor the view lookups are skipped, so the four fields stay null there and
    // only the inflated layout is drawn.
    if (isInEditMode()) return;

    titleView = findViewById(R.id.text_toolbar_title);
    doneView = findViewById(R.id.text_toolbar_done);
    backButton = findViewById(R.id.image_toolbar_back);
    cameraButton = findViewById(R.id.image_toolbar_camera);
  }

  public void bind(PickerConstants constants) {
    setBackgroundColor(constants.getBackgroundColor());
    titleView.setText(
            constants.hasSingleTitle() ? constants.getSingleTitle() : constants.getMultiTitle()
    );
    titleView.setTextColor(constants.getTextColor());
    doneView.setText(constants.getDoneText());
    doneView.setTextColor(constants.getTextColor());
    backButton.setColorFilter(constants.getIconColor());
    cameraButton.setColorFilter(constants.getIconColor());
    // When the camera is disabled, the camera button is set to GONE and so takes no space in the
    // layout.
    cameraButton.setVisibility(constants.isCameraEnabled() ? View.VISIBLE : View.GONE);
    // Every bind hides the done label again; setDoneVisible is the only other place that changes
    // its visibility.
    doneView.setVisibility(View.GONE);
  }

  public void setDoneVisible(boolean visible) {
    doneView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void setOnBackClickListener(OnClickListener listener) {
    backButton.setOnClickListener(listener);
  }

  public void setOnCameraClickListener(OnClickListener listener) {
    cameraButton.setOnClickListener(listener);
  }

  public void setOnDoneClickListener(OnClickListener listener) {
    doneView.setOnClickListener(listener);
  }

  public void setTitle(String text) {
    titleView.setText(text);
  }
}
