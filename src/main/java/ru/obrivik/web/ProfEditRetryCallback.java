/*
 * Retry dialog after a failed profile save. Negative only dismisses; positive resends the
 * SaveHandler's request type through the activity, passing 0.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class ProfEditRetryCallback extends MessageDialog.DialogCallback {
    final SaveHandler saveHandler;

    ProfEditRetryCallback(SaveHandler saveHandler) {
        this.saveHandler = saveHandler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        saveHandler.activity.sendProfileRequest(saveHandler.requestType, 0);
    }
}
