/*
 * Pages through another user's photos and lets the viewer like them. onCreate reads the photo list
 * from the intent, picks the start page and sets up the ViewPager, whose adapter builds each page
 * from that same list. A tap on a page's like area calls likePhoto; its reply edits the list in
 * place, sets changed and redraws the pages. onBackPressed is also reached from the toolbar's home
 * item, and it sends the edited list back only when changed is set.
 */
package ru.obrivik.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import cz.msebera.android.httpclient.Header;
import model.ProfilePhoto;

/**
 * Another user's photos, opened from ProfileActivity for result 25 with ProfilePhotoData,
 * profile_id, profile_name, profile_pol and position_view (the thumbnail URL to open on). A tap on
 * the like area likes the photo (js/ajax/media_like.php, task=like). Leaving after a like returns
 * RESULT_OK with the updated ProfilePhotoData.
 */
public class ProfilePhotoViewActivity extends AppCompatActivity {
    /**
     * The list from the intent; likes edit its items in place and the same list is sent back as
     * the result.
     */
    private ArrayList<ProfilePhoto> photos;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private ApiClient apiClient;
    private SharedPreferences prefs;
    /**
     * changed is set once a like reply is applied and decides whether leaving returns a result.
     * authRetried limits the 401 resend to one until a success clears it.
     */
    private boolean changed = false, authRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profileviewphoto);
        photos = (ArrayList<ProfilePhoto>) getIntent().getSerializableExtra("ProfilePhotoData");
        if (photos == null || photos.isEmpty()) {
            // Without photos there is nothing to page through, so the screen closes and the return
            // skips all setup, leaving apiClient null.
            finish();
            return;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);
        String positionView = getIntent().getStringExtra("position_view");
        int start = 0;
        // Matches the extra against each thumbnail URL; the last match wins, and no match (or a
        // missing extra) leaves page 0.
        for (int i = 0; i < photos.size(); i++)
            if (photos.get(i).thumbUrl.equals(positionView)) start = i;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("profile_name"));
        toolbar.setTitleTextColor(Color.parseColor("#C8ffffff"));
        toolbar.setSubtitleTextColor(Color.parseColor("#C8ffffff"));
        // Set here because the page listener is added after setCurrentItem and so is not called
        // for the start page.
        setSubtitle(start);

        viewPager = findViewById(R.id.viewpager);
        viewPager.setPageMargin(20);
        viewPager.setAdapter(new PhotoPagerAdapter(this));
        viewPager.setCurrentItem(start);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSubtitle(position);
            }
        });
    }

    private void setSubtitle(int position) {
        // Position is 0-based, so the third page of 5 shows "3 из 5 фото".
        toolbar.setSubtitle((position + 1) + " из " + photos.size() + " фото");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause drops a like whose reply has not arrived; the null check covers the
        // early return in onCreate.
        if (apiClient != null) apiClient.cancelRequests();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routed through onBackPressed so the toolbar arrow also returns the edited list.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (changed) {
            Intent data = new Intent();
            data.putExtra("ProfilePhotoData", photos);
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Likes one photo; auth is 1 on the resend after a 401.
     */
    void likePhoto(final int mediaId, int auth) {
        RequestParams params = new RequestParams();
        params.put("id", mediaId);
        params.put("task", "like");
        apiClient.request(auth, "js/ajax/media_like.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                authRetried = false;
                try {
                    if (!response.isNull("token"))
                        prefs.edit().putString("token", response.getString("token")).apply();
                    JSONObject answer = response.optJSONObject("answer");
                    // A reply without answer, or with a null liked, changes nothing and leaves
                    // changed unset.
                    if (answer != null && !answer.isNull("liked")) {
                        for (ProfilePhoto photo : photos)
                            if (photo.mediaId == answer.getInt("media_id")) {
                                photo.userLiked = answer.getInt("liked");
                                photo.likes = answer.getInt("media_likes");
                            }
                        changed = true;
                        // Together with POSITION_NONE in the adapter, this rebuilds the pages so
                        // the icon and count redraw.
                        viewPager.getAdapter().notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // No network is checked first. A 401 is resent once with auth 1, and a second one
                // in a row shows the error toast with its code.
                if (statusCode == 0) {
                    Toast.makeText(getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_SHORT).show();
                } else if (statusCode == 401 && !authRetried) {
                    authRetried = true;
                    likePhoto(mediaId, 1);
                } else {
                    Toast.makeText(getApplicationContext(), "Произошла ошибка " + statusCode, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds pages straight from photos, so its count and content follow any change to that list.
     */
    class PhotoPagerAdapter extends PagerAdapter {
        private final LayoutInflater inflater;

        PhotoPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ProfilePhoto photo = photos.get(position);
            View itemView = inflater.inflate(R.layout.item_viewpager_profilephoto, container, false);
            itemView.findViewById(R.id.progressBar_profile_photo).setVisibility(View.GONE);
            TextView description = itemView.findViewById(R.id.txt_profile_photo_desc);
            // A null or empty description hides the caption view.
            if (photo.description != null && !photo.description.equals(""))
                description.setText(photo.description);
            else
                description.setVisibility(View.GONE);
            ((ImageView) itemView.findViewById(R.id.prof_photo_like)).setImageResource(
                    photo.userLiked != 0 ? R.drawable.prof_photo_like_on : R.drawable.prof_photo_like);
            ((TextView) itemView.findViewById(R.id.prof_photo_like_num)).setText(String.valueOf(photo.likes));
            itemView.findViewById(R.id.layout_media_like).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap sends a new request with auth 0; the icon and count change only
                    // when the reply arrives.
                    likePhoto(photo.mediaId, 0);
                }
            });
            // The full image URL is the thumbnail URL with "_thumb" removed, e.g.
            // ".../12_thumb.jpg" becomes ".../12.jpg".
            Glide.with(ProfilePhotoViewActivity.this).load(photo.thumbUrl.replace("_thumb", ""))
                    .into((ImageView) itemView.findViewById(R.id.imageView_profile_photo));
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of the page layout to be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and recreate all
            // pages instead of keeping stale ones.
            return POSITION_NONE;
        }
    }
}
