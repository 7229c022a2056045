package app.likes;

import dialog.MessageDialog;

/**
 * Dialog callback that resends the failed request.
 */
class RetryDialogCallback extends MessageDialog.DialogCallback {

    private final LikesResponseHandler handler;

    RetryDialogCallback(final LikesResponseHandler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public void onPositiveClick(final MessageDialog dialog) {
        // Resends the same page, code and ids in request mode 0.
        handler.fragment.loadPage(handler.page, handler.action, handler.deleteIds, 0);
    }

    @Override
    public void onNegativeClick(final MessageDialog dialog) {
        dialog.dismiss();
    }

}
