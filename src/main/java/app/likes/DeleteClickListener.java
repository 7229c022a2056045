/*
 * Click listener that asks the user to confirm removing an interest from their profile while the
 * ProfileFragment is resumed. The dialog's buttons are handled by DeleteDialogCallback, which gets
 * this listener and the clicked view.
 */
package app.likes;

import android.view.View;

import dialog.MessageDialog;

class DeleteClickListener implements View.OnClickListener {

    final ProfileFragment fragment;
    final String title;
    final int interestId;

    DeleteClickListener(ProfileFragment fragment, String title, int interestId) {
        this.fragment = fragment;
        this.title = title;
        this.interestId = interestId;
    }

    @Override
    public void onClick(View view) {
        // No dialog is built while the fragment isn't resumed, so the click is then ignored.
        if (fragment.isResumed) new MessageDialog
                .DialogBuilder(fragment.activity)
                .title(title)
                .content("Вы точно хотите удалить этот интерес из своего профиля?")
                .positiveText("Удалить")
                .negativeText("Отмена")
                .cancelable(true)
                .callback(new DeleteDialogCallback(this, view))
                .show();

    }
}
