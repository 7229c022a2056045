package listener;

import java.util.ArrayList;

import model.ProfilePhoto;

/**
 * A tap on a photo of a profile's photo strip: its position in the given list.
 */
public interface ClickListener {
    void onItemClick(int position, ArrayList<ProfilePhoto> items);
}
