package listener;

/**
 * The host of a conversations list, handed to its adapter.
 */
public interface DialogActionListener {
}
