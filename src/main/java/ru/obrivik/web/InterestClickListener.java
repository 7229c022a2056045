package ru.obrivik.web;

import android.view.View;

import model.Interest;

import t0.f_2;

	class InterestClickListener implements View.OnClickListener {

		final Interest interest;
		final ProfileActivity activity;

		InterestClickListener(ProfileActivity activity, Interest interest) {
			this.activity = activity;
			this.interest = interest;
		}

		public void onClick(View v) {

			// Clicks are ignored while the activity is not in foreground.
			if (activity.foreground) {
				f_2.e_2 dialogBuilder;
				f_2.f_3 dialogCallback;
				// A shared interest (common == 1) only offers a search. Any other value also
				// offers adding it through InterestDialogListener.
				if (interest.common == 1) {
					dialogBuilder = new f_2.e_2(activity)
							.w(interest.title)
							.g("Этот интерес вас объединяет, он у вас общий!")
							.e(true)
							.s("Искать других")
							.q("Закрыть");
					dialogCallback = new OpenSearchDialogListener(this);
				}
				else {
					dialogBuilder = new f_2.e_2(activity)
							.w(interest.title)
							.g("Вы хотели бы добавить этот интерес к себе или искать других?")
							.e(true)
							.s("Добавить к себе")
							.r("Искать других")
							.q("Закрыть");
					dialogCallback = new InterestDialogListener(this);
				}
				dialogBuilder.c(dialogCallback).v();

			}
		}
	}
