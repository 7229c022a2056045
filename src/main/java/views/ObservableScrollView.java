/*
 * Passes each scroll position change of the ScrollView on to one listener set through
 * setOnScrollChangedCallback. Only the new x and y are given; the old ones are dropped.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener each new scroll position.
 */
public class ObservableScrollView extends ScrollView {
    private OnScrollChangedListener callback;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangedCallback(OnScrollChangedListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The superclass runs first, so its own handling is done before the listener hears of the
        // change. With no listener set, the change goes unreported.
        super.onScrollChanged(x, y, oldX, oldY);
        if (callback != null) {
            callback.onScrollChanged(x, y);
        }
    }
}
