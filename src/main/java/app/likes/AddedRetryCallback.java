/*
 * Dialog callback built with a load's handler: the positive answer calls loadPage again with that
 * handler's page and userId and 0, and the negative answer closes the dialog.
 */
package app.likes;

import dialog.MessageDialog;

class AddedRetryCallback extends MessageDialog.DialogCallback {
    private final AddedResponseHandler handler;

    AddedRetryCallback(AddedResponseHandler handler) {
        super();
        this.handler = handler;
    }

    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }

    public void onPositive(MessageDialog dialog) {
        handler.fragment.loadPage(handler.page, handler.userId, 0);
    }
}
