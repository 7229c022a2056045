/*
 * Profile-save dialog callback. Its negative button cancels all pending requests of the activity's
 * API client.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class ProfEditCancelCallback extends MessageDialog.DialogCallback {
    final SaveHandler saveHandler;

    ProfEditCancelCallback(SaveHandler saveHandler) {
        this.saveHandler = saveHandler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        saveHandler.activity.apiClient.cancelRequests();
    }
}
