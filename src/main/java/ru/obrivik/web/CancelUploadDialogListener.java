package ru.obrivik.web;

import dialog.MessageDialog;

/**
 * b cancels the activity's pending requests instead of dismissing the dialog.
 */
class CancelUploadDialogListener extends MessageDialog.DialogCallback {

	final ProfileResponseHandler listener;

	CancelUploadDialogListener(ProfileResponseHandler listener) {
		this.listener = listener;
	}

	@Override
	public void onNegative(MessageDialog dialog) {
		listener.activity.apiClient.cancelRequests();
	}
}
