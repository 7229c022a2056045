/*
 * Button callbacks for the no-network dialog: Retry resends the failed request with its page,
 * action and info through loadGuests, and Close only dismisses the dialog.
 */
package app.likes;

import dialog.MessageDialog;

class RetryDialogListener extends MessageDialog.DialogCallback {

    final GuestsResponseHandler handler;

    RetryDialogListener(GuestsResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        handler.fragment.loadGuests(handler.page, handler.action, handler.info, 0);
    }
}
