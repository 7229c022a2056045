/*
 * Dialog callback whose negative answer cancels the pending requests of the fragment's
 * requestClient, which it reaches through the response handler it was built with.
 */
package app.likes;

import dialog.MessageDialog;

class AddedCancelCallback extends MessageDialog.DialogCallback {
    private final AddedResponseHandler handler;

    AddedCancelCallback(AddedResponseHandler handler) {
        super();
        this.handler = handler;
    }

    public void onNegative(MessageDialog dialog) {
        // останавливаем загрузку
        handler.fragment.requestClient.cancelRequests();
    }
}
