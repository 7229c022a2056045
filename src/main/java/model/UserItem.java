package model;

/**
 * A user found nearby: the grid cell of the location search.
 */
public class UserItem {
    public int id;
    public String photoUrl;
    public int age;
    public String username;
    public int online;
    public int inList;
    public int viewCount;
    public String distance;
    /** 0 another user, 1 the user's own cell. */
    public int type;
}
