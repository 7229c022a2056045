package model;

/**
 * A match of the lists screen: the other user and whether the chat with them was started.
 */
public class MatchItem {
    public int id;
    public int added;
    public UserItem2 user;
}
