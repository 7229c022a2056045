/*
 * Buttons of the no-network dialog: the positive button resends the handler's original request
 * with a final argument of 0, and the negative button only closes the dialog.
 */
package app.likes;
import dialog.MessageDialog;

class RetryCallback extends MessageDialog.DialogCallback {
    final ApiResponseHandler handler;

    RetryCallback(ApiResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        handler.fragment.sendSettingsRequest(handler.action, handler.mode, handler.params, 0);
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }

}
