package app.util;

import api.ApiClient;

/**
 * Texts and addresses that depend on a user's gender or id. Gender ("pol") 1 is a woman, 0 a man. A user's
 * media live in the site's folder "photos/<user id>/": a photo's sizes are its name plus "_thumb.jpg",
 * "_toto.jpg" or "_big.jpg"; chat photos (".jpg") and voice messages (".m4a") are there by their name.
 */
public class GenderHelper {

    /** The female text for gender 1, else the male one. */
    public String byGender(int gender, String female, String male) {
        return gender == 1 ? female : male;
    }

    /** The address of a user's media folder, ending in "/". */
    public String getPhotoBaseUrl(int userId) {
        return ApiClient.siteUrl() + "photos/" + userId + "/";
    }

    /** The picture shown for a user without a photo. */
    public String getDefaultPhoto(int gender) {
        return ApiClient.siteUrl() + "images/new/no_photo" + gender + ".png";
    }

    /** A photo sent in a chat by userId, by the file name the chat message carries. */
    public String resolvePhotoUrl(int userId, String name) {
        return getPhotoBaseUrl(userId) + name + ".jpg";
    }

    /** A voice message recorded by userId, by the file name the chat message carries. */
    public String resolveAudioUrl(int userId, String name) {
        return getPhotoBaseUrl(userId) + name + ".m4a";
    }
}
