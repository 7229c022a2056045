/*
 * Retry dialog callback: the positive answer calls fetchPage with the handler's page, action and
 * info and 0, and the negative answer closes the dialog without loading anything.
 */
package app.likes;

import dialog.MessageDialog;

class MyListRetryCallback extends MessageDialog.DialogCallback{

    final MyListResponseHandler handler;

    MyListRetryCallback(MyListResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        handler.fragment.fetchPage(handler.page, handler.action, handler.info, 0);
    }
}
