package ru.obrivik.web.view.record;

/**
 * Asked before a recording starts; false keeps it from starting.
 */
public interface RecordPermissionHandler {
    boolean checkPermission();
}
