/*
 * Answers the no-network dialog: the positive button resends the request in the handler's mode
 * with retry flag 0, and the negative button only dismisses the dialog.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class LikeRetryDialogListener extends MessageDialog.DialogCallback {
    private final LikeResponseHandler handler;

    LikeRetryDialogListener(LikeResponseHandler h) {
        handler = h;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        // Resend the request
        handler.owner.sendRequest(handler.mode, 0);
    }
}
