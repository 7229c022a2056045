package model;

import java.io.Serializable;

/**
 * A photo of a profile; handed between the profile screens and the photo viewers in an Intent.
 */
public class ProfilePhoto implements Serializable {
    public int mediaId;
    public String thumbUrl;
    public String description;
    public int likes;
    /** 1 for the profile's main photo. */
    public int isAvatar;
    /** 1 when the viewing user liked it. */
    public int userLiked;
}
