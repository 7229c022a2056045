package listener;

/**
 * A tap on a user of a list.
 */
public interface UserClickListener {
    void onUserClick(int userId);
}
