package ru.obrivik.web;

import t0.f_2;

/**
 * Callback for the save progress dialog. Only b is handled.
 */
class CancelDialogCallback extends f_2.f_3 {
    final FilterResponseHandler handler;

    CancelDialogCallback(final FilterResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void b(f_2 d) {
        // Cancels the screen's pending requests through its client.
        handler.activity.client.cancelRequests();
    }
}
