package app.likes;

/**
 * Attached to the sending dialog that onStart shows.
 */
class CancelCallback extends t0.f_2.f_3 {
    final ApiResponseHandler handler;

    CancelCallback(ApiResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void b(t0.f_2 dialog) {
        // Cancels through the fragment's apiClient. The dialog itself is not dismissed here.
        handler.fragment.apiClient.cancelRequests();
    }

}
