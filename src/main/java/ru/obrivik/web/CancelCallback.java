package ru.obrivik.web;

import dialogs.MessageDialog;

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
