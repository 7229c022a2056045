/*
 * Handles the delete-confirmation dialog: cancelling just dismisses it, while confirming sends the
 * removal through ProfileFragment.loadProfile, hides the clicked view and shows a short toast.
 */
package app.likes;

import android.view.View;
import android.widget.Toast;

import dialog.MessageDialog;

class DeleteDialogCallback extends MessageDialog.DialogCallback {

    final DeleteClickListener listener;
    final View view;

    DeleteDialogCallback(DeleteClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onPositive(MessageDialog dialog) {
        listener.fragment.loadProfile(1, listener.interestId, null, 0);
        // The view is hidden at once, without waiting for the server reply.
        view.setVisibility(View.GONE);
        Toast.makeText(listener.fragment.activity, "Интерес удален", Toast.LENGTH_SHORT).show();

    }
}
