/*
 * Dialog callback tied to a filter response handler: positive resends the filter through its
 * activity in the same mode with token argument 0, negative only dismisses.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class RetryDismissCallback extends MessageDialog.DialogCallback {
    final TotoFilterResponseHandler owner;

    RetryDismissCallback(TotoFilterResponseHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onPositive(MessageDialog messageDialog) {
        owner.activity.sendFilter(owner.mode, 0);
    }

    @Override
    public void onNegative(MessageDialog messageDialog) {
        messageDialog.dismiss();
    }
}
