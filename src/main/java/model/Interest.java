package model;

/**
 * An interest (tag) of a profile or of the site's catalogue.
 */
public class Interest {
    public int id;
    public String title;
    /** 1 when the viewing user has it too. */
    public int common;
    public int selected;
    /** How many users have it. */
    public int num;
}
