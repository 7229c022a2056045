/*
 * Dialog callback whose negative button cancels the signup activity's pending API requests, so a
 * running signup is abandoned.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class CancelListener extends MessageDialog.DialogCallback {
    final SignupResponseHandler handler;

    CancelListener(SignupResponseHandler mHandler) {
        handler = mHandler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        handler.activity.apiClient.cancelRequests();
    }
}
