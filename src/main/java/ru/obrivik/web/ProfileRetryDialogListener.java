/*
 * Retry dialog callback tied to one ProfileResponseHandler. The positive button reads that
 * handler's activity, action, target and data, while the negative button only closes the dialog.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

/**
 * Resends the failed request unchanged, with last argument 0.
 */
class ProfileRetryDialogListener extends MessageDialog.DialogCallback {

	final ProfileResponseHandler listener;

	ProfileRetryDialogListener(ProfileResponseHandler listener) {
		this.listener = listener;
	}

	@Override
	public void onNegative(MessageDialog dialog) {
		dialog.dismiss();
	}

	@Override
	public void onPositive(MessageDialog dialog) {
		listener.activity.sendProfileRequest(listener.action, listener.target, listener.data, 0);
	}
}
