/*
 * Shows the picked images as a swipeable full-screen gallery, lets the user remove pages, and
 * hands the remaining list back to the caller. onCreate reads the image list and picker config
 * from the launching intent and styles the toolbar. It then calls initViews, which needs config
 * and toolbar to be set already. The inner PhotoPagerAdapter reads the activity's images list
 * directly, so removing an entry there and calling notifyDataSetChanged is what updates the pager.
 * The toolbar subtitle shows the current page as "N из total фото" and is refreshed when a page is
 * selected and after each removal.
 */
package ru.obrivik.web.ImagePicker.ui.imagepicker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import ru.obrivik.web.R;

import y9.PickedImage;
import y9.PickerConstants;

public class ImagePickerPhotoViewActivity extends AppCompatActivity {
    // Declare Variables
    private ArrayList<PickedImage> images = new ArrayList<>();
    private PhotoPagerAdapter adapter;
    private Toolbar toolbar;
    private PickerConstants config;
    private ViewPager pager;

    private void initViews() {
        // The upload button's label comes from config, so config must be read from the intent
        // before initViews runs.
        Button uu = findViewById(R.id.uploadButton);
        uu.setText(config.getUploadButtonText());
        uu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Returns whatever images remain after removals, under the ImagePickerImages key,
                // together with RESULT_OK.
                intent.putParcelableArrayListExtra(
                        "ImagePickerImages",
                        images
                );
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        adapter = new PhotoPagerAdapter(ImagePickerPhotoViewActivity.this);
        // Locate the ViewPager
        pager = findViewById(R.id.viewpager);
        // Leaves a 20-pixel gap between adjacent pages while swiping.
        pager.setPageMargin(20);
        // Set the ViewPagerAdapter into ViewPager
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int i) {
                // Page indexes are zero-based, so page 0 of 3 is shown as 1 из 3.
                toolbar.setSubtitle(String.valueOf(i+1) + " из " +  String.valueOf(images.size()) + " фото");
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadviewphoto);
        // Must run before the subtitle and initViews, because both use images.size().
        images = (ArrayList<PickedImage>) getIntent().getSerializableExtra("images");
        config = getIntent().getParcelableExtra("config");

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Загрузка фотографии");
        // Starts at 1 because the pager opens on its first page; onPageSelected takes over after
        // that.
        toolbar.setSubtitle("1 из " + String.valueOf(images.size()) + " фото");
        // These are ARGB colors: a mostly transparent background with slightly transparent white
        // title and subtitle text.
        toolbar.setBackgroundColor(Color.parseColor("#20000000"));
        toolbar.setTitleTextColor(Color.parseColor("#C8ffffff"));
        toolbar.setSubtitleTextColor(Color.parseColor("#C8ffffff"));
        initViews();
    }// end function onCreate


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.upload_photo_del, menu);
        // The same menu resource serves two screens; this one shows the showPhoto group and hides
        // showChoose.
        menu.setGroupVisible(R.id.showPhoto, true);
        menu.setGroupVisible(R.id.showChoose, false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The home arrow behaves like the system back key, so it ends the screen without the
        // RESULT_OK that the upload button sets.
        if (itemId == android.R.id.home) {
            // ActionBar menu item click
            onBackPressed();

        } else if (itemId == R.id.remove) {
            // remove photo in action bar menu item click
            adapter.removeCurrentImage();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // ViewPagerAdapter class start here !!!
    public class PhotoPagerAdapter extends PagerAdapter {
        int position;
        Context context;
        LayoutInflater inflater;
        RequestOptions glideOptions;

        public PhotoPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            glideOptions = new RequestOptions()
                    .placeholder(R.drawable.imagepicker_image_placeholder)
                    .error(R.drawable.imagepicker_image_placeholder)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        }

        /**
         * Removes the page on screen. The count check keeps get() off an empty list.
         */
        private void removeCurrentImage() {
            if (adapter.getCount() != 0) {
                PickedImage image = images.get(pager.getCurrentItem());
                images.remove(image);
            }
            // Rebuilds the pages even when nothing was removed; because getItemPosition returns
            // POSITION_NONE, each page is re-created from the shortened list.
            notifyDataSetChanged();
            // Removing the last photo closes the screen through onBackPressed instead of leaving
            // an empty pager.
            if (adapter.getCount() == 0) {
                onBackPressed();
            } else {
                // The pager keeps the current index within the new count. Removing index 2 of 3
                // leaves index 1, so the subtitle reads 2 из 2.
                toolbar.setSubtitle(String.valueOf(pager.getCurrentItem() + 1) + " из " + String.valueOf(images.size()) + " фото");
                }
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page's root view as its key, so a view matches only its
            // own object; the cast expects the item layout's root to be a RelativeLayout.
            return view == (RelativeLayout) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.item_viewpager_uploadphoto, container, false);
            String path = images.get(position).getPath();

            this.position = position;


            // Locate the ImageView in viewpager_item.xml
            ImageView imageView = itemView.findViewById(R.id.imageView_profile_photo);

            // Glide loads the file path asynchronously, showing the placeholder while loading and
            // on error, then center-crops and cross-fades the image; DiskCacheStrategy.RESOURCE
            // caches only the decoded result.
            Glide.with(context)
                    .load(path).apply(glideOptions).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);


            // PagerAdapter requires the adapter itself to add the page to the container;
            // destroyItem removes the same view.
            container.addView(itemView);
            return itemView;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and re-create all
            // pages, so a removal does not leave the removed image on screen.
            return POSITION_NONE;
        }
    }
}
