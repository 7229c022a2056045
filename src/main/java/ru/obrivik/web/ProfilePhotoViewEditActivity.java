/*
 * Shows a profile's photos as a full-screen swipeable gallery and lets the viewer edit a photo's
 * description, make it the main photo, rotate it, delete it or tap its like bar. The photo list
 * and the starting photo come from the launching intent. Every action goes through
 * sendMediaRequest, which picks a server script by an integer code, and a 200 reply is applied by
 * handleResponse. handleResponse changes the shared photo list through the pager adapter and sets
 * the changed and reloadNeeded flags. On leaving by back, the up arrow or a vertical swipe, a
 * changed list is returned to the caller as the activity result.
 */
package ru.obrivik.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.util.AppUtils;
import app.util.GenderHelper;

import model.ProfilePhoto;

import api.ApiClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;


import uk.co.senab.photoview.PhotoViewAttacher;
import dialog.MessageDialog;

public class ProfilePhotoViewEditActivity extends AppCompatActivity {

    /**
     * The adapter reads this same list for its page count and content, and its edit methods change
     * it in place. returnResult sends it back, so it is the single copy of the photo state.
     */
    private ArrayList<ProfilePhoto> photos = new ArrayList<>();// массив данных о фотографиях
    /**
     * Set in onCreate to the index whose thumbUrl equals the position_view extra. It stays 0 when
     * nothing matches, and the last match wins because the loop does not break.
     */
    private int startPosition = 0;// дефолтная позиция, открывает до нажатой фотки
    private int profileId = 0;// номер профиля
    private int userId = 0;// номер пользоватебя
    private int profileGender;// пол профиля
    /**
     * Index of the photo that the menu actions work on. It starts at startPosition and
     * onPageSelected updates it.
     */
    private int currentPage;// активная страница просмотра
    private PhotoPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private String positionView, profileName;
    private SharedPreferences prefs;
    private ApiClient apiClient;
    private RequestParams requestParams;
    PhotoViewAttacher photoViewAttacher;
    MessageDialog progressDialog;
    /**
     * changed is set by any applied edit and decides whether leaving returns a result.
     * reloadNeeded is set only for avatar, rotate and delete, not for description edits. isActive
     * is true between onResume and onPause and gates the dialogs.
     */
    private boolean changed = false, isActive = true, reloadNeeded = false;
    private GenderHelper genderHelper = new GenderHelper();
    /**
     * Limits the retry after a non-login 401 to one attempt. A 200 reply clears it.
     */
    private boolean authRetried = false;// флаг авторизации

    @Override
    protected void onCreate( Bundle b ){
        super.onCreate(b );
        setContentView(R.layout.activity_profileviewphoto );

        positionView = getIntent().getStringExtra( "position_view" );
        profileId = getIntent().getIntExtra( "profile_id", 0 );
        profileGender = getIntent().getIntExtra( "profile_pol", 0 );
        profileName = getIntent().getStringExtra( "profile_name" );
        // A missing extra gives null. The screen then shows a toast and finishes before the
        // toolbar, the pager or the API client are set up.
        photos = (ArrayList<ProfilePhoto>) getIntent().getSerializableExtra( "ProfilePhotoData" );
        if( photos == null ) {
            Toast.makeText( getApplicationContext(), "Открыть галерею не удалось, попробуйте перезайти в профиль", Toast.LENGTH_SHORT ).show();
            finish();
            return;
        }
        // With thumbs a, b, c and position_view equal to b, startPosition becomes 1 and the
        // gallery opens on the second photo.
        for( int j = 0; j < photos.size(); j++ ) {
            if( photos.get(j).thumbUrl.equals(positionView))
                startPosition = j;
        }
        currentPage = startPosition;

        // панель наверху
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_ab_back, null));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(profileName);
        // The subtitle is 1-based: startPosition 2 of 5 photos shows "3 из 5 фото".
        toolbar.setSubtitle((startPosition + 1) + " из " + photos.size() + " фото");
        // These are ARGB colours: a mostly transparent black bar, with title text that is white at
        // alpha 0xC8.
        toolbar.setBackgroundColor(Color.parseColor("#20000000"));
        toolbar.setTitleTextColor(Color.parseColor("#C8ffffff"));
        toolbar.setSubtitleTextColor(Color.parseColor("#C8ffffff"));
        // вертикальный свайп
        SlidrConfig sbc;
        // Attaches a vertical drag-to-dismiss gesture to the activity. Only the closing callback
        // does any work.
        sbc = new SlidrConfig.Builder()
            .position(SlidrPosition.VERTICAL)
            .sensitivity(1f)
            .distanceThreshold(0.2f)
            .listener(new SlidrListener() {
                @Override
                public void onSlideChange(float p) {

                }

                @Override
                public void onSlideStateChanged(int borderDirection) {

                }

                @Override
                public void onSlideOpened() {

                }

                @Override
                public boolean onSlideClosed() {// свайп закрывающий фотографию
                    // When photos were edited, returnResult sets the result and calls finish
                    // before Slidr closes the screen, so the caller still gets the updated list.
                    if( changed )
                        returnResult();
                    // false: Slidr closes the screen itself
                    return false;
                }
            }).build();
        Slidr.attach(this,sbc);
        // Runs after the toolbar is set, because the page listener writes the toolbar subtitle.
        setupPager();// пейджер фоток
    }

    @Override
    public boolean onCreateOptionsMenu( Menu m ){
        getMenuInflater().inflate( R.menu.prof_photo_edit, m );
        return super.onCreateOptionsMenu( m );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem i ){
        int id = i.getItemId();
        // The up arrow goes through onBackPressed, so it returns edits exactly as the back key
        // does.
        if( id == android.R.id.home )
            onBackPressed();
        else if( id == R.id.action_profile_photo_desc )
            editDescription();
        else if( id == R.id.action_profile_photo_ava )
            setAsAvatar();
        else if( id == R.id.action_profile_photo_rotate )
            rotatePhoto();
        else if( id == R.id.action_profile_photo_delete )
            confirmDelete();

        // Every branch falls through to the superclass, and its return value is passed on.
        return super.onOptionsItemSelected( i );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels in-flight requests so that no callback shows dialogs on a hidden screen. The
        // onCancel handler then dismisses any progress dialog.
        apiClient.cancelRequests();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }


    public void setupPager(){
        // Creates prefs and apiClient here, and sendMediaRequest and onPause both rely on them. So
        // this must run in onCreate before any request or pause.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiClient = new ApiClient(this, prefs);
        // The stored user id; updatePhotoPath uses it to build a rotated photo's new URL.
        userId = prefs.getInt("user_id",0);

        pagerAdapter = new PhotoPagerAdapter(this);
        viewPager = findViewById(R.id.viewpager);
        viewPager.setPageMargin(20);
        viewPager.setAdapter(pagerAdapter);
        // The jump to the first page happens before the listener is added, so it fires no
        // onPageSelected. currentPage was already set in onCreate.
        viewPager.setCurrentItem(startPosition);
        // обрабатываем текущую страницу т.е. когда свайпаем
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected( int position ){
                currentPage = position;
                // Keeps the counter in step with swipes: moving to index 3 of 7 shows "4 из 7
                // фото".
                toolbar.setSubtitle(String.valueOf(position+1) +" из "+ String.valueOf(photos.size()) +" фото");
            }

            @Override
            public void onPageScrollStateChanged( int state ){

            }
        });
    }

    /**
     * Asks for confirmation only while the screen is active. Confirming sends delete code 4 for
     * the photo on the current page.
     */
    public void confirmDelete(){
        if( isActive )
            new MessageDialog.DialogBuilder(this).title("Удаление").content("Вы уверены, что хотите удалить эту фотографию?").positiveText("Удалить").negativeText("Отмена").callback(new MessageDialog.DialogCallback() {
                @Override
                public void onNegative( MessageDialog d ){
                    super.onNegative( d );
                    d.dismiss();
                }

                @Override
                public void onPositive( MessageDialog d ){
                    if( photos.size() != 0 )
                        sendMediaRequest( 4, photos.get(currentPage).mediaId, "", 0 );
                    else
                        Toast.makeText( getApplicationContext(), "Ошибка. Необходимо перезайти в просмотр фотографий", Toast.LENGTH_SHORT ).show();
                    super.onPositive( d );
                }
            }).cancelable(true).show();
    }
    /**
     * Opens an input prefilled with the current photo's description. The entered text is sent with
     * code 1, and the screen changes only after the server confirms.
     */
    public void editDescription(){
        if( isActive )
            new MessageDialog.DialogBuilder(this).title("Описание фотографии").input("Введите описание", photos.get(currentPage).description, true, new MessageDialog.DialogInputCallback() {
                @Override
                public void onInput( MessageDialog d, CharSequence s ){
                    sendMediaRequest( 1, photos.get(currentPage).mediaId, s.toString(), 0);
                }
            }).positiveText("Сохранить").negativeText("Закрыть").cancelable(true).show();
    }
    public void setAsAvatar(){
        // Checks that currentPage indexes the list before reading it. An isAvatar of 0 means the
        // photo is not yet the main one.
        if( photos.size() != 0 && photos.size() > currentPage ) {
            if( photos.get(currentPage).isAvatar == 0 )
                sendMediaRequest( 2, photos.get(currentPage).mediaId, "", 0 );
            else
                Toast.makeText( getApplicationContext(), "Эта фотография уже установлена главной", Toast.LENGTH_LONG ).show();
        } else {
            Toast.makeText( getApplicationContext(), "Ошибка. Необходимо перезайти в просмотр фотографий", Toast.LENGTH_LONG ).show();
        }
    }
    public void rotatePhoto(){
        if( photos.size() != 0 ) {
            // Code 3 asks the server to rotate the photo. The new file name comes back in the
            // reply.
            sendMediaRequest( 3, photos.get(currentPage).mediaId, "", 0 );
        } else
            Toast.makeText( getApplicationContext(), "Ошибка. Необходимо перезайти в просмотр фотографий", Toast.LENGTH_SHORT ).show();
    }

    /**
     * The action codes are 1 for description, 2 for avatar, 3 for rotate and 4 for delete. Any
     * other code, including the 0 sent by the like bar, requests media_like.php with task=show.
     * The auth_uid argument is 0 for a first attempt and 1 for the single retry after a 401.
     */
    public void sendMediaRequest( final int param_id, final int _id, final String _str, final int auth_uid){
        // A fresh parameter set is built on every call. The 401 retry therefore rebuilds the same
        // parameters from the final arguments.
        requestParams = new RequestParams();
        String P_URL;
        if( param_id == 1 ) {//edit desc
            P_URL = "js/ajax/media_desc_edit.php";
            requestParams.put( "id", _id );
            requestParams.put( "desc", _str );
        }
        else if( param_id == 2 ) {//set as avatar
            P_URL = "js/ajax/media_avatar.php";
            requestParams.put( "id", _id );
        }
        else if( param_id == 3 ) {//rotate
            P_URL = "imagerotate.php";
            requestParams.put( "id", _id );
        }
        else {
            // Every branch sends the media id as "id"; only the description edit adds a second
            // field.
            requestParams.put( "id", _id );
            if (param_id == 4)//delete
                P_URL = "js/ajax/media_delete.php";
            else {//click like
                P_URL = "js/ajax/media_like.php";
                requestParams.put("task", "show");
            }
        }
        apiClient.request( auth_uid, P_URL, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // The progress dialog is shown only while active and cannot be dismissed by
                // tapping outside. Its cancel button aborts all of the client's pending requests.
                if( isActive )
                    progressDialog = new MessageDialog.DialogBuilder(ProfilePhotoViewEditActivity.this).content("Пожалуйста, подождите").progress(true, 100, false).negativeText("Отменить").cancelable(false).callback(new MessageDialog.DialogCallback() {
                        @Override
                        public void onNegative( MessageDialog d ){
                            apiClient.cancelRequests();
                        }
                    }).show();
            }

            @Override
            public void onFinish() {
                // The null check covers requests started while paused, when no dialog was created.
                if( progressDialog != null ) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public void onCancel() {
                // A request cancelled on pause gets no onFinish, so its dialog is dismissed here.
                if( progressDialog != null ) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.log("answer json",response.toString());
                // Only status 200 is applied; any other success code is ignored.
                if( statusCode == 200 ){
                    authRetried = false;
                    try{
                        // A reply that carries a new token saves it to preferences, and prefs is
                        // re-read from the default preferences.
                        if( !response.isNull("token") ) {
                            SharedPreferences.Editor se = prefs.edit();
                            se.putString("token", response.getString("token") );
                            se.apply();
                            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());// новые настройки
                        }
                        // The shared handler runs first. handleResponse below still runs even if
                        // reading the token throws, because the catch closes before it.
                        AppUtils.handleResponse( ProfilePhotoViewEditActivity.this, response, isActive );
                    } catch(JSONException e) {e.printStackTrace();}
                    //парсим
                    handleResponse(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode) );
                // Status 0 means no HTTP reply arrived at all.
                if( statusCode == 0 )// отсутствует подключение к сети
                    Toast.makeText( getApplicationContext(), "Отсутствует подключение к сети", Toast.LENGTH_SHORT ).show();
                else if( statusCode == 401 ) {
                    AppUtils.log( "onFailure: ", String.valueOf(response) );
                    try {
                        int errorCode = 0;
                        // A missing body or missing error field leaves errorCode at 0, so the
                        // request goes down the retry path.
                        if( response != null && !response.isNull("error") )
                            errorCode = response.getInt("error");
                        // Error 2 clears all stored credentials and replaces this screen with the
                        // login screen.
                        if( errorCode == 2 ){// не авторизован
                            SharedPreferences.Editor se = prefs.edit();
                            se.remove("token");
                            se.remove("user_id");
                            se.remove("user_email");
                            se.remove("user_password");
                            se.apply();
                            // переходим на логин экран
                            Intent i = new Intent(ProfilePhotoViewEditActivity.this, LoginActivity.class);
                            startActivity(i);
                            finish();
                        } else {// другая ошибка авторизации
                            // The first 401 of this kind resends the same action with auth_uid 1
                            // and sets the flag. A second 401 shows the toast and clears the flag,
                            // so the next action may retry again.
                            if( !authRetried ) {// соверщаем только однукратное обращение
                                sendMediaRequest( param_id, _id, _str, 1 );
                                authRetried = true;
                            } else {
                                authRetried = false;
                                Toast.makeText(getApplicationContext(), "Авторизация не удалась. Попробуйте перезапустить приложение или зайти позже", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch(JSONException e) {e.printStackTrace();}
                } else
                    Toast.makeText( getApplicationContext(), "Произошла ошибка " + Integer.toString(statusCode), Toast.LENGTH_LONG ).show();
            }
        });
    }
    /**
     * Reads the "answer" object and checks show_list, desc_saved, ava_saved, rotate and delete in
     * that order. Only the first key present is acted on, and a reply without "answer" changes
     * nothing.
     */
    public void handleResponse( JSONObject response ){
        try {
            if( !response.isNull("answer") ){
                JSONObject jObj = (JSONObject) response.get("answer");
                if( !jObj.isNull("show_list") )
                    new MessageDialog.DialogBuilder(this).title("Информация").content(jObj.getString("show_list")).negativeText("Закрыть").cancelable(true).show();
                else if( !jObj.isNull("desc_saved") ) {
                    changed = true;
                    // Marks the list changed but not reloadNeeded, because a description edit
                    // alone does not need the caller to reload.
                    pagerAdapter.updateDescription(jObj.getInt("media_id"), jObj.getString("new_desc"));
                } else if( !jObj.isNull("ava_saved") ) {
                    changed = reloadNeeded = true;
                    pagerAdapter.markAsAvatar(jObj.getInt("media_id"));
                    Toast.makeText( getApplicationContext(), "Фотография установлена главной", Toast.LENGTH_LONG ).show();
                } else if( !jObj.isNull("rotate") ) {
                    changed = reloadNeeded = true;
                    pagerAdapter.updatePhotoPath(jObj.getInt("media_id"), jObj.getString("new_name"));
                } else if( !jObj.isNull("delete") ) {
                    changed = reloadNeeded = true;
                    pagerAdapter.removePhoto( jObj.getInt("media_id") );
                    Toast.makeText( getApplicationContext(), "Фотография удалена", Toast.LENGTH_LONG ).show();
                    // Deleting the last photo leaves the screen through onBackPressed, which
                    // returns the now empty list because changed is set. Otherwise the counter is
                    // redrawn: deleting one of 5 photos while on index 1 shows "2 из 4 фото".
                    if( pagerAdapter.getCount() == 0 )
                        onBackPressed();
                    else
                        toolbar.setSubtitle((currentPage + 1) + " из " + photos.size() + " фото");
                }
            }
        } catch( JSONException e ){
            // A malformed field stops processing for this reply; flags set before the failing read
            // stay set.
            AppUtils.log("JSON Parser", "Error parsing data "+e.toString());
        }
    }
    /**
     * Returns the edited list under the same key it arrived with, plus the reload flag under
     * getReloadActivity, and then closes the screen.
     */
    public void returnResult() {
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putSerializable("ProfilePhotoData", photos);
        i.putExtras(b);
        i.putExtra("getReloadActivity", reloadNeeded);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // With no edits the normal back path runs, and no result is set.
        if( !changed )
            super.onBackPressed();
        else
            returnResult();
    }

    /**
     * Pages are built straight from the activity's photos list. Its edit methods change that list
     * by media id and then rebuild the pages.
     */
    public class PhotoPagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;

        public PhotoPagerAdapter( Context c ) {
            context = c;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject( View view, Object object ) {
            // Each page's root view is the key object returned by instantiateItem. The cast
            // expects that root to be a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = inflater.inflate(R.layout.item_viewpager_profilephoto, container, false);
            // The full-size image URL is the thumb URL with "_thumb" removed: ".../p12_thumb.jpg"
            // loads ".../p12.jpg".
            String url_item = photos.get(position).thumbUrl.replace("_thumb","");
            ImageView image = itemView.findViewById(R.id.imageView_profile_photo);
            ImageView prof_photo_like = itemView.findViewById(R.id.prof_photo_like);
            final ProgressBar progressBar = itemView.findViewById(R.id.progressBar_profile_photo);
            LinearLayout layout_media_like = itemView.findViewById(R.id.layout_media_like);
            TextView txt_profile_photo_desc = itemView.findViewById(R.id.txt_profile_photo_desc);
            TextView prof_photo_like_num = itemView.findViewById(R.id.prof_photo_like_num);
            // описание пода фоткой
            if( !photos.get(position).description.equals("") )
                txt_profile_photo_desc.setText(photos.get(position).description);
            else
                txt_profile_photo_desc.setVisibility(View.GONE);
            // Any non-zero userLiked shows the filled like icon.
            prof_photo_like.setImageResource(photos.get(position).userLiked != 0 ? R.drawable.prof_photo_like_on : R.drawable.prof_photo_like);
            layout_media_like.setOnClickListener(new View.OnClickListener() {// лайк фотографии
                @Override
                public void onClick( View v ){
                    // Uses the position captured when this page was built. Code 0 falls through to
                    // the like request in sendMediaRequest.
                    sendMediaRequest( 0, photos.get(position).mediaId, "", 0 );
                }
            });
            prof_photo_like_num.setText(String.valueOf(photos.get(position).likes));
            progressBar.setVisibility(View.VISIBLE);
            // Both listener methods return false, so Glide still delivers the result to the target
            // given in into(image). The spinner is hidden on success and on failure alike.
            Glide.with(ProfilePhotoViewEditActivity.this).load(url_item).listener(new RequestListener<Drawable>(){

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText( getApplicationContext(), "Открыть фото не удалось, возможно, отсутствует сеть", Toast.LENGTH_LONG ).show();
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    image.setImageDrawable(resource);
                    // Adds pinch zoom to the loaded image. The field keeps only the most recently
                    // loaded page's attacher.
                    photoViewAttacher = new PhotoViewAttacher(image);
                    return false;
                }

                }).into(image);

            // The inflated page is added to the pager and returned as its key for isViewFromObject
            // and destroyItem.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object ) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getItemPosition( Object object ){
            // Reporting every page as changed makes notifyDataSetChanged destroy and rebuild all
            // pages. That is how edits to the list become visible.
            return POSITION_NONE;
        }

        /**
         * Sets isAvatar to 1 on the photo whose mediaId is p and clears it on any other photo that
         * had it. For ids 7, 8 and 9 with 7 as the old avatar, p = 9 leaves only 9 marked.
         */
        public void markAsAvatar( int p ){
            for( int i = 0; i < photos.size(); i++ ) {
                if( photos.get(i).mediaId == p )
                    photos.get(i).isAvatar = 1;
                if( photos.get(i).mediaId != p && photos.get(i).isAvatar == 1 )
                    photos.get(i).isAvatar = 0;
            }
            notifyDataSetChanged();
        }

        public void updatePhotoPath( int p, String s ){
            for( int i = 0; i < photos.size(); i++ )
                if( photos.get(i).mediaId == p ) {
                    // The new thumb URL is the user's photo base URL plus the returned name plus
                    // "_thumb.jpg". For the name "r5", pages then load base + "r5.jpg", and the
                    // cache is bypassed by the new name.
                    photos.get(i).thumbUrl = genderHelper.getPhotoBaseUrl(userId) +s +"_thumb.jpg";
                    break;
                }

            notifyDataSetChanged();
        }

        /**
         * Replaces the caption of the first photo with media id p and rebuilds the pages to show
         * it.
         */
        public void updateDescription( int p, String s ){
            for( int i = 0; i < photos.size(); i++ )
                if( photos.get(i).mediaId == p ) {
                    photos.get(i).description = s;
                    break;
                }

            notifyDataSetChanged();
        }

        public void removePhoto( int p ){
            for( int i = 0; i < photos.size(); i++ )
                if( photos.get(i).mediaId == p ) {
                    // Only the first match is removed. An unknown id leaves the list unchanged,
                    // but the pages are still rebuilt.
                    photos.remove(i);
                    break;
                }

            notifyDataSetChanged();
        }
    }
}
