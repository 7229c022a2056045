/*
 * Handles the negative button of the login progress dialog by cancelling the requests of the
 * activity's ApiClient.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class CancelCallback extends MessageDialog.DialogCallback {
    final LoginResponseHandler handler;

    CancelCallback(LoginResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        this.handler.activity.apiClient.cancelRequests();
    }
}
