package ru.obrivik.web;

import t0.f_2;

class RetryDialogCallback extends f_2.f_3 {
    final FilterResponseHandler handler;

    RetryDialogCallback(final FilterResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void b(f_2 d) {
        d.dismiss();
    }

    @Override
    public void d(f_2 d) {
        // Repeats the failed action with retryCount 0.
        handler.activity.sendFilter(handler.action, 0);
    }
}
