package listener;

/**
 * Receives an action chosen on selected rows of a list adapter (action 1: delete the rows whose
 * ids are given).
 */
public interface PermissionCallback {
    void onRequestPermissionsResult(int action, int[] indexes, String[] ids);
}
