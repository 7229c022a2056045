/*
 * Retry dialog callback. Positive asks the owner to request the trust check again with the
 * handler's mode and 0; negative only dismisses.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class TrustCheckRetryDialogListener extends MessageDialog.DialogCallback {
    final ResultHandler handler;

    TrustCheckRetryDialogListener(ResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        handler.owner.requestTrustCheck(handler.mode, 0);
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }
}
