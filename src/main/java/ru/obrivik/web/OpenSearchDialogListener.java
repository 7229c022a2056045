package ru.obrivik.web;

import android.content.Intent;

import t0.f_2;

class OpenSearchDialogListener extends f_2.f_3 {

	final InterestClickListener listener;

	OpenSearchDialogListener(InterestClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void b(f_2 dialog) {
		dialog.dismiss();
	}

	/**
	 * Opens MainActivity with go_search_interes_users set to 1 and this interest's id.
	 */
	@Override
	public void d(f_2 dialog) {

		Intent intent = new Intent(listener.activity, MainActivity.class);
		intent.putExtra("go_search_interes_users", 1);
		intent.putExtra("interes_id", listener.interest.id);
		listener.activity.startActivity(intent);
	}
}
