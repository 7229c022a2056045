package ru.obrivik.web;

import dialog.MessageDialog;

/**
 * Cancel in the saving dialog drops all pending apiClient requests.
 */
class CancelSaveCallback extends MessageDialog.DialogCallback {
    final FilterResponseHandler owner;

    CancelSaveCallback(FilterResponseHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onNegative(MessageDialog messageDialog) {
        owner.activity.apiClient.cancelRequests();
    }
}
