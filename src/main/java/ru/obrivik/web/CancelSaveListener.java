package ru.obrivik.web;

import t0.MessageDialog;

/**
 * The save dialog's only button cancels every pending request.
 */
class CancelSaveListener extends MessageDialog.DialogCallback {
    final SearchResponseHandler handler;
    CancelSaveListener(SearchResponseHandler responseHandler) {
        handler = responseHandler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        handler.owner.requestClient.cancelAll();
    }
}
