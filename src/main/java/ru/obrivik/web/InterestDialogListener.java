/*
 * Handles the three buttons of the dialog for an interest the user does not share. Close dismisses
 * it; Search opens MainActivity with extras asking for users with this interest id; Add sends
 * profile request action 6 with the interest id.
 */
package ru.obrivik.web;

import android.content.Intent;
import android.widget.Toast;

import dialog.MessageDialog;

class InterestDialogListener extends MessageDialog.DialogCallback {

	final InterestClickListener listener;

	InterestDialogListener(InterestClickListener listener) {
		this.listener = listener;
	}


	@Override
	public void onNegative(MessageDialog dialog) {
		dialog.dismiss();
	}

	@Override
	public void onNeutral(MessageDialog dialog) {

		Intent intent = new Intent(listener.activity, MainActivity.class);
		intent.putExtra("go_search_interes_users", 1);
		intent.putExtra("interes_id", listener.interest.id);
		listener.activity.startActivity(intent);
	}

	@Override
	public void onPositive(MessageDialog dialog) {
		// Action 6 passes the interest id as the numeric target with an empty string, whereas
		// action 7 passes text instead.
		listener.activity.sendProfileRequest(6, listener.interest.id, "", 0);
		Toast.makeText(listener.activity.getApplicationContext(), "Интерес добавлен", Toast.LENGTH_SHORT).show();
	}
}
