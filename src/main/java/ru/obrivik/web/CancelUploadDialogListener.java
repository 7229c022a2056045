package ru.obrivik.web;

import t0.f_2;

/**
 * b cancels activity.loader instead of dismissing the dialog.
 */
class CancelUploadDialogListener extends f_2.f_3 {

	final ProfileResponseHandler listener;

	CancelUploadDialogListener(ProfileResponseHandler listener) {
		this.listener = listener;
	}

	@Override
	public void b(f_2 dialog) {
		listener.activity.loader.cancel();
	}
}
