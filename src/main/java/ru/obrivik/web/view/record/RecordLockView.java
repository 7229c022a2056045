/*
 * Draws a filled circle that fits the smaller side of the view, with a padlock body and shackle on
 * it. Each colour setter stores its colour and redraws, and RecordView's setLocked switches only
 * the circle's colour.
 */
package ru.obrivik.web.view.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The lock above the record button: a circle with a padlock, in the locked colour once the
 * recording is locked.
 */
public class RecordLockView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int circleColor = 0xFFDDDDDD, circleLockedColor = 0xFF43A047, lockColor = 0xFF000000;
    private boolean locked = false;

    public RecordLockView(Context context) {
        super(context);
    }

    public RecordLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircleLockedColor(int color) {
        circleLockedColor = color;
        invalidate();
    }

    public void setDefaultCircleColor(int color) {
        circleColor = color;
        invalidate();
    }

    public void setLockColor(int color) {
        lockColor = color;
        invalidate();
    }

    void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // r is half the smaller side, so the circle fits; a 60×80 view gives cx 30, cy 40 and r
        // 30.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        // The shared paint ends each draw in STROKE style, so FILL is set again at the start of
        // every draw.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(locked ? circleLockedColor : circleColor);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(lockColor);
        // The body spans r/3 to each side of centre, from r/10 above it to r/3 below; with r 30
        // that is 20 wide, from cy−3 to cy+10.
        canvas.drawRect(cx - r / 3, cy - r / 10, cx + r / 3, cy + r / 3, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 10);
        // The shackle is a ring of radius r/5, centred r/5 above centre and stroked r/10 thick, so
        // its bottom dips into the body's top.
        canvas.drawCircle(cx, cy - r / 5, r / 5, paint);
    }
}
