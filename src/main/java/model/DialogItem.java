package model;

/**
 * A conversation of the conversations list.
 */
public class DialogItem {
    public int dialogId;
    public int profileId;
    public String photoUrl;
    public int age;
    public int gender;
    public String username;
    public int online;
    public int inList;
    /** 0 the last message is incoming, 1 outgoing, 2 new. */
    public int type;
    public String newCount;
    public String lastMessage;
    public int readStatus;
    public String date;
    public String readTime;
    public int highlighted;
}
