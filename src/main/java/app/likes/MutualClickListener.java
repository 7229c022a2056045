/*
 * Asks the user, while the fragment is visible, to confirm adding a person who added them to their
 * «possible» list. It keeps the adapter, entry and position, and MutualConfirmCallback reads them
 * to send the request.
 */
package app.likes;

import android.view.View;

import dialog.MessageDialog;
import model.ListEntry;

class MutualClickListener implements View.OnClickListener {
    final AddedListFragment.AddedAdapter adapter;
    final ListEntry entry;
    final int position;

    MutualClickListener(AddedListFragment.AddedAdapter adapter, ListEntry entry, int position) {
        this.adapter = adapter;
        this.entry = entry;
        this.position = position;
    }

    /**
     * When the fragment is hidden, a tap does nothing. The adapter's fragment field is the only
     * route to the fragment's state here.
     */
    public void onClick(View view) {
        // Если фрагмент в фокусе
        if (adapter.fragment.visible)
            new MessageDialog.DialogBuilder(adapter.fragment.activity)
                    .title("Взаимная симпатия")
                    .content(entry.username + " добавил вас в свой список «возможных».\n\nЭтот человек вам тоже нравится и вы хотели бы добавить в своей список «возможных» чтобы появилось совпадение?\n\nЧтобы показаться в разделе совпадения при взаимности, необходимо взаимное добавление в «возможные». ")
                    .positiveText("Добавить в «Возможные»")
                    .negativeText("Отмена")
                    .cancelable(true)
                    .callback(new MutualConfirmCallback(this))
                    .show();
    }
}
