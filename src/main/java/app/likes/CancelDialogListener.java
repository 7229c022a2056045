/*
 * Negative-button callback for the progress dialog built by ProgressResponseHandler: it cancels
 * the fragment's pending API requests and sets uploadPending.
 */
package app.likes;

import dialog.MessageDialog;

class CancelDialogListener extends MessageDialog.DialogCallback {

    final ProgressResponseHandler handler;

    CancelDialogListener(ProgressResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        handler.fragment.apiClient.cancelRequests();
        handler.fragment.uploadPending = true;
    }
}
