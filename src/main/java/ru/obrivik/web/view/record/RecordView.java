/*
 * Runs the recording gesture as a small state machine driven by RecordButton through onActionDown,
 * onActionMove and onActionUp. The recording and locked flags hold the state. A main-thread
 * Handler runs tick, which refreshes the counter every half second, and limit, which finishes the
 * recording once timeLimit has passed. Every ending goes through stop, which clears both flags and
 * both callbacks, hides the strip and the lock and restores the microphone icon. finish adds the
 * too-short check before telling the listener.
 */
package ru.obrivik.web.view.record;

import android.content.Context;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.obrivik.web.R;

/**
 * The strip shown over the chat's input while a voice message is recorded: a running time and
 * "slide to cancel". RecordButton drives it: holding the button records; releasing it finishes
 * (or reports too short under one second); sliding left past the cancel bounds cancels; sliding
 * up locks the recording, which then ends with a tap on the button (now a send icon). The time
 * limit ends a recording on its own.
 */
public class RecordView extends RelativeLayout {
    /**
     * Recordings shorter than this many milliseconds are reported as too short, unless the time
     * limit ended them.
     */
    private static final long MIN_TIME = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView counter, slideText;
    private ImageView slideArrow, trash;
    private RecordLockView lockView;
    private RecordPermissionHandler permissionHandler;
    private OnRecordListener listener;
    /**
     * Added in dp to the 120 dp leftward slide that cancels, so the default needs 128 dp.
     */
    private float cancelBounds = 8;
    private boolean lockEnabled = false, soundEnabled = true;
    private ToneGenerator tone;
    /**
     * Zero or below, including the default −1, means no limit is ever scheduled.
     */
    private long timeLimit = -1;

    private boolean recording = false, locked = false;
    private long startTime;
    private float startX, startY;
    private RecordButton button;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Whole seconds since the press; 75 s shows as 1:15. Reposting every 500 ms keeps the
            // shown second close to the real one.
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            counter.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 500);
        }
    };

    private final Runnable limit = new Runnable() {
        @Override
        public void run() {
            // A limit that runs when no recording is in progress reports nothing.
            if (recording) {
                finish(true);
            }
        }
    };

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.record_view_layout, this);
        counter = (TextView) findViewById(R.id.record_counter);
        slideText = (TextView) findViewById(R.id.record_slide_text);
        slideArrow = (ImageView) findViewById(R.id.record_slide_arrow);
        trash = (ImageView) findViewById(R.id.record_trash);
        // The strip stays hidden until a press starts a recording.
        setVisibility(GONE);
    }

    public void setSlideToCancelText(String text) {
        slideText.setText(text);
    }

    public void setSlideToCancelTextColor(int color) {
        slideText.setTextColor(color);
    }

    public void setSlideToCancelArrowColor(int color) {
        slideArrow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void setTrashIconColor(int color) {
        trash.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** Extra distance in dp (may be negative) added to the slide needed to cancel. */
    public void setCancelBounds(float bounds) {
        cancelBounds = bounds;
    }

    public void setLockEnabled(boolean enabled) {
        lockEnabled = enabled;
    }

    public void setTimeLimit(long ms) {
        timeLimit = ms;
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public void setRecordLockImageView(RecordLockView view) {
        lockView = view;
        // The lock is shown only when a recording starts with locking enabled.
        lockView.setVisibility(GONE);
    }

    public void setRecordPermissionHandler(RecordPermissionHandler handler) {
        permissionHandler = handler;
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    /** Leaving the screen cancels a recording in progress. */
    public void onHostPause() {
        if (recording) {
            stop();
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    /** Stopping the screen stops the recorder of a recording still in progress. */
    public void onHostStop() {
        if (recording) {
            stop();
            if (listener != null) {
                listener.onRecordStop();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }

    void onActionDown(RecordButton recordButton, MotionEvent event) {
        if (locked) {
            // The locked recording ends with a tap on the send icon.
            finish(false);
            return;
        }
        // A refused permission changes no state, so recording stays false and the later move and
        // up events are ignored.
        if (permissionHandler != null && !permissionHandler.checkPermission()) {
            return;
        }
        button = recordButton;
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        // Raw screen coordinates are used so the slide is measured against the screen, not the
        // button's own coordinates.
        startX = event.getRawX();
        startY = event.getRawY();
        setVisibility(VISIBLE);
        if (lockEnabled && lockView != null) {
            lockView.setLocked(false);
            lockView.setVisibility(VISIBLE);
        }
        if (soundEnabled) {
            // The ToneGenerator is made on the first beep and reused until the view is detached
            // from its window.
            if (tone == null) {
                tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50);
            }
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
        }
        // tick runs at once, so the counter shows 0:00 immediately and then refreshes every half
        // second.
        handler.post(tick);
        if (timeLimit > 0) {
            handler.postDelayed(limit, timeLimit);
        }
        if (listener != null) {
            listener.onRecordStart();
        }
    }

    void onActionMove(MotionEvent event) {
        if (!recording || locked) {
            return;
        }
        // Compares the leftward distance in pixels with 120 dp plus cancelBounds; at density 2
        // with the default bounds, more than 256 px cancels. Cancel is checked first, so a
        // diagonal slide past both thresholds cancels rather than locks.
        if (startX - event.getRawX() > dp(120 + cancelBounds)) {
            stop();
            if (listener != null) {
                listener.onCancel();
            }
        } else if (lockEnabled && startY - event.getRawY() > dp(100)) {
            locked = true;
            if (lockView != null) {
                lockView.setLocked(true);
            }
            button.showSendIcon(true);
            if (listener != null) {
                listener.onRecordLocked();
            }
        }
    }

    void onActionUp() {
        // A release after locking does nothing, and the recording runs on until the next press or
        // the limit.
        if (recording && !locked) {
            finish(false);
        }
    }

    private void finish(boolean limitReached) {
        // The time is taken before stop. A hand release at 800 ms reports too short, while a 500
        // ms limit reports finished with limitReached true.
        long time = SystemClock.elapsedRealtime() - startTime;
        stop();
        // stop has already reset the strip, so without a listener the recording simply ends.
        if (listener == null) {
            return;
        }
        if (time < MIN_TIME && !limitReached) {
            listener.onRecordTooShort();
        } else {
            listener.onRecordFinished(time, limitReached);
        }
    }

    /**
     * Clears both flags and both callbacks so no tick or limit outlives the recording. Repeated
     * calls change nothing further, so finish and both host callbacks can all pass through it.
     */
    private void stop() {
        recording = false;
        locked = false;
        handler.removeCallbacks(tick);
        handler.removeCallbacks(limit);
        counter.setText("0:00");
        setVisibility(GONE);
        if (lockView != null) {
            lockView.setVisibility(GONE);
        }
        if (button != null) {
            button.showSendIcon(false);
        }
    }

    private float dp(float value) {
        // Turns dp into pixels using the display density; 100 dp is 300 px at density 3.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
