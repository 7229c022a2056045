/*
 * Dialog callback whose negative button calls cancelRequests on the owning activity's API client,
 * reached through the wrapped handler.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class CancelRequestCallback extends MessageDialog.DialogCallback {
    final VerifyResponseHandler handler;

    CancelRequestCallback( VerifyResponseHandler handler ) { this.handler = handler; }


    @Override
    public void onNegative(MessageDialog dialog)
    {
        handler.owner.apiClient.cancelRequests();
    }
}
