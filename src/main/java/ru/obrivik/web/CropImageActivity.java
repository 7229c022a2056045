package ru.obrivik.web;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;

/**
 * Crops an image at a fixed 10:10, square, ratio.
 */
public class CropImageActivity extends Activity {

    Bitmap croppedBitmap;

    private int aspectRatioX = 10;

    private int aspectRatioY = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropimage);

        final CropImageView cropView = findViewById(R.id.CropImageView);
        Button rotateButton = findViewById(R.id.Button_rotate);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropView.c(90);
            }
        });

        cropView.setAspectRatio(10, 10);

        Button cropButton = findViewById(R.id.Button_crop);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cropping replaces the shown image with the result, so each further crop works on
                // the already cropped bitmap. The ratio is set back to 10:10, the same as in
                // onCreate.
                croppedBitmap = cropView.getCroppedImage();
                cropView.setImageBitmap(croppedBitmap);
                cropView.setAspectRatio(10, 10);
            }
        });

        cropView.setGuidelines(1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These keys must match the ones written in onSaveInstanceState.
        aspectRatioX = savedInstanceState.getInt("ASPECT_RATIO_X");
        aspectRatioY = savedInstanceState.getInt("ASPECT_RATIO_Y");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ASPECT_RATIO_X", aspectRatioX);
        outState.putInt("ASPECT_RATIO_Y", aspectRatioY);
    }
}
