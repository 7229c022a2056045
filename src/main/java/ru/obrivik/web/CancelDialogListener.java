/*
 * Asks the owning screen's API client to cancel its requests when the save-progress dialog's
 * negative button is pressed.
 */
package ru.obrivik.web;

import dialog.MessageDialog;

class CancelDialogListener extends MessageDialog.DialogCallback {
	final ResponseHandler handler;

	CancelDialogListener(final ResponseHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onNegative(final MessageDialog dialog) {
		handler.host.apiClient.cancelRequests();
	}
}
