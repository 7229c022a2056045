package model;

/**
 * A user in the photo grids (lists, likes, members of a program, event or place).
 */
public class UserItem2 {
    public int profileId;
    public String photoUrl;
    public int age;
    public String username;
    public int online;
    public int inList;
    public int pol;
}
