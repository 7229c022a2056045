/*
 * Reacts to a tap on an Interest by showing one of two dialogs, and only while the activity is
 * resumed. A shared interest gets a Search/Close dialog handled by OpenSearchDialogListener. Any
 * other interest gets an Add/Search/Close dialog handled by InterestDialogListener.
 */
package ru.obrivik.web;

import android.view.View;

import model.Interest;

import dialog.MessageDialog;

	class InterestClickListener implements View.OnClickListener {

		final Interest interest;
		final ProfileActivity activity;

		InterestClickListener(ProfileActivity activity, Interest interest) {
			this.activity = activity;
			this.interest = interest;
		}

		public void onClick(View v) {

			if (activity.resumed) {
				MessageDialog.DialogBuilder dialogBuilder;
				MessageDialog.DialogCallback dialogCallback;
				// Only a value of exactly 1 counts as shared; 0 or any other value falls through
				// to the add-or-search dialog.
				if (interest.common == 1) {
					dialogBuilder = new MessageDialog.DialogBuilder(activity)
							.title(interest.title)
							.content("Этот интерес вас объединяет, он у вас общий!")
							.cancelable(true)
							.positiveText("Искать других")
							.negativeText("Закрыть");
					dialogCallback = new OpenSearchDialogListener(this);
				}
				else {
					dialogBuilder = new MessageDialog.DialogBuilder(activity)
							.title(interest.title)
							.content("Вы хотели бы добавить этот интерес к себе или искать других?")
							.cancelable(true)
							.positiveText("Добавить к себе")
							.neutralText("Искать других")
							.negativeText("Закрыть");
					dialogCallback = new InterestDialogListener(this);
				}
				// Attaching the callback here lets a single show call serve whichever builder and
				// listener the branch chose.
				dialogBuilder.callback(dialogCallback).show();

			}
		}
	}
