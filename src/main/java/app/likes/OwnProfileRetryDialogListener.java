/*
 * Dialog callback tied to one ProgressResponseHandler: the positive button asks that handler's
 * fragment to load the profile again from the handler's stored arguments, and the negative button
 * only closes the dialog.
 */
package app.likes;

import dialog.MessageDialog;

class OwnProfileRetryDialogListener extends MessageDialog.DialogCallback {

    final ProgressResponseHandler handler;

    OwnProfileRetryDialogListener(ProgressResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        // Resends with the same page, mode and info, and authFlag 0.
        handler.fragment.loadProfile(handler.page, handler.mode, handler.info, 0);
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }
}
