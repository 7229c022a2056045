/*
 * Buttons of the no-network dialog that GuestsMeResponseHandler shows: Close only dismisses it,
 * Repeat reissues that handler's failed request.
 */
package app.likes;

import dialog.MessageDialog;

class GuestsMeRetryCallback extends MessageDialog.DialogCallback {
    final GuestsMeResponseHandler responseHandler;

    GuestsMeRetryCallback(GuestsMeResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        // Only closes the dialog; the request is not repeated.
        dialog.dismiss();
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        // Reissues the failed request with its page, mode and entries, using client_cert 0.
        responseHandler.fragment.loadGuests(responseHandler.page, responseHandler.mode, responseHandler.infoDelete, 0);
    }
}
