/*
 * Wires the no-network dialog's buttons to the signup step: positive resends requestAgree with the
 * handler's agree value, negative only dismisses the dialog.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class SignupAgreeDialogCallback extends MessageDialog.DialogCallback {
    private final SignupAgreeResponseHandler responseHandler;

    SignupAgreeDialogCallback(SignupAgreeResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        responseHandler.activity.requestAgree(responseHandler.agree);
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }
}
