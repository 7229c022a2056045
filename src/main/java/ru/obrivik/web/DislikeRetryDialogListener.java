/*
 * Answers a retry dialog: the positive button asks the handler's host to send the request again in
 * the handler's mode with retry flag 0, and the negative button only closes the dialog.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class DislikeRetryDialogListener extends MessageDialog.DialogCallback {
	final ResponseHandler handler;

	DislikeRetryDialogListener(final ResponseHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onNegative(final MessageDialog dialog) {
		dialog.dismiss();
	}

	@Override
	public void onPositive(final MessageDialog dialog) {
		handler.host.sendRequest(handler.mode, 0);
	}
}
