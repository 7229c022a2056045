package app.likes;

/**
 * Dialog callback from the no-network prompt, holding the handler whose request it resends.
 */
class RetryCallback extends t0.f_2.f_3 {
    final ApiResponseHandler handler;

    RetryCallback(ApiResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void d(t0.f_2 dialog) {
        // Sends the same action, mode and params again with last argument 0.
        handler.fragment.sendSettingsRequest(handler.action, handler.mode, handler.params, 0);
    }

    @Override
    public void b(t0.f_2 dialog) {
        dialog.dismiss();
    }

}
