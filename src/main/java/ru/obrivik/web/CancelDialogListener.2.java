package ru.obrivik.web;

import dialog.MessageDialog;

/**
 * Cancel button on the save progress dialog aborts the owner's pending requests.
 */
class CancelDialogListener extends MessageDialog.DialogCallback {
    private final ResponseHandler handler;

    CancelDialogListener(ResponseHandler h) {
        handler = h;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        handler.owner.api.cancelRequests();
    }
}
