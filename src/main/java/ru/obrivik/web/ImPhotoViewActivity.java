package ru.obrivik.web;

import a1.a_2;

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

import c1.q_2;

import com.bumptech.glide.Glide;

import r1.f_2;

import s1.i_2;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows one photo with pinch zoom. It can optionally hand the photo URL back to the caller as its
 * result.
 */
public class ImPhotoViewActivity extends AppCompatActivity
{
    private ImageView imageView;

    private boolean showSendButton;

    private Button sendButton;

    private Toolbar toolbar;

    private ProgressBar progressBar;

    public String photoUrl;

    PhotoViewAttacher photoViewAttacher;

    /**
     * Needs photoUrl and showSendButton to be set first, as onCreate does.
     */
    public void initViews()
    {
        imageView = (ImageView) findViewById(R.id.imageView_im_photo);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_im_photo);
        sendButton = (Button) findViewById(R.id.btn_send_photo);

        // Without send_btn the button's visibility and click handling are left as the layout
        // defines them.
        if (showSendButton)
        {
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent();
                    // The returned URL is the one after the "_toto" replacement made in onCreate.
                    intent.putExtra("photo_url", photoUrl);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }

        Glide.with(this).load(photoUrl).d0(R.drawable.md_transparent).J0(new f_2<Drawable>()
        {
            @Override
            public boolean a(q_2 e, Object model, i_2<Drawable> target, boolean isFirstResource)
            {
                // On a failed load only the progress bar is hidden and a toast shown;
                // photoViewAttacher stays null.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ImPhotoViewActivity.this, "Открыть фото не удалось, возможно, отсутствует сеть", Toast.LENGTH_LONG).show();
                return false;
            }

            @Override
            public boolean b(Drawable resource, Object model, i_2<Drawable> target, a_2 dataSource, boolean isFirstResource)
            {
                progressBar.setVisibility(View.GONE);

                // Zoom is attached only after the drawable has arrived, so it works on the loaded
                // image.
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
        // FLAG_SECURE keeps the photo out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        photoUrl = getIntent().getStringExtra("photo_url");
        showSendButton = getIntent().getBooleanExtra("send_btn", false);

        // A missing photo_url closes the screen before any view is set up.
        if (photoUrl == null)
        {
            Toast.makeText(getApplicationContext(), "Открыть фотографию не удалось, попробуйте повторить попытку заново", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Done after the null check, so replace never gets a null string.
        photoUrl = photoUrl.replace("_toto", "");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Y().z(getResources().getDrawable(R.drawable.ic_ab_back, null));
        Y().t(true);
        Y().C("Фотография");

        toolbar.setBackgroundColor(Color.TRANSPARENT);

        p7.d_2.a(this,
                new q7.a_2.b_2()
                        .c(q7.d_2.VERTICAL)
                        .e(1.0f)
                        .d(0.2f)
                        .a());

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar home arrow closes the screen. The item is still passed to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
