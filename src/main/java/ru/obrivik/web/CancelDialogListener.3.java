package ru.obrivik.web;

import dialog.MessageDialog;

class CancelDialogListener extends MessageDialog.DialogCallback {
    final ResultHandler handler;

    CancelDialogListener(ResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        handler.owner.requestManager.cancelRequests();
    }
}
