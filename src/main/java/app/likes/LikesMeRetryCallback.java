/*
 * Retry dialog callback used after a network failure: the positive answer calls requestPage with
 * the handler's page, action and infoDelete and 0, and the negative answer closes the dialog.
 */
package app.likes;

import dialog.MessageDialog;

class LikesMeRetryCallback extends MessageDialog.DialogCallback {

    final LikesMeResponseHandler handler;

    LikesMeRetryCallback(LikesMeResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        handler.fragment.requestPage(handler.page, handler.action, handler.infoDelete, 0);
    }
}
