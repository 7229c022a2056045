/*
 * Callback for the no-network dialog: the negative button only dismisses it, and the positive one
 * resends the handler's original request with retry 0.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class RetryDialogListener extends MessageDialog.DialogCallback {
    final SearchResponseHandler handler;
    RetryDialogListener(SearchResponseHandler searcher) {
        handler = searcher;
    }
    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        handler.owner.sendSearch(handler.mode, 0, handler.fullId, handler.value);
    }
}
