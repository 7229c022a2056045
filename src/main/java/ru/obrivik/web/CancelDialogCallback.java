/*
 * Dialog callback whose negative button calls cancelRequests on the API client of the activity
 * that owns the given response handler.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class CancelDialogCallback extends MessageDialog.DialogCallback {
    final FilterResponseHandler handler;

    CancelDialogCallback(final FilterResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onNegative(MessageDialog d) {
        handler.activity.client.cancelRequests();
    }
}
