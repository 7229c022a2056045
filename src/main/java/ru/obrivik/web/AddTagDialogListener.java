package ru.obrivik.web;

import android.widget.Toast;

import t0.f_2;

	class AddTagDialogListener extends f_2.f_3 {

		final AddTagClickListener listener;

		AddTagDialogListener(AddTagClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void b(f_2 dialog) {
			dialog.dismiss();
		}

		@Override
		public void d(f_2 dialog) {
			// Same request 7 as interests: the tag text travels in data, and target stays 0.
			listener.activity.sendRequest(7, 0, listener.target, 0);
			Toast.makeText(listener.activity.getApplicationContext(), "Добавлено в профиль", Toast.LENGTH_SHORT).show();
		}
	}
