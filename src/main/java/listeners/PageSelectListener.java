package listeners;

/**
 * A screen with tabs that can be switched to the tab at a position.
 */
public interface PageSelectListener {
    void selectTab(int position);
}
