package app.likes;

import dialogs.MessageDialog;

/**
 * Retry button of the no-network dialog. It re-sends the failed request with the same page, action
 * and entries, with forceCache 0.
 */
class RetryDialogCallback extends MessageDialog.DialogCallback{

    final MyListResponseHandler handler;

    RetryDialogCallback(MyListResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onCancel(MessageDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onConfirm(MessageDialog dialog) {
        handler.fragment.fetchPage(handler.page, handler.action, handler.info, 0);
    }
}
