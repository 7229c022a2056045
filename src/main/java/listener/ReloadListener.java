package listener;

/**
 * A list screen that its host can ask to load its content again.
 */
public interface ReloadListener {
    void onReload();
}
