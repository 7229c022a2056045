/*
 * Dialog callback for a failed filter request: the negative button closes the dialog, and the
 * positive button calls the activity's sendFilter again with the same action.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class FilterMsgRetryCallback extends MessageDialog.DialogCallback {
    final FilterResponseHandler handler;

    FilterMsgRetryCallback(final FilterResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onNegative(MessageDialog d) {
        d.dismiss();
    }

    @Override
    public void onPositive(MessageDialog d) {
        // Repeats the failed action with retryCount 0.
        handler.activity.sendFilter(handler.action, 0);
    }
}
