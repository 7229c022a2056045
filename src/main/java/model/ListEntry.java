package model;

/**
 * A user who added the viewing user to their list.
 */
public class ListEntry {
    public int profileId;
    public String photoUrl;
    public int age;
    public String username;
    public String city = "";
    public int online;
    public String addedText;
    public int inList;
    public int inListTo;
    public int gender;
}
