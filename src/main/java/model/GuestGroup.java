package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The guests of one day.
 */
public class GuestGroup {
    public int index;
    public String date;
    public List<Guest> guests = new ArrayList<>();
}
