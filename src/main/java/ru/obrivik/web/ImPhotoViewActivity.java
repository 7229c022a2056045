/*
 * Shows a single remote photo full-screen with pinch zoom and a vertical swipe to close. The
 * caller passes "photo_url" and, optionally, "send_btn". With send_btn set, a button returns the
 * URL to the caller as an RESULT_OK result. FLAG_SECURE keeps the window out of screenshots and
 * the recents preview.
 */
package ru.obrivik.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrPosition;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImPhotoViewActivity extends AppCompatActivity
{
    private ImageView imageView;

    /**
     * Taken from the "send_btn" extra, which defaults to false, so the send button stays hidden
     * unless the caller asks for it.
     */
    private boolean showSendButton;

    private Button sendButton;

    private Toolbar toolbar;

    private ProgressBar progressBar;

    /**
     * Holds the URL after the "_toto" removal in onCreate; both the image load and the result
     * intent use this cleaned value.
     */
    public String photoUrl;

    PhotoViewAttacher photoViewAttacher;

    /**
     * Must run after onCreate has set photoUrl and showSendButton. It wires the optional send
     * button and starts the Glide load, whose listener hides the progress bar whether the load
     * succeeds or fails.
     */
    public void initViews()
    {
        imageView = (ImageView) findViewById(R.id.imageView_im_photo);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_im_photo);
        sendButton = (Button) findViewById(R.id.btn_send_photo);

        if (showSendButton)
        {
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent();
                    intent.putExtra("photo_url", photoUrl);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }

        Glide.with(this).load(photoUrl).placeholder(R.drawable.md_transparent).listener(new RequestListener<Drawable>()
        {
            // Returning false lets Glide go on with its normal failure handling after the toast.
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
            {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ImPhotoViewActivity.this, "Открыть фото не удалось, возможно, отсутствует сеть", Toast.LENGTH_LONG).show();
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
            {
                // The drawable is set by hand, and PhotoViewAttacher is created only now, so zoom
                // attaches to a loaded image. Returning false also lets Glide deliver the resource
                // to the same view.
                progressBar.setVisibility(View.GONE);

                imageView.setImageDrawable(resource);
                photoViewAttacher = new PhotoViewAttacher(imageView);

                return false;
            }
        }).into(imageView);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imviewphoto);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        photoUrl = getIntent().getStringExtra("photo_url");
        showSendButton = getIntent().getBooleanExtra("send_btn", false);

        // With no URL, the activity closes right away and no views are set up.
        if (photoUrl == null)
        {
            Toast.makeText(getApplicationContext(), "Открыть фотографию не удалось, попробуйте повторить попытку заново", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Removes every "_toto" from the URL before it is loaded or returned.
        photoUrl = photoUrl.replace("_toto", "");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Фотография");

        toolbar.setBackgroundColor(Color.TRANSPARENT);

        // Vertical swipe with a 0.2 distance threshold, so dragging about a fifth of the screen
        // dismisses the activity.
        Slidr.attach(this,
                new SlidrConfig.Builder()
                        .position(SlidrPosition.VERTICAL)
                        .sensitivity(1.0f)
                        .distanceThreshold(0.2f)
                        .build());

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar back arrow closes the activity without setting a result.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
