/*
 * Callback for the save progress dialog: its negative button cancels the owning activity's pending
 * requests through its ApiClient.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class CancelSaveListener extends MessageDialog.DialogCallback {
    final SearchResponseHandler handler;
    CancelSaveListener(SearchResponseHandler responseHandler) {
        handler = responseHandler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        handler.owner.requestClient.cancelRequests();
    }
}
