/*
 * Hands the button's touch stream to a RecordView and swaps the button's image while a recording
 * is locked. Once setRecordView has been called, each down, move, up and cancel goes to the
 * matching RecordView handler and the event is consumed. RecordView calls showSendIcon back, and
 * the microphone drawable waits in micIcon until it is restored.
 */
package ru.obrivik.web.view.record;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.obrivik.web.view.LabelImageButton;

/**
 * The microphone button, with its word under it: pressing, moving and releasing it drive its
 * RecordView. While a recording is locked it shows the send icon.
 */
public class RecordButton extends LabelImageButton {
    private RecordView recordView;
    private int sendIcon;
    private Drawable micIcon;

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    public void setSendIconResource(int resId) {
        this.sendIcon = resId;
    }

    void showSendIcon(boolean send) {
        // A sendIcon of 0 means none was set, so nothing changes. The current drawable is saved
        // before the swap so the false branch can put it back, and clearing micIcon makes a second
        // restore do nothing.
        if (send && sendIcon != 0) {
            micIcon = getDrawable();
            setImageResource(sendIcon);
        } else if (!send && micIcon != null) {
            setImageDrawable(micIcon);
            micIcon = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no RecordView, the button acts as a plain LabelImageButton.
        if (recordView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                recordView.onActionDown(this, event);
                break;
            case MotionEvent.ACTION_MOVE:
                recordView.onActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                recordView.onActionUp();
                break;
            default:
                break;
        }
        // Returning true for every action, including ignored ones, keeps the rest of the gesture
        // coming to this button.
        return true;
    }
}
