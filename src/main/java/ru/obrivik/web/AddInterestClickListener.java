/*
 * Shows a dialog for a tapped phrase, titled with the target key and filled with that key's entry
 * from PhraseTable.phrases. The dialog's buttons go to AddInterestDialogListener, which can add
 * the phrase to the profile.
 */
package ru.obrivik.web;

import android.view.View;

import app.util.PhraseTable;

import dialog.MessageDialog;

class AddInterestClickListener implements View.OnClickListener {

	final String target;
	final ProfileActivity activity;

	AddInterestClickListener(ProfileActivity profileActivity, String target) {
		this.activity = profileActivity;
		this.target = target;
	}

	public void onClick(View v) {
		MessageDialog.DialogBuilder dialogBuilder = new MessageDialog.DialogBuilder(activity)
				.title(target)
				.content(PhraseTable.phrases.get(target))
				.positiveText("Добавить к себе")
				.cancelable(true)
				.negativeText("Закрыть")
				.callback(new AddInterestDialogListener(this));
		dialogBuilder.show();
	}
}
