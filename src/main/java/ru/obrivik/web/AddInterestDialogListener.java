package ru.obrivik.web;

import android.widget.Toast;

import t0.f_2;

class AddInterestDialogListener extends f_2.f_3 {

	final AddInterestClickListener listener;

	AddInterestDialogListener(AddInterestClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void b(f_2 dialog) {
		dialog.dismiss();
	}

	@Override
	public void d(f_2 dialog) {
			// Request 7 carries the text in data with target 0. The toast precedes the reply.
			listener.activity.sendRequest(7, 0, listener.target, 0);
			Toast.makeText(listener.activity.getApplicationContext(), "Добавлено в профиль", Toast.LENGTH_SHORT).show();
	}
}
