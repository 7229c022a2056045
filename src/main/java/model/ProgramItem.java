package model;

import java.util.ArrayList;
import java.util.List;

/**
 * A program, event or place of the site, with the users who take part in it.
 */
public class ProgramItem {
    public int id;
    public String title;
    public int type;
    public String shortText;
    public String start;
    public int onTime;
    public String cityName;
    public int userMember;
    /** 1 when the viewing user shares it. */
    public int similar;
    public int section;
    public int viewType;
    public int hidden;
    /** Filter check box state, 0 or 1. */
    public int checked;
    public List<UserItem2> users = new ArrayList<>();
}
