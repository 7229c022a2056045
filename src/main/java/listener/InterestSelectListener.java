package listener;

import java.util.ArrayList;

import model.Interest;

/**
 * A tap on an interest chip: its position in the given list.
 */
public interface InterestSelectListener {
    void onInterestSelected(int position, ArrayList<Interest> items);
}
