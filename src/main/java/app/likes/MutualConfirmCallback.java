/*
 * Handles the confirmation dialog's buttons. Positive sends an activation request for the entry's
 * profile id, and the third argument 0 marks a first, non-retry attempt.
 */
package app.likes;

import dialog.MessageDialog;

class MutualConfirmCallback extends MessageDialog.DialogCallback {
    private final MutualClickListener click;

    MutualConfirmCallback(MutualClickListener click) {
        super();
        this.click = click;
    }

    public void onNegative(MessageDialog dialog) {
        dialog.dismiss();
    }

    public void onPositive(MessageDialog dialog) {
        // Отправляем запрос на взаимное добавление
        click.adapter.fragment.loadPage(click.position, click.entry.profileId, 0);
    }
}
