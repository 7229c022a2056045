package callback;

/**
 * The listener a tab widget (app.ui.res.Selectable) is given for changes of its active tab.
 */
public interface OnSelectListener {
}
