/*
 * Retry dialog callback: the positive answer calls loadProfiles with the handler's page, mode and
 * info and 0, and the negative answer closes the dialog without loading anything.
 */
package app.likes;

import dialog.MessageDialog;

class ListRetryCallback extends MessageDialog.DialogCallback {

    final ListResponseHandler handler;

    ListRetryCallback(ListResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        handler.fragment.loadProfiles(handler.page, handler.mode, handler.info, 0);
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }
}
