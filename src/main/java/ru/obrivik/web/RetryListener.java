/*
 * Dialog callback for the no-network prompt. The negative button only closes the dialog, while the
 * positive button sends the signup again with the exact values carried by the failed request's
 * handler.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class RetryListener extends MessageDialog.DialogCallback {
    final SignupResponseHandler handler;

    RetryListener(SignupResponseHandler mHandler) {
        handler = mHandler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        handler.activity.sendSignup(
                handler.name,
                handler.email,
                handler.password,
                handler.birthday,
                handler.genderId,
                handler.city,
                handler.tatar);
    }


}
