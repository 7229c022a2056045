/*
 * Handles the cancel button of the sending dialog by cancelling requests on the fragment's API
 * client.
 */
package app.likes;
import dialog.MessageDialog;

class CancelCallback extends MessageDialog.DialogCallback {
    final ApiResponseHandler handler;

    CancelCallback(ApiResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        handler.fragment.apiClient.cancelRequests();
    }

}
