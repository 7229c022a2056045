/*
 * Handles the tag dialog's buttons: Close dismisses it, and Add sends profile request action 7
 * carrying the tag key as text, followed by a toast.
 */
package ru.obrivik.web;

import android.widget.Toast;

import dialog.MessageDialog;

	class AddTagDialogListener extends MessageDialog.DialogCallback {

		final AddTagClickListener listener;

		AddTagDialogListener(AddTagClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onNegative(MessageDialog dialog) {
			dialog.dismiss();
		}

		@Override
		public void onPositive(MessageDialog dialog) {
			// This is the same call AddInterestDialogListener makes, so both dialogs trigger an
			// identical profile action.
			listener.activity.sendProfileRequest(7, 0, listener.target, 0);
			Toast.makeText(listener.activity.getApplicationContext(), "Добавлено в профиль", Toast.LENGTH_SHORT).show();
		}
	}
