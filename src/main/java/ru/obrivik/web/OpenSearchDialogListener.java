/*
 * Handles the shared-interest dialog's buttons: Close dismisses it, and Search launches
 * MainActivity with the same search-by-interest extras InterestDialogListener uses for its neutral
 * button.
 */
package ru.obrivik.web;

import android.content.Intent;

import dialog.MessageDialog;

class OpenSearchDialogListener extends MessageDialog.DialogCallback {

	final InterestClickListener listener;

	OpenSearchDialogListener(InterestClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onNegative(MessageDialog dialog) {
		dialog.dismiss();
	}

	@Override
	public void onPositive(MessageDialog dialog) {

		Intent intent = new Intent(listener.activity, MainActivity.class);
		intent.putExtra("go_search_interes_users", 1);
		intent.putExtra("interes_id", listener.interest.id);
		listener.activity.startActivity(intent);
	}
}
