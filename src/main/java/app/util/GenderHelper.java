package app.util;

import api.ApiClient;

/**
 * Texts and addresses that depend on a user's gender or id. Gender ("pol") 1 is a woman, any other value a
 * man. A user's media live under the site's "media/<user id>/" folder: a photo's sizes are its name plus
 * "_thumb.jpg" or "_toto.jpg", chat photos and voice messages sit in its "pm/" folder.
 */
public class GenderHelper {

    /** The female text for gender 1, else the male one. */
    public String byGender(int gender, String female, String male) {
        return gender == 1 ? female : male;
    }

    /** The address of a user's media folder, ending in "/". */
    public String getPhotoBaseUrl(int userId) {
        return ApiClient.siteUrl() + "media/" + userId + "/";
    }

    /** The picture shown for a user without a photo. */
    public String getDefaultPhoto(int gender) {
        return ApiClient.siteUrl() + (gender == 1 ? "images/new/no_photo_w.png" : "images/new/no_photo_m.png");
    }

    /** A photo sent in a chat by userId, by the file name the chat message carries. */
    public String resolvePhotoUrl(int userId, String name) {
        return getPhotoBaseUrl(userId) + "pm/" + name + ".jpg";
    }

    /** A voice message recorded by userId, by the file name the chat message carries. */
    public String resolveAudioUrl(int userId, String name) {
        return getPhotoBaseUrl(userId) + "pm/" + name + ".m4a";
    }
}
