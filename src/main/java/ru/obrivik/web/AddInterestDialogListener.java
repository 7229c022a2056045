/*
 * Handles the add-phrase dialog's buttons: Close dismisses it, and Add sends profile request
 * action 7 with the phrase as its text and confirms with a short toast.
 */
package ru.obrivik.web;

import android.widget.Toast;

import dialog.MessageDialog;

class AddInterestDialogListener extends MessageDialog.DialogCallback {

	final AddInterestClickListener listener;

	AddInterestDialogListener(AddInterestClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onNegative(MessageDialog dialog) {
		dialog.dismiss();
	}

	@Override
	public void onPositive(MessageDialog dialog) {
			// The fourth argument is 0 here; ProfileResponseHandler passes 1 when it resends after
			// a 401.
			listener.activity.sendProfileRequest(7, 0, listener.target, 0);
			Toast.makeText(listener.activity.getApplicationContext(), "Добавлено в профиль", Toast.LENGTH_SHORT).show();
	}
}
