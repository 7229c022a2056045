/*
 * Dialog callback whose negative button calls cancelRequests on the requestManager of the
 * ResultHandler's owner; other buttons keep the base behaviour.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class TrustCheckCancelDialogListener extends MessageDialog.DialogCallback {
    final ResultHandler handler;

    TrustCheckCancelDialogListener(ResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        handler.owner.requestManager.cancelRequests();
    }
}
