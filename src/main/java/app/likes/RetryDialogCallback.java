/*
 * Resends a failed request when the user confirms the no-network dialog, using the handler it is
 * built with; the cancel button only closes the dialog.
 */
package app.likes;
import dialog.MessageDialog;

class RetryDialogCallback extends MessageDialog.DialogCallback {
    final TotoResponseHandler handler;

    RetryDialogCallback(TotoResponseHandler totoResponseHandler) {
        this.handler = totoResponseHandler;
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        TotoFragment totoFragment = this.handler.fragment;
        TotoResponseHandler totoResponseHandler = this.handler;
        // Resends the same action and value with a retry count of 0.
        totoFragment.sendRequest(totoResponseHandler.requestType, totoResponseHandler.requestValue, 0);
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }
}
