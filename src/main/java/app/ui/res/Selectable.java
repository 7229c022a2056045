package app.ui.res;

import callback.OnSelectListener;

/**
 * Tabs are addressed by index; this contract fixes no valid range or out-of-range behaviour, so
 * each implementation decides.
 */
public interface Selectable {

    /**
     * Устанавливает текущую активную вкладку виджета.
     * @param current индекс активной вкладки.
     */
    void setSelect(int current);

    /**
     * Устанавливает слушатель изменения позиции активной вкладки.
     * @param callback колбэк.
     */
    void setListener(OnSelectListener callback);

    /**
     * Возвращает индекс текущей активной вкладки виджета.
     */
    int getSelected();

    /**
     * Включает или отключает вкладку по ее индексу.
     * @param index текущий индекс.
     * @param enabled активность.
     */
    void setChecked(int index, boolean enabled);

    /**
     * Разворачивает или сворачивает вкладку по ее индексу.
     * @param index текущий индекс.
     * @param expanded состояние вкладки.
     */
    void setExpanded(int index, boolean expanded);

    /**
     * Включает диапазон вкладок.
     * @param from с какой.
     * @param to по какую.
     */
    void selectRange(int from, int to);
}
