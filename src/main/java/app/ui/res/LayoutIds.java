/*
 * Groups three integer layout identifiers as public compile-time constants and holds no state.
 */
package app.ui.res;

/**
 * Идентификаторы макетов.
 */
public final class LayoutIds {
    public static final int firstId
            = 2131493080;
    public static final int secondId
            = 2131493081;
    public static final int thirdId
            = 2131493234;
}
