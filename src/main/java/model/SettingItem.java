package model;

/**
 * A row of the settings list.
 */
public class SettingItem {
    public int id;
    /** The row's kind (0 header, 1..4 the row forms the list draws). */
    public int type;
    public String title;
    public String subtitle;
    public int state;
    public String extra;
}
