/*
 * Backs the cancel button of the saving dialog by cancelling the pending requests of the owning
 * screen's api.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class LikeCancelDialogListener extends MessageDialog.DialogCallback {
    private final LikeResponseHandler handler;

    LikeCancelDialogListener(LikeResponseHandler h) {
        handler = h;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        handler.owner.api.cancelRequests();
    }
}
