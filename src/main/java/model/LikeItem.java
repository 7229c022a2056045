package model;

/**
 * A like given to a photo: who liked which photo, when and with which emotion.
 */
public class LikeItem {
    public int id;
    public int mediaId;
    public String date;
    public String comment;
    public String photoUrl;
    public UserItem2 user;
}
