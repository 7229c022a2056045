package ru.obrivik.web;

import android.view.View;

import app.util.PhraseTable;

import t0.f_2;

class AddInterestClickListener implements View.OnClickListener {

	final String target;
	final ProfileActivity activity;

	AddInterestClickListener(ProfileActivity profileActivity, String target) {
		this.activity = profileActivity;
		this.target = target;
	}

	/**
	 * This click has no foreground check. The body text is PhraseTable's entry keyed by target.
	 */
	public void onClick(View v) {
		f_2.e_2 dialogBuilder = new f_2.e_2(activity)
				.w(target)
				.g(PhraseTable.phrases.get(target))
				.s("Добавить к себе")
				.e(true)
				.q("Закрыть")
				.c(new AddInterestDialogListener(this));
		dialogBuilder.v();
	}
}
