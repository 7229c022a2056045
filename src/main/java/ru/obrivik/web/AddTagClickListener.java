package ru.obrivik.web;

import android.view.View;

import app.util.PhraseTable;

import t0.f_2;

	class AddTagClickListener implements View.OnClickListener {

		final String target;
		final ProfileActivity activity;

		AddTagClickListener(ProfileActivity activity, String target) {
			this.activity = activity;
			this.target = target;
		}

		public void onClick(View v) {
			// Shown only in foreground. target is both the title and the PhraseTable key for the
			// body.
			if (activity.foreground) {
				f_2.e_2 dialogBuilder = new f_2.e_2(activity)
						.w(target)
						.g(PhraseTable.phrases.get(target))
						.s("Добавить к себе")
						.e(true)
						.q("Закрыть")
						.c(new AddTagDialogListener(this));
						dialogBuilder.v();
			}
		}
	}
