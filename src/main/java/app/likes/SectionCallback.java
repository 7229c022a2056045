package app.likes;

/**
 * Told by the first-steps list when its counter changes (by the given amount).
 */
public interface SectionCallback {
    void onCounterUpdated(int change);
}
