/*
 * Cycles its text through "", ".", "..", "..." every 400 ms, driven by a main-looper handler;
 * start begins the loop once and stop cancels it and clears the text.
 */
package ru.obrivik.web.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Three dots that appear one by one in a loop ("is typing" in the chat's title).
 */
public class DotsTextView extends AppCompatTextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards start so that a second call does not post a second loop, which would double the
     * speed.
     */
    private boolean animating = false;
    private int dots = 0;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Wraps from 3 to 0, so the cycle returns to empty text.
            dots = (dots + 1) % 4;
            setText("...".substring(0, dots));
            handler.postDelayed(this, 400);
        }
    };

    public DotsTextView(Context context) {
        super(context);
    }

    public DotsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isAnimating() {
        return animating;
    }

    public void start() {
        if (!animating) {
            animating = true;
            // The first step raises this to 1, so one dot shows straight away.
            dots = 0;
            handler.post(step);
        }
    }

    public void stop() {
        animating = false;
        handler.removeCallbacks(step);
        // Also safe to call when not animating; it just clears the text.
        setText("");
    }
}
