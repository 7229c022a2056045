package model;

/**
 * A visit to a profile: the guest and their list state.
 */
public class Guest {
    public int guestId;
    public int profileId;
    public String photoUrl;
    public int age;
    public String username;
    public int online;
    public int inList;
}
