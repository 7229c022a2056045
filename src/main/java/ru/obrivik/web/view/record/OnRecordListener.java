package ru.obrivik.web.view.record;

/**
 * Told how a voice recording gesture on the RecordButton goes.
 */
public interface OnRecordListener {
    void onRecordStart();

    void onCancel();

    void onRecordFinished(long recordTime, boolean limitReached);

    void onRecordLocked();

    void onRecordStop();

    void onRecordTooShort();
}
