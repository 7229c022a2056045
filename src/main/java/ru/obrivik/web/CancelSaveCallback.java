/*
 * Dialog callback whose negative button cancels requests through the API client of the response
 * handler's activity.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class CancelSaveCallback extends MessageDialog.DialogCallback {
    final TotoFilterResponseHandler owner;

    CancelSaveCallback(TotoFilterResponseHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onNegative(MessageDialog messageDialog) {
        owner.activity.apiClient.cancelRequests();
    }
}
