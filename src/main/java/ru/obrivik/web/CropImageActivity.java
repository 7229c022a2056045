/*
 * Runs one crop screen. onCreate decodes the source file into a CropImageView and wires the rotate
 * and crop buttons; the crop button writes the result to the app cache and finishes. The
 * aspect-ratio fields survive recreation through the instance-state bundle.
 */
package ru.obrivik.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image at the "image_path" extra at a fixed 10:10, square, ratio and returns the crop
 * as a JPEG file under the result's "image_path".
 */
public class CropImageActivity extends Activity {

    /**
     * Set only when the crop button is tapped.
     */
    Bitmap croppedBitmap;

    /**
     * 10:10 reduces to 1:1, which keeps the crop frame square.
     */
    private int aspectRatioX = 10;

    private int aspectRatioY = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropimage);

        final CropImageView cropView = findViewById(R.id.CropImageView);
        // decodeFile returns null when the path is missing or the file can't be decoded, and the
        // view is then left without an image.
        Bitmap source = BitmapFactory.decodeFile(getIntent().getStringExtra("image_path"));
        if (source != null) cropView.setImageBitmap(source);
        Button rotateButton = findViewById(R.id.Button_rotate);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap turns the image a further 90 degrees.
                cropView.rotateImage(90);
            }
        });

        cropView.setAspectRatio(aspectRatioX, aspectRatioY);

        Button cropButton = findViewById(R.id.Button_crop);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The crop is shown, saved and handed back to the caller.
                croppedBitmap = cropView.getCroppedImage();
                cropView.setImageBitmap(croppedBitmap);
                // The timestamp gives each crop its own file name in the cache directory.
                File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    // The result is set only after the JPEG is written at quality 90. If writing
                    // throws, finish runs with no result set, so the caller gets RESULT_CANCELED.
                    setResult(RESULT_OK, new Intent().putExtra("image_path", file.getPath()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finish();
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
