package app.likes;

import t0.f_2;

/**
 * d repeats the failed request with authAttempt 0; b only dismisses the dialog.
 */
class RetryDialogCallback extends f_2.f_3 {

    final LikesResponseHandler handler;

    RetryDialogCallback(LikesResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void b(f_2 dialog) {
        dialog.dismiss();
    }

    @Override
    public void d(f_2 dialog) {
        handler.fragment.requestPage(handler.page, handler.action, handler.infoDelete, 0);
    }
}
