package ru.obrivik.web.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that is as tall as all its rows, for grids placed inside a scrolling page or list
 * row: it does not scroll by itself.
 */
public class GridViewWrapCont extends GridView {

    public GridViewWrapCont(Context context) {
        super(context);
    }

    public GridViewWrapCont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWrapCont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest height a measure spec can carry, so that every row is measured and shown.
        int fullHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, fullHeightSpec);
    }
}
