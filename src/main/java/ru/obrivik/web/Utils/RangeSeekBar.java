/*
 * A two-thumb range bar keeps the chosen values as doubles on the same scale as its ends. valueToX
 * and xToValue convert between values and pixels along a track that is inset by the thumb radius.
 * onTouchEvent picks a thumb on press and moveThumb moves it on every move, so each redraw shows
 * the new values. When the finger lifts or the gesture is cancelled, the listener receives both
 * values converted back to the ends' type by toValue. The constructor always sets the ends before
 * any drawing or touch can read them.
 */
package ru.obrivik.web.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.obrivik.web.R;

/**
 * A bar with two thumbs that selects a range of whole numbers between two ends (16 to 60 ...),
 * the selected values drawn above the thumbs. The ends come from setRangeValues or from the
 * layout's absoluteMinValue/absoluteMaxValue (default 0 to 100). The listener is told the new
 * range when a thumb is let go.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Called once per finished drag, on ACTION_UP or ACTION_CANCEL.
     */
    public interface OnRangeChangeListener<T> {
        void onRangeChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int LINE_COLOR = Color.parseColor("#CCCCCC");
    private static final int RANGE_COLOR = Color.parseColor("#2F80ED");
    private static final int TEXT_COLOR = Color.parseColor("#444444");

    /**
     * Shared by the track, the thumbs and the labels; onDraw sets the colour before each part.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Also sets how far the track is inset at each end, so a thumb at an end stays inside the
     * padding rather than being cut off.
     */
    private final float thumbRadius;
    private T absoluteMinValue;
    private T absoluteMaxValue;
    /**
     * Kept between the ends and in order (min not above max) by the two setters and by moveThumb.
     */
    private double selectedMin;
    private double selectedMax;
    /** 0 none, 1 the min thumb, 2 the max thumb. */
    private int pressedThumb;
    private OnRangeChangeListener<T> listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        // 10 dp; on a screen with density 2 this is 20 px.
        thumbRadius = 10 * density;
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        int min = 0;
        int max = 100;
        // A view built in code, with no attributes, keeps the range 0 to 100.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, defStyleAttr, 0);
            min = a.getInt(R.styleable.RangeSeekBar_absoluteMinValue, min);
            max = a.getInt(R.styleable.RangeSeekBar_absoluteMaxValue, max);
            a.recycle();
        }
        // The ends are Integers here whatever T is, so toValue produces Integers until
        // setRangeValues is given another Number type.
        setRangeValues((T) Integer.valueOf(min), (T) Integer.valueOf(max));
    }

    /** Sets both ends and selects the whole range. */
    public void setRangeValues(T minValue, T maxValue) {
        // Any earlier selection is dropped, because both thumbs go back to the ends.
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        selectedMin = minValue.doubleValue();
        selectedMax = maxValue.doubleValue();
        invalidate();
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public void setSelectedMinValue(T value) {
        // Clamps into [absoluteMin, selectedMax]: with ends 16 to 60 and max 40, an input of 50
        // gives 40 and an input of 10 gives 16.
        selectedMin = Math.max(absoluteMinValue.doubleValue(), Math.min(value.doubleValue(), selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Clamps into [selectedMin, absoluteMax], mirroring setSelectedMinValue.
        selectedMax = Math.min(absoluteMaxValue.doubleValue(), Math.max(value.doubleValue(), selectedMin));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeChangeListener<T> listener) {
        this.listener = listener;
    }

    /** A value in the type of the range's ends. */
    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        // The type comes from absoluteMinValue alone; anything but Double, Float or Long, Integer
        // included, becomes a rounded Integer.
        if (absoluteMinValue instanceof Double) {
            return (T) Double.valueOf(value);
        }
        if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        }
        // Math.round rounds halves up, so 30.5 becomes 31.
        return (T) Integer.valueOf((int) Math.round(value));
    }

    /**
     * Maps linearly onto the track. Example: ends 0 to 100, view width 220 px, no padding and
     * radius 10 give left 10 and width 200, so the value 25 lands at x 60.
     */
    private float valueToX(double value) {
        double min = absoluteMinValue.doubleValue();
        double span = absoluteMaxValue.doubleValue() - min;
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        // A zero or inverted span puts every value at the left end instead of dividing by zero.
        return span <= 0 ? left : (float) (left + (value - min) / span * width);
    }

    private double xToValue(float x) {
        double min = absoluteMinValue.doubleValue();
        double span = absoluteMaxValue.doubleValue() - min;
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        // Before layout, or when the view is narrower than two thumbs, every touch maps to the
        // minimum.
        if (width <= 0) {
            return min;
        }
        // Example: with left 10 and width 200, x 115 gives ratio 0.525; on ends 0 to 100 that is
        // 52.5, which rounds to 53 for Integer ends.
        double ratio = Math.max(0, Math.min(1, (x - left) / width));
        // Rounded to the ends' type, so that the thumbs stop on the values the listener gets.
        return toValue(min + ratio * span).doubleValue();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the bar is 200 dp wide; otherwise it takes the whole size
        // offered.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (200 * density) : MeasureSpec.getSize(widthMeasureSpec);
        // Label line, thumb diameter and 12 dp plus padding: onDraw uses 4 dp of the 12 between
        // text and thumb, leaving 8 dp below.
        int height = (int) (paint.getTextSize() + 2 * thumbRadius + 12 * density)
                + getPaddingTop() + getPaddingBottom();
        // Only an exact height overrides the computed one.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textBottom = getPaddingTop() + paint.getTextSize();
        // 4 dp under the label baseline plus one radius, so the top of each thumb sits 4 dp below
        // the text.
        float lineY = textBottom + 4 * density + thumbRadius;
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);

        paint.setColor(LINE_COLOR);
        // The grey full track is drawn first; the blue part between the thumbs is painted over it.
        canvas.drawRect(valueToX(absoluteMinValue.doubleValue()), lineY - 2 * density,
                valueToX(absoluteMaxValue.doubleValue()), lineY + 2 * density, paint);
        paint.setColor(RANGE_COLOR);
        canvas.drawRect(minX, lineY - 2 * density, maxX, lineY + 2 * density, paint);
        canvas.drawCircle(minX, lineY, thumbRadius, paint);
        canvas.drawCircle(maxX, lineY, thumbRadius, paint);

        paint.setColor(TEXT_COLOR);
        paint.setTextAlign(Paint.Align.CENTER);
        // Labels go through toValue, so Integer ends show "53" where Double ends would show
        // "52.5".
        canvas.drawText(String.valueOf(toValue(selectedMin)), minX, textBottom, paint);
        canvas.drawText(String.valueOf(toValue(selectedMax)), maxX, textBottom, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled bar's touches pass on to the parent.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(x - valueToX(selectedMin));
                float toMax = Math.abs(x - valueToX(selectedMax));
                // A press more than two radii from both thumbs is refused; returning false means
                // the rest of that gesture is not delivered here.
                if (Math.min(toMin, toMax) > 2 * thumbRadius) {
                    return false;
                }
                // With the thumbs on one spot, the one that can still move towards the touch.
                if (toMin == toMax) {
                    pressedThumb = x > valueToX(selectedMax) ? 2 : 1;
                } else {
                    // The nearer thumb wins. Equal distances also happen exactly midway between
                    // separate thumbs; there x is left of the max thumb, so the min thumb is
                    // taken.
                    pressedThumb = toMin < toMax ? 1 : 2;
                }
                setPressed(true);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag once a thumb is held.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The held thumb jumps to the finger at once.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves with no held thumb are still consumed.
                if (pressedThumb != 0) {
                    moveThumb(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != 0) {
                    // A cancel also keeps the last position. The listener is called even if the
                    // values did not change.
                    moveThumb(x);
                    pressedThumb = 0;
                    setPressed(false);
                    if (listener != null) {
                        listener.onRangeChanged(this, toValue(selectedMin), toValue(selectedMax));
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Only the held thumb moves, and it stops at the other thumb, so the two can meet but never
     * cross; any pressedThumb other than 1 moves the max thumb.
     */
    private void moveThumb(float x) {
        double value = xToValue(x);
        if (pressedThumb == 1) {
            selectedMin = Math.min(value, selectedMax);
        } else {
            selectedMax = Math.max(value, selectedMin);
        }
        invalidate();
    }
}
