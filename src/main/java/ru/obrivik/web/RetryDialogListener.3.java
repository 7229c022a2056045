package ru.obrivik.web;

import t0.f_2;

/**
 * Resends the failed request unchanged, with last argument 0.
 */
class RetryDialogListener extends f_2.f_3 {

	final ProfileResponseHandler listener;

	RetryDialogListener(ProfileResponseHandler listener) {
		this.listener = listener;
	}

	@Override
	public void b(f_2 dialog) {
		dialog.dismiss();
	}

	@Override
	public void d(f_2 dialog) {
		listener.activity.sendRequest(listener.action, listener.target, listener.data, 0);
	}
}
