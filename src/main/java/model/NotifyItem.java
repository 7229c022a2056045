package model;

/**
 * A notification of the site.
 */
public class NotifyItem {
    public String date;
    public String iconUrl;
    public String title;
    public String body;
    public String todo;
    /** 1 once it was seen. */
    public int read;
}
