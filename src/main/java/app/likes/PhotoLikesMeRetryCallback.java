/*
 * Retry dialog buttons for a failed likes load: positive reruns the handler fragment's loadPage
 * with the handler's saved page, action and deleteIds, while negative only dismisses.
 */
package app.likes;

import dialog.MessageDialog;

class PhotoLikesMeRetryCallback extends MessageDialog.DialogCallback {

    private final PhotoLikesMeResponseHandler handler;

    PhotoLikesMeRetryCallback(final PhotoLikesMeResponseHandler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public void onPositive(final MessageDialog dialog) {
        // The handler's fields are read at click time, not at construction, so the retry uses
        // whatever values they hold then.
        handler.fragment.loadPage(handler.page, handler.action, handler.deleteIds, 0);
    }

    @Override
    public void onNegative(final MessageDialog dialog) {
        dialog.dismiss();
    }

}
