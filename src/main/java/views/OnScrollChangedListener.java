package views;

/**
 * Told the new scroll position of an ObservableScrollView.
 */
public interface OnScrollChangedListener {
    void onScrollChanged(int x, int y);
}
