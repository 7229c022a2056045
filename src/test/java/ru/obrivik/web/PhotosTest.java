/*
 * Tests the photo flows against the local site. uploadPhoto drives UploadPhotoActivity through a
 * faked camera app, the picker's preview and CropImageActivity, handing each screen's result back
 * by hand. The gallery test edits, promotes, rotates, checks likes on and deletes photos in
 * ProfilePhotoViewEditActivity. Another test likes someone else's photo in
 * ProfilePhotoViewActivity, and one checks the preview's remove action. photosOf reads profile.php
 * to check what the site holds, and viewerIntent reads it to build the extras the viewers need.
 */
package ru.obrivik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import dialog.MessageDialog;
import model.ProfilePhoto;
import ru.obrivik.web.ImagePicker.ui.imagepicker.ImagePickerPhotoViewActivity;
import ru.obrivik.web.testutil.Wait;
import y9.PickedImage;
import y9.PickerConstants;

/** Photos: adding one, the own gallery's actions, another user's photos. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest extends ProfileTestSupport {

    /** Camera shot → preview → square crop → my_photo_upload2.php, as UploadPhotoActivity joins them. */
    @Test
    public void aCameraShotIsPreviewedCroppedAndUploaded() throws Exception {
        logIn(signUp("Алсу", 1));
        uploadPhoto();
        // One upload leaves exactly one photo in the own list.
        assertEquals(1, call("profile.php", params()).getJSONArray("list_photo").length());
    }

    @Test
    public void ownGalleryEditsMakesMainRotatesShowsWhoLikedAndDeletes() throws Exception {
        logIn(signUp("Камила", 1));
        uploadPhoto();
        // Two photos are uploaded, so there is a second one to promote and one left after the
        // delete.
        uploadPhoto();
        ProfilePhotoViewEditActivity gallery = Robolectric.buildActivity(ProfilePhotoViewEditActivity.class,
                viewerIntent(ProfilePhotoViewEditActivity.class, prefs.getInt("user_id", 0))).setup().get();
        ((androidx.viewpager.widget.ViewPager) gallery.findViewById(R.id.viewpager)).setCurrentItem(1);
        int second = photosOf(0).getJSONObject(1).getInt("media_id");

        shadowOf(gallery).clickMenuItem(R.id.action_profile_photo_desc);
        MessageDialog input = (MessageDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(android.R.id.input)).setText("У реки");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the description typed into the dialog is stored on the site for the second
        // photo.
        Wait.until(() -> "У реки".equals(photosOf(0).optJSONObject(1).optString("media_desc")));

        shadowOf(gallery).clickMenuItem(R.id.action_profile_photo_ava);
        // Making it the main photo moves its media_id to index 0 of the site's list.
        Wait.until(() -> photosOf(0).optJSONObject(0).optInt("media_id") == second);
        shadowOf(gallery).clickMenuItem(R.id.action_profile_photo_rotate);
        // The rotate action acts on the photo that is now at index 0; its link then contains "_r".
        Wait.until(() -> photosOf(0).optJSONObject(0).optString("media_link").contains("_r"));

        // The current latest dialog is kept so the wait below can tell a newly shown one apart
        // from it.
        MessageDialog shown = (MessageDialog) ShadowDialog.getLatestDialog();
        gallery.findViewById(R.id.layout_media_like).performClick();
        // the "please wait" dialog of the request comes first, then the answer's
        Wait.until(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing()
                && "Оценок пока нет".equals(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));

        shadowOf(gallery).clickMenuItem(R.id.action_profile_photo_delete);
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is confirmed in the dialog, leaving one photo on the site.
        Wait.until(() -> photosOf(0).length() == 1);
        gallery.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // Going back returns RESULT_OK with getReloadActivity set to true for the screen that
        // opened the gallery.
        assertTrue(shadowOf(gallery).getResultIntent().getBooleanExtra("getReloadActivity", false));
    }

    /** Her avatar opens the viewer from her profile; a like there reaches the site and comes back. */
    @Test
    public void anotherUsersPhotoIsLiked() throws Exception {
        JSONObject owner = signUp("Лилия", 1);
        logIn(owner);
        uploadPhoto();
        logIn(signUp("Тимур", 0));
        int ownerId = owner.getInt("user_id");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(context, ProfileActivity.class)
                .putExtra("profile_id", ownerId).putExtra("profile_age", 31).putExtra("profile_username", "Лилия")).setup().get();
        // The avatar is only clicked after the profile content is visible.
        Wait.until(() -> profile.findViewById(R.id.profile_content).getVisibility() == android.view.View.VISIBLE);
        profile.findViewById(R.id.profile_avatar).performClick();
        Intent open = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(ProfilePhotoViewActivity.class.getName(), open.getComponent().getClassName());

        ProfilePhotoViewActivity viewer = Robolectric.buildActivity(ProfilePhotoViewActivity.class, parceled(open)).setup().get();
        viewer.findViewById(R.id.layout_media_like).performClick();
        // The like is checked twice: the site's count becomes 1, and the viewer's counter shows
        // "1".
        Wait.until(() -> photosOf(ownerId).optJSONObject(0).optInt("media_likes") == 1);
        Wait.until(() -> "1".equals(((android.widget.TextView) viewer.findViewById(R.id.prof_photo_like_num)).getText().toString()));
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        shadowOf(profile).receiveResult(open, Activity.RESULT_OK, parceled(shadowOf(viewer).getResultIntent()));
        // Handing the viewer's result back to the profile updates its in-memory photos list
        // without another request.
        assertEquals(1, profile.photos.get(0).userLiked);
        assertEquals(1, profile.photos.get(0).likes);
    }

    /** The preview's "remove" takes the photo on screen, not the neighbour the pager built last. */
    @Test
    public void previewRemovesThePhotoOnScreen() {
        ArrayList<PickedImage> picked = new ArrayList<>();
        // Three picked images, p1 to p3, with ids 1 to 3.
        for (int i = 1; i <= 3; i++) picked.add(new PickedImage(i, "p" + i + ".jpg", "/sdcard/p" + i + ".jpg"));
        Intent intent = new Intent(context, ImagePickerPhotoViewActivity.class).putExtra("images", picked)
                .putExtra("config", new PickerConstants("Загрузить", false, false));
        ImagePickerPhotoViewActivity preview = Robolectric.buildActivity(ImagePickerPhotoViewActivity.class, intent).setup().get();
        // The preview opens on the first image, so remove drops p1. The upload result therefore
        // holds p2 and p3 in that order.
        shadowOf(preview).clickMenuItem(R.id.remove);
        preview.findViewById(R.id.uploadButton).performClick();
        ArrayList<PickedImage> left = shadowOf(preview).getResultIntent().getParcelableArrayListExtra("ImagePickerImages");
        assertEquals(2, left.size());
        assertEquals("/sdcard/p2.jpg", left.get(0).getPath());
        assertEquals("/sdcard/p3.jpg", left.get(1).getPath());
    }

    private void uploadPhoto() {
        // A ResolveInfo is registered for ACTION_IMAGE_CAPTURE so that the package manager finds a
        // camera app and the camera button can start the capture.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        UploadPhotoActivity upload = Robolectric.buildActivity(UploadPhotoActivity.class).setup().get();
        upload.findViewById(R.id.image_toolbar_camera).performClick();
        Intent capture = shadowOf(upload).getNextStartedActivityForResult().intent;
        // The capture result returns a 120 by 90 bitmap in the "data" extra, where a camera app
        // puts a small image.
        shadowOf(upload).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888)));

        // UploadPhotoActivity starts the preview next. Its upload button finishes the preview, and
        // that result is passed back.
        Intent preview = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerPhotoViewActivity.class.getName(), preview.getComponent().getClassName());
        ImagePickerPhotoViewActivity previewScreen = Robolectric.buildActivity(ImagePickerPhotoViewActivity.class, preview).setup().get();
        previewScreen.findViewById(R.id.uploadButton).performClick();
        shadowOf(upload).receiveResult(preview, Activity.RESULT_OK, shadowOf(previewScreen).getResultIntent());

        // The crop screen comes third; its crop button finishes it with the result that
        // UploadPhotoActivity receives.
        Intent crop = shadowOf(upload).getNextStartedActivityForResult().intent;
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cropScreen.findViewById(R.id.Button_crop).performClick();
        assertTrue(cropScreen.isFinishing());
        shadowOf(upload).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());

        // The upload to the site runs after the crop, and the screen finishes with RESULT_OK once
        // it is done.
        Wait.until(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
    }

    /** The photo list of a profile, as profile.php gives it to the logged-in user (0: own). */
    private JSONArray photosOf(int userId) {
        // asked again when a request the screens cancel took this one's connection down
        AtomicReference<JSONArray> list = new AtomicReference<>();
        // The lambda cannot assign a local variable, so the list passes through an
        // AtomicReference. A null list_photo means the request failed, and it is asked for again.
        Wait.until(() -> {
            list.set(call("profile.php", params("user_id", userId)).optJSONArray("list_photo"));
            return list.get() != null;
        });
        return list.get();
    }

    /** The extras ProfileFragment and ProfileActivity give the viewers. */
    private Intent viewerIntent(Class<?> viewer, int userId) throws Exception {
        // Builds one ProfilePhoto for each list_photo entry. thumbUrl is the user's photo base
        // URL, then media_link, then "_thumb.jpg".
        JSONObject profile = call("profile.php", params("user_id", userId));
        ArrayList<ProfilePhoto> photos = new ArrayList<>();
        JSONArray list = profile.getJSONArray("list_photo");
        for (int i = 0; i < list.length(); i++) {
            ProfilePhoto photo = new ProfilePhoto();
            photo.mediaId = list.getJSONObject(i).getInt("media_id");
            photo.thumbUrl = new app.util.GenderHelper().getPhotoBaseUrl(userId) + list.getJSONObject(i).getString("media_link") + "_thumb.jpg";
            photo.description = list.getJSONObject(i).getString("media_desc");
            photo.likes = list.getJSONObject(i).getInt("media_likes");
            photo.isAvatar = list.getJSONObject(i).getInt("media_ava");
            photo.userLiked = list.getJSONObject(i).getInt("user_liked");
            photos.add(photo);
        }
        // position_view is the first photo's thumbUrl, so the viewer opens at that photo.
        // profile_pol is fixed at 1 here.
        return new Intent(context, viewer).putExtra("ProfilePhotoData", photos).putExtra("profile_id", userId)
                .putExtra("profile_name", profile.getJSONObject("profile").getString("profile_name"))
                .putExtra("profile_pol", 1).putExtra("position_view", photos.get(0).thumbUrl);
    }
}
