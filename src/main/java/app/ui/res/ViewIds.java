/*
 * Groups four integer view identifiers as static final constants, which the compiler inlines at
 * each use.
 */
package app.ui.res;

/**
 * Идентификаторы элементов интерфейса.
 */
public final class ViewIds {
    public static final int firstId
            = 2131165720;
    public static final int secondId
            = 2131165723;
    public static final int thirdId
            = 2131165724;
    public static final int fourthId
            = 2131165725;
}
