/*
 * Callback for the no-network dialog: the negative button only dismisses, and the positive button
 * resends the handler's task through the owner with retry count 0.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class RetryDialogCallback extends MessageDialog.DialogCallback {
    final VerifyResponseHandler handler;

    RetryDialogCallback( VerifyResponseHandler handler ) { this.handler = handler; }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        handler.owner.sendRequest( handler.requestTask, 0);
    }
}
