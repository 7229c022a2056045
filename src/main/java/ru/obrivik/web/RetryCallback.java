/*
 * Handles the no-network dialog. The positive button resends the original request with the
 * handler's stored type, e-mail and password, and the negative button only dismisses the dialog.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class RetryCallback extends MessageDialog.DialogCallback {
    final LoginResponseHandler handler;

    RetryCallback(LoginResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        this.handler.activity.sendLoginRequest(this.handler.type, this.handler.email, this.handler.password);
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }
}
