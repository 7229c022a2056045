package app.likes;

class RetryDialogCallback extends t0.f_2.f_3 {
    final TotoResponseHandler handler;

    RetryDialogCallback(TotoResponseHandler totoResponseHandler) {
        this.handler = totoResponseHandler;
    }

    @Override
    public void d(t0.f_2 dialog) {
        TotoFragment totoFragment = this.handler.fragment;
        TotoResponseHandler totoResponseHandler = this.handler;
        // Resends the failed request with the same action and value, with retryCount back at 0.
        totoFragment.sendRequest(totoResponseHandler.requestType, totoResponseHandler.requestValue, 0);
    }

    @Override
    public void b(t0.f_2 dialog) {
        dialog.dismiss();
    }
}
