/*
 * Opens the same add-to-profile phrase dialog as AddInterestClickListener, but only while the
 * activity is resumed. Button presses go to AddTagDialogListener.
 */
package ru.obrivik.web;

import android.view.View;

import app.util.PhraseTable;

import dialog.MessageDialog;

	class AddTagClickListener implements View.OnClickListener {

		final String target;
		final ProfileActivity activity;

		AddTagClickListener(ProfileActivity activity, String target) {
			this.activity = activity;
			this.target = target;
		}

		public void onClick(View v) {
			// A tap that arrives while activity.resumed is false is ignored, and no dialog is
			// built.
			if (activity.resumed) {
				MessageDialog.DialogBuilder dialogBuilder = new MessageDialog.DialogBuilder(activity)
						.title(target)
						.content(PhraseTable.phrases.get(target))
						.positiveText("Добавить к себе")
						.cancelable(true)
						.negativeText("Закрыть")
						.callback(new AddTagDialogListener(this));
						dialogBuilder.show();
			}
		}
	}
