/*
 * Holds a single integer icon identifier as a compile-time constant.
 */
package app.ui.res;

/**
 * Идентификаторы иконок.
 */
public final class IconIds {
    public static final int singleId = 2131234951;
}
