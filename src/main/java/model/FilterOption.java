package model;

/**
 * One option of a full-filter block: a check box or a text field.
 */
public class FilterOption {
    public String key;
    public String label;
    /** "checkbox" or "edittext". */
    public String type;
    public int value;
    public boolean checked;
}
